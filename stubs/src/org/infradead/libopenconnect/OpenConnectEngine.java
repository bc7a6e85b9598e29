/*
 * STAND-IN for the OpenConnect engine (the native libopenconnect that Application loads, with no
 * Java side served anywhere) and for the tunnel device. It is not the real engine: it speaks a
 * small line protocol of its own with the VPN server end in stubs/servers (LOGIN, then PING and
 * DATA frames), counts the bytes that really cross the connection, and carries packets between
 * the tunnel device, when the host gives one, and the server. Called only by OpenVpnService.
 */
package org.infradead.libopenconnect;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public class OpenConnectEngine {

    private final String host;
    private final int port;
    private final AtomicLong rxBytes = new AtomicLong(), txBytes = new AtomicLong();
    private final Socket socket = new Socket();
    private InputStream in;
    private OutputStream out;
    private volatile boolean closed;

    /** server is "host" or "host:port"; the port defaults to 443. */
    public OpenConnectEngine(String server) {
        int colon = server.lastIndexOf(':');
        host = colon < 0 ? server : server.substring(0, colon);
        port = colon < 0 ? 443 : Integer.parseInt(server.substring(colon + 1));
    }

    public void connect() throws IOException {
        socket.connect(new InetSocketAddress(host, port), 10000);
        socket.setSoTimeout(10000);
        in = new FilterInputStream(socket.getInputStream()) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) rxBytes.incrementAndGet();
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                int n = super.read(buf, off, len);
                if (n > 0) rxBytes.addAndGet(n);
                return n;
            }
        };
        out = new FilterOutputStream(socket.getOutputStream()) {
            @Override
            public void write(byte[] buf, int off, int len) throws IOException {
                super.out.write(buf, off, len);
                txBytes.addAndGet(len);
            }
        };
    }

    /** Signs in; returns the tunnel address that the server gave, or throws with its refusal. */
    public String login(String user, String password) throws IOException {
        send("LOGIN " + URLEncoder.encode(user, "UTF-8") + " " + URLEncoder.encode(password, "UTF-8"), null);
        String reply = readLine();
        if (reply.startsWith("OK "))
            return reply.substring(3);
        throw new IOException(reply.startsWith("FAIL ") ? reply.substring(5) : reply);
    }

    /**
     * Carries packets between the tunnel device (may be null) and the server, and checks the peer
     * once a second, calling tick after each check, until close() or a lost connection.
     */
    public void runTunnel(FileDescriptor tun, Runnable tick) throws IOException {
        if (tun != null) {
            Thread pump = new Thread(() -> {
                byte[] packet = new byte[32767];
                try (FileInputStream device = new FileInputStream(tun)) {
                    int n;
                    while (!closed && (n = device.read(packet)) > 0) {
                        byte[] data = new byte[n];
                        System.arraycopy(packet, 0, data, 0, n);
                        send("DATA " + n, data);
                    }
                } catch (IOException e) {
                    close();
                }
            }, "tun-pump");
            pump.setDaemon(true);
            pump.start();
        }
        FileOutputStream device = tun == null ? null : new FileOutputStream(tun);
        while (!closed) {
            send("PING", null);
            String line;
            try {
                while (!(line = readLine()).equals("PONG")) {
                    if (line.startsWith("DATA ")) {
                        byte[] data = in.readNBytes(Integer.parseInt(line.substring(5)));
                        if (device != null) device.write(data);
                    }
                }
            } catch (SocketTimeoutException e) {
                throw new IOException("server stopped answering", e);
            }
            tick.run();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                close();
            }
        }
    }

    public long getRxBytes() {
        return rxBytes.get();
    }

    public long getTxBytes() {
        return txBytes.get();
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private synchronized void send(String line, byte[] data) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        if (data != null) out.write(data);
        out.flush();
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) throw new IOException("connection closed by the server");
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
