/*
 * Test HTTPS server on the loopback address that serves a 48 KiB file starting with the GGUF
 * magic. It records each request path and Range header in a thread-safe list that the tests assert
 * against. The constructor creates a self-signed key pair with the JDK's keytool. The key pair
 * backs the server and is also installed as the default trust for every HttpsURLConnection in the
 * JVM. The app's downloader therefore accepts the server without further setup.
 */
package studio.calbetor.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server on 127.0.0.1 serving a small GGUF file, whose certificate the JVM trusts.
 * /model answers Range requests with 206, /norange always sends the whole file, /short sends half
 * of it, /slow sends it a kilobyte at a time, /cut sends 4 KiB of the range asked for and then drops
 * the connection, /missing answers 404.
 */
final class ModelServer implements AutoCloseable {
    /**
     * 48 * 1024 = 49152 bytes, so /short sends 24576 and /slow takes 48 one-kilobyte steps.
     */
    final byte[] model = new byte[48 * 1024];
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    ModelServer() throws Exception {
        // A fixed seed makes the bytes, and therefore the SHA-256, the same on every run.
        new Random(7).nextBytes(model);
        System.arraycopy("GGUF".getBytes(), 0, model, 0, 4);
        File store = File.createTempFile("server", ".p12");
        // The temp file is deleted so keytool creates the keystore itself at that path.
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        keytool.waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(store)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        // The trust store is the same keystore, so the self-signed certificate is accepted.
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Sets the process-wide default factory, which affects every HttpsURLConnection created
        // afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::answer);
        // A paused client's stream may still be drained while the resumed request comes in.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String sha256() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(model)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/cut")) {
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add("/cut " + range);
            exchange.sendResponseHeaders(206, 0);
            // The Range header "bytes=1000-" reduces to 1000 once every non-digit is removed.
            exchange.getResponseBody().write(model, Integer.parseInt(range.replaceAll("\\D", "")), 4096);
            exchange.getResponseBody().flush();
            // Not closed: the server drops the connection before the chunked body ends.
            throw new IOException("cut");
        }
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(path + (range == null ? "" : " " + range));
            // /norange ignores any Range and always starts at byte 0 with a 200.
            int start = range == null || path.equals("/norange") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (start > 0) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (model.length - 1) + "/" + model.length);
            }
            int end = path.equals("/short") ? model.length / 2 : model.length;
            // A length of 0 selects chunked encoding for /short; every other path declares the
            // exact byte count, e.g. 49152 - 1000 = 48152.
            exchange.sendResponseHeaders(start > 0 ? 206 : 200, path.equals("/short") ? 0 : end - start);
            OutputStream body = exchange.getResponseBody();
            for (int at = start; at < end; at += 1024) {
                // The last chunk is cut to whatever remains, so end need not be a multiple of
                // 1024.
                body.write(model, at, Math.min(1024, end - at));
                if (path.equals("/slow")) {
                    body.flush();
                    Thread.sleep(200);
                }
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
