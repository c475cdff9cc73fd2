/*
 * STAND-IN for Touch Portal, the host program that starts the plugin; Touch Portal itself is not
 * rebuilt. It listens where Touch Portal does (127.0.0.1:12136, or the port given as the first
 * argument), takes the plugin's connection, prints every line the plugin sends, and sends every
 * line typed (or piped) on standard input to the plugin. Run: java stubs/TouchPortalStandIn.java
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TouchPortalStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12136;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("[TP stand-in] listening on 127.0.0.1:" + port);
            Socket plugin = server.accept();
            System.out.println("[TP stand-in] plugin connected");

            Thread printer = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(plugin.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        System.out.println("[TP stand-in] <- " + line);
                    }
                } catch (Exception ignored) {
                }
                System.out.println("[TP stand-in] plugin disconnected");
                System.exit(0);
            });
            printer.start();

            Writer out = new OutputStreamWriter(plugin.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = stdin.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                out.write(line + "\n");
                out.flush();
                System.out.println("[TP stand-in] -> " + line);
            }
            printer.join();
        }
    }
}
