/*
 * Stand-in for a VPN gateway (a device that is not rebuilt here): a TLS server on a loopback port that
 * needs a client certificate from the stand-in CA, writes a first line, then a short line each second
 * until the client goes.
 */
package app.openconnect.stubs;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLServerSocket;

public class Gateway {
    private static SSLServerSocket server;

    // Starts the gateway once; its address as "host:port".
    public static synchronized String address() throws Exception {
        if (server == null) {
            server = (SSLServerSocket) StandInServer.context().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
            server.setNeedClientAuth(true);
            Thread accept = new Thread(Gateway::accept);
            accept.setDaemon(true);
            accept.start();
        }
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }
    private static void accept() {
        while (true) {
            try {
                Socket client = server.accept();
                Thread serve = new Thread(() -> serve(client));
                serve.setDaemon(true);
                serve.start();
            } catch (Exception e) {
                return;
            }
        }
    }
    private static void serve(Socket client) {
        try (Socket socket = client; OutputStream out = socket.getOutputStream()) {
            out.write("CONNECTED stand-in gateway\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (true) {
                Thread.sleep(1000);
                out.write("keepalive\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception e) {
            // the client went
        }
    }
}
