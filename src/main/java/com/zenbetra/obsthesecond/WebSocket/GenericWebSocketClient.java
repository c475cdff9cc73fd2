package com.zenbetra.obsthesecond.WebSocket;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;

/**
 * A text WebSocket client on the JDK's java.net.http.WebSocket. The constructor starts connecting
 * and returns at once; the listener hears of the connection, each whole text message, errors and
 * the server's close. After close() it hears nothing more.
 */
public class GenericWebSocketClient {
    /** One HTTP client serves every connection, so a reconnect does not start another one. */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private final WebSocketEventListener listener;
    private volatile WebSocket webSocket = null;
    private volatile boolean closed = false;

    public GenericWebSocketClient(URI uri, WebSocketEventListener listener) {
        this.listener = listener;

        HTTP_CLIENT.newWebSocketBuilder()
                .buildAsync(uri, new WebSocket.Listener() {
                    private final StringBuilder parts = new StringBuilder();

                    @Override
                    public void onOpen(WebSocket ws) {
                        webSocket = ws;
                        ws.request(1);
                        if (!closed) {
                            listener.onOpen();
                        }
                    }

                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        parts.append(data);
                        if (last) {
                            String message = parts.toString();
                            parts.setLength(0);
                            if (!closed) {
                                listener.onMessage(message);
                            }
                        }
                        ws.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                        if (!closed) {
                            listener.onClose(reason, statusCode + "");
                        }
                        return null;
                    }

                    @Override
                    public void onError(WebSocket ws, Throwable error) {
                        // The JDK's WebSocket is unusable after an error, so the listener also
                        // hears of it as an abnormal close (1006).
                        if (!closed) {
                            listener.onError(error);
                            listener.onClose("Connection lost: " + error, "1006");
                        }
                    }
                })
                .whenComplete((ws, error) -> {
                    if (error != null) {
                        if (!closed) {
                            Throwable cause = error.getCause() != null ? error.getCause() : error;
                            listener.onError(new Exception("Connection failed: " + cause, cause));
                        }
                    } else if (closed) {
                        ws.abort();
                    }
                });
    }

    /**
     * Sends one whole text message and waits until it is handed to the connection.
     */
    public synchronized void sendMessage(String message) {
        WebSocket ws = this.webSocket;
        if (ws == null) {
            throw new IllegalStateException("WebSocket is not connected");
        }
        ws.sendText(message, true).join();
    }

    public boolean isOpen() {
        return this.webSocket != null && !closed;
    }

    public void close() {
        closed = true;
        WebSocket ws = this.webSocket;
        if (ws != null) {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").whenComplete((w, e) -> ws.abort());
        }
    }
}
