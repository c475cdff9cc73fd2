package com.zenbetra.obsthesecond.WebSocket;

/**
 * What a GenericWebSocketClient reports about its connection.
 */
public interface WebSocketEventListener {
    void onOpen();

    void onMessage(String message);

    void onError(Throwable error);

    void onClose(String reason, String code);
}
