/*
 * Stand-in for the data server that the library syncs from; the real server can't be had here.
 * It serves the files of one folder over HTTP on 127.0.0.1, as the client expects:
 * - a file answers its bytes (application/json for .json, else application/octet-stream);
 * - a folder is a Database resource: it answers the newest of full+schema.json, full.json and
 *   incremental.json whose type (x-mienterprise/...) the Accept header lists;
 * - Last-Modified is the file's time, and If-Modified-Since not older than it answers 304;
 * - Accept-Encoding gzip gets a gzip body;
 * - paths with a folder named private need credentials: a MEM token (X-Auth-Token), or a user
 *   (X-Auth-User) with a password encrypted by the certificate (X-Auth-Password) whose guid is
 *   sent in X-Auth-Certificate. At start it makes an RSA key pair and a self-signed certificate
 *   with keytool, and serves {"guid", "pem"} at any path ending in /encryption-certificate.
 *
 * java stubs/DataServer.java --port 8080 --root stubs/data [--user U --password P --token T]
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

public class DataServer {
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final String[][] MESSAGES = {
            { "full+schema.json", "x-mienterprise/full+schema" },
            { "full.json", "x-mienterprise/full" },
            { "incremental.json", "x-mienterprise/incremental" } };

    private final HttpServer server;
    private final File root;
    private final String user, password, token;
    private final String guid = UUID.randomUUID().toString();
    private final PrivateKey key;
    private final String pem;

    public DataServer(int port, File root, String user, String password, String token) throws Exception {
        this.root = root;
        this.user = user;
        this.password = password;
        this.token = token;

        Path store = Files.createTempDirectory("stand-in").resolve("keys.p12");
        char[] secret = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=stand-in data server", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", "stand-in", "-keypass", "stand-in")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the server's key pair");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, secret);
        }
        key = (PrivateKey) keys.getKey("server", secret);
        pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(keys.getCertificate("server").getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        Files.delete(store);
        Files.delete(store.getParent());

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Headers request = exchange.getRequestHeaders();

            if (path.endsWith("/encryption-certificate")) {
                String document = "{\"guid\": \"" + guid + "\", \"pem\": \"" + pem.replace("\n", "\\n") + "\"}";
                send(exchange, 200, "application/json", document.getBytes(StandardCharsets.UTF_8));
                return;
            }

            if (Arrays.asList(path.split("/")).contains("private")) {
                int code = authorize(exchange);
                if (code != 200) {
                    send(exchange, code, null, null);
                    return;
                }
            }

            File file = new File(root, path);
            String type = file.getName().endsWith(".json") ? "application/json" : "application/octet-stream";
            if (file.isDirectory()) {
                File folder = file;
                file = null;
                String accept = request.getFirst("Accept") == null ? "" : request.getFirst("Accept");
                List<String> accepted = Arrays.asList(accept.split("\\s*,\\s*"));
                for (String[] message : MESSAGES) {
                    File candidate = new File(folder, message[0]);
                    if (accepted.contains(message[1]) && candidate.isFile()
                            && (file == null || candidate.lastModified() > file.lastModified())) {
                        file = candidate;
                        type = message[1];
                    }
                }
            }
            if (file == null || !file.isFile()) {
                send(exchange, 404, null, null);
                return;
            }

            // HTTP dates have whole seconds
            long modified = file.lastModified() / 1000 * 1000;
            exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified)));
            String since = request.getFirst("If-Modified-Since");
            if (since != null && Instant.from(HTTP_DATE.parse(since)).toEpochMilli() >= modified) {
                send(exchange, 304, null, null);
                return;
            }

            byte[] body = Files.readAllBytes(file.toPath());
            String encoding = request.getFirst("Accept-Encoding");
            if (encoding != null && encoding.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            send(exchange, 200, type, body);
        } catch (Exception ex) {
            ex.printStackTrace();
            send(exchange, 500, null, null);
        }
    }

    /**
     * 200 for right credentials, 401 for none or for another certificate than the current one,
     * 403 for wrong ones.
     */
    private int authorize(HttpExchange exchange) {
        Headers request = exchange.getRequestHeaders();
        String sentToken = request.getFirst("X-Auth-Token");
        String sentUser = request.getFirst("X-Auth-User");

        if (sentToken != null) {
            return sentToken.equals(token) ? 200 : 403;
        }
        if (sentUser == null) {
            return 401;
        }
        if (!guid.equals(request.getFirst("X-Auth-Certificate"))) {
            exchange.getResponseHeaders().set("X-Auth-Message", "Unknown certificate: fetch the current one.");
            return 401;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            String sentPassword = new String(cipher.doFinal(Base64.getDecoder().decode(request.getFirst("X-Auth-Password"))),
                    StandardCharsets.UTF_8);
            return sentUser.equals(user) && sentPassword.equals(password) ? 200 : 403;
        } catch (Exception ex) {
            return 403;
        }
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        File root = new File(options.getOrDefault("--root", "stubs/data"));
        DataServer server = new DataServer(Integer.parseInt(options.getOrDefault("--port", "8080")), root,
                options.get("--user"), options.get("--password"), options.get("--token"));
        server.start();
        System.out.println("Stand-in data server: " + root.getAbsolutePath() + " on http://127.0.0.1:" + server.getPort() + "/");
    }
}
