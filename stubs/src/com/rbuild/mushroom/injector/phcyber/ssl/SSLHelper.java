/*
 * STAND-IN for SSLHelper, the TLS injector library that no registry serves. Listens on this
 * machine's loopback at the given port and carries each connection to host:port inside TLS,
 * with sni as the server name. The server's certificate is checked against the JVM's trust
 * store. stop() ends the listener.
 */
package com.rbuild.mushroom.injector.phcyber.ssl;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLHelper {

    private static ServerSocket listener;

    public static synchronized void runSSL(Context context, int localPort, String host, int port, String sni) throws IOException {
        stop();
        ServerSocket server = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
        listener = server;
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket local = server.accept();
                    new Thread(() -> carry(local, host, port, sni), "ssl-carry").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "ssl-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static synchronized void stop() {
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException ignored) {
            }
            listener = null;
        }
    }

    private static void carry(Socket local, String host, int port, String sni) {
        // The TLS layer is given sni as its host name, which it sends as the server name (a name
        // set through SSLParameters was not sent by the host's provider, Conscrypt).
        try (Socket plain = local; Socket tcp = new Socket(host, port);
             SSLSocket remote = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                     .createSocket(tcp, sni != null && !sni.isEmpty() ? sni : host, port, true)) {
            remote.startHandshake();
            Thread up = new Thread(() -> pipe(plain, remote), "ssl-up");
            up.start();
            pipe(remote, plain);
            up.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }
}
