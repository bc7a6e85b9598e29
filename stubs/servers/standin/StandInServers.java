/*
 * STAND-IN for the app's servers, all on this machine's loopback:
 *  - the account server (port 8085): POST /login checks a user against accounts.tsv and answers
 *    with that account's servers from servers.tsv; POST /push keeps a user's push id;
 *  - the VPN server end for the engine's stand-in (4443 plain for du/eti, 4444 inside TLS for
 *    etiPro, keeping the server name that each TLS connection asked for): signs users in against
 *    the same accounts, then answers PING and takes DATA frames;
 *  - the speed test's image host (443, TLS), which runs and tests resolve to this machine through
 *    jdk.net.hosts.file: serves the files under www/.
 * The TLS certificate is made once with the JDK's keytool under the TLS folder, beside a trust
 * store that holds it.
 * Start: java stubs/servers/standin/StandInServers.java [dataDir=stubs/data] [tlsDir=target/standin]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.StandardConstants;

/**
 * Starts the servers and returns while they keep running on their own threads. Calls are skipped
 * once the standin.started system property is set, and it is set only at the end, so an exception
 * before then leaves it unset. A PKCS12 key store that keytool makes whenever either store file is
 * missing gives the TLS context used by both the TLS VPN end and the image host. The account and
 * VPN ends share refusal(), which reads accounts.tsv again on each call. Each VPN session that
 * signs in takes the next 10.8.0.x address from a counter that starts at 2 and is never reset.
 */
public class StandInServers {

    public static final int ACCOUNT_PORT = 8085, VPN_PORT = 4443, VPN_TLS_PORT = 4444, IMAGE_PORT = 443;
    private static final char[] PASS = "standin".toCharArray();

    /** Push ids by user name, as the push URL received them. */
    public static final Map<String, String> pushIds = new ConcurrentHashMap<>();

    /** The server name (SNI) that each connection to the TLS VPN end asked for, in order. */
    public static final List<String> tlsServerNames = new CopyOnWriteArrayList<>();

    private final File data;
    private final AtomicInteger nextAddress = new AtomicInteger(2);

    private StandInServers(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/data"), new File(args.length > 1 ? args[1] : "target/standin"));
        System.out.println("stand-in servers up on 127.0.0.1: accounts " + ACCOUNT_PORT + ", VPN " + VPN_PORT
                + " (TLS " + VPN_TLS_PORT + "), image host " + IMAGE_PORT);
        Thread.currentThread().join();
    }

    /** Starts every server once per JVM. */
    public static synchronized void start(File data, File tls) throws Exception {
        if (System.getProperty("standin.started") != null)
            return;
        SSLContext ssl = tlsContext(tls);
        StandInServers servers = new StandInServers(data);
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpServer accounts = HttpServer.create(new InetSocketAddress(loopback, ACCOUNT_PORT), 0);
        accounts.createContext("/login", servers::login);
        accounts.createContext("/push", servers::push);
        accounts.start();

        servers.vpn(new ServerSocket(VPN_PORT, 50, loopback));
        SSLServerSocket tlsVpn = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(VPN_TLS_PORT, 50, loopback);
        SSLParameters params = tlsVpn.getSSLParameters();
        params.setSNIMatchers(List.of(new SNIMatcher(StandardConstants.SNI_HOST_NAME) {
            @Override
            public boolean matches(SNIServerName name) {
                tlsServerNames.add(((SNIHostName) name).getAsciiName());
                return true;
            }
        }));
        tlsVpn.setSSLParameters(params);
        servers.vpn(tlsVpn);

        try {
            HttpsServer images = HttpsServer.create(new InetSocketAddress(loopback, IMAGE_PORT), 0);
            images.setHttpsConfigurator(new HttpsConfigurator(ssl));
            images.createContext("/", servers::file);
            images.start();
        } catch (IOException e) {
            System.err.println("image host not started on port " + IMAGE_PORT + ": " + e);
        }
        System.setProperty("standin.started", "yes");
    }

