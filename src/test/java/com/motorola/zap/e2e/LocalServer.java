package com.motorola.zap.e2e;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * The local Zap server (stubs/zapserver) as its own process, once per test JVM: an HTTPS server
 * inside the Robolectric sandbox does not work. A server already listening on 443 (one a
 * developer started by hand) is used as it is. Paths come from the pom (zap.buildDir,
 * zap.androidAll); the server's output goes to <buildDir>/zapserver.log.
 */
public final class LocalServer {

    private static final int PORT = 443;

    private LocalServer() {
    }

    /**
     * Synchronized, so that two tests starting at once cannot both launch a server on the same
     * port.
     */
    public static synchronized void start() throws Exception {
        // The probe also checks TLS: an SSLException means the running server's certificate does
        // not match this build's key store, so no test could reach it.
        if (isListening()) {
            try {
                request("GET", "/admin/reports", null);
                return;
            } catch (SSLException e) {
                throw new IllegalStateException("The server on port " + PORT
                        + " has another key store than this build's tls/server.p12: restart it", e);
            }
        }
        // Without the pom's property the build folder is "target", relative to the working
        // directory.
        File buildDir = new File(System.getProperty("zap.buildDir", "target")).getAbsoluteFile();
        File log = new File(buildDir, "zapserver.log");
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", new File(buildDir, "classes") + File.pathSeparator + System.getProperty("zap.androidAll"),
                "zapserver.ZapServer", String.valueOf(PORT), new File(buildDir, "tls/server.p12").getPath(), "zapzap")
                .redirectErrorStream(true).redirectOutput(log).start();
        // Stops only the server started here, when the JVM ends; a server started by hand is left
        // running.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Checks the log every 100 ms for up to 30 s. A process that has already died fails at
        // once instead of using up the 30 s.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            if (Files.readString(log.toPath()).contains("listening")) {
                return;
            }
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("The Zap server did not start, see " + log);
            }
        }
    }

    private static boolean isListening() {
        try (Socket socket = new Socket()) {
            // The 1 s timeout keeps the probe short when nothing listens.
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A plain request to the server (its admin read-outs and settings push); the reply's body. */
    public static String request(String method, String path, String body) throws IOException {
        // The URL has no port, so HTTPS uses its default of 443. PORT must stay 443 or this would
        // miss the server.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException on an error status, so a failed admin call fails
        // the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