    private static SSLContext tlsContext(File dir) throws Exception {
        File keys = new File(dir, "keystore.p12"), trust = new File(dir, "truststore.p12"), cert = new File(dir, "cert.pem");
        if (!keys.isFile() || !trust.isFile()) {
            dir.mkdirs();
            keys.delete();
            trust.delete();
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=standin", "-ext", "SAN=dns:thewallpaper.co,dns:localhost,ip:127.0.0.1",
                    "-keystore", keys.getPath());
            keytool("-exportcert", "-rfc", "-alias", "standin", "-file", cert.getPath(), "-keystore", keys.getPath());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-keystore", trust.getPath());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys.toPath())) {
            store.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 5];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(new String[]{"-storetype", "PKCS12", "-storepass", "standin"}, 0, command, args.length + 1, 4);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + output);
    }

    // ---- account server ----

    /** The account's line of accounts.tsv (user, password, validity date), or null. */
    private String[] account(String user) throws IOException {
        for (String line : lines("accounts.tsv")) {
            String[] f = line.split("\t");
            if (f[0].equals(user))
                return f;
        }
        return null;
    }

    /** null when the user may sign in, else the reason. */
    private String refusal(String user, String password) throws IOException {
        String[] account = account(user);
        if (account == null || !account[1].equals(password))
            return "Wrong username or password";
        if (LocalDate.parse(account[2]).isBefore(LocalDate.now()))
            return "Your account has expired, you cannot use the VPN any more";
        return null;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String user = form.getOrDefault("username", ""), refusal = refusal(user, form.getOrDefault("pass", ""));
        StringBuilder json = new StringBuilder("{");
        if (refusal != null) {
            json.append(field("response_code", "0")).append(',').append(field("message", refusal));
        } else {
            String validity = account(user)[2], eti = "", du = "";
            StringBuilder bundle = new StringBuilder();
            String[] names = {"ip", "network", "connection_type", "ipName", "countryCode", "ssl_ip", "platform", "type"};
            for (String line : lines("servers.tsv")) {
                String[] f = line.split("\t");
                if (!f[0].equals(user))
                    continue;
                if (f[2].equals("1") && eti.isEmpty()) eti = f[1];
                if (f[2].equals("2") && du.isEmpty()) du = f[1];
                bundle.append(bundle.length() == 0 ? "{" : ",{");
                for (int i = 0; i < names.length; i++)
                    bundle.append(i == 0 ? "" : ",").append(field(names[i], f[i + 1]));
                bundle.append('}');
            }
            long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(validity));
            json.append(field("response_code", "1")).append(',').append(field("message", "Welcome " + user))
                    .append(',').append(field("server_ip", eti)).append(',').append(field("server_ip_du", du))
                    .append(',').append(field("expire_in_days", String.valueOf(days)))
                    .append(',').append(field("validity_date", validity))
                    .append(",\"ip_bundle\":[").append(bundle).append(']');
        }
        reply(exchange, 200, json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private void push(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String user = form.get("username"), id = form.get("player_id");
        if (user == null || user.isEmpty() || id == null || account(user) == null) {
            reply(exchange, 200, "{\"response_code\":\"0\",\"message\":\"Unknown user\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        pushIds.put(user, id);
        System.out.println("push id of " + user + ": " + id);
        reply(exchange, 200, "{\"response_code\":\"1\"}".getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        // The raw form: a path that starts with "//" would otherwise read as a host name.
        String path = URLDecoder.decode(exchange.getRequestURI().toString().split("\\?")[0], "UTF-8").replaceFirst("^/+", "");
        File file = new File(new File(data, "www"), path);
        if (path.contains("..") || !file.isFile()) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    // ---- VPN server end ----

    private void vpn(ServerSocket server) {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> session(client), "vpn-session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "vpn-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void session(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String first = readLine(in);
            if (first == null)
                return;
            String[] login = first.split(" ");
            String refusal = login.length != 3 || !login[0].equals("LOGIN") ? "Sign in first"
                    : refusal(URLDecoder.decode(login[1], "UTF-8"), URLDecoder.decode(login[2], "UTF-8"));
            if (refusal != null) {
                out.write(("FAIL " + refusal + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            out.write(("OK 10.8.0." + nextAddress.getAndIncrement() + "\n").getBytes(StandardCharsets.UTF_8));
            String line;
            while ((line = readLine(in)) != null) {
                if (line.equals("PING"))
                    out.write("PONG\n".getBytes(StandardCharsets.UTF_8));
                else if (line.startsWith("DATA "))
                    in.readNBytes(Integer.parseInt(line.substring(5)));
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    // ---- helpers ----

    private List<String> lines(String name) throws IOException {
        List<String> lines = Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8);
        lines.removeIf(l -> l.isBlank() || l.startsWith("#"));
        return lines;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0)
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static String field(String name, String value) {
        return "\"" + name + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
