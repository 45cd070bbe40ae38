package com.ixvevo.android.discover;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs stubs/server.py on the port the settings XML names, unless a server already
 * answers there, and stops the one it started when the JVM exits.
 */
public final class StubServer {
    public static final int PORT = 8765;

    private StubServer() {}

    public static synchronized void start() throws Exception {
        if (isUp()) {
            return;
        }
        Process process = new ProcessBuilder("python3", "stubs/server.py", "--port", String.valueOf(PORT))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log"))
                .start();
        for (int i = 0; i < 100 && process.isAlive() && !isUp(); i++) {
            Thread.sleep(100);
        }
        // One that another test run started first makes ours exit on the busy port.
        if (!process.waitFor(1, TimeUnit.SECONDS)) {
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
        if (!isUp()) {
            throw new IllegalStateException("stubs/server.py did not start; see target/stub-server.log");
        }
    }

    /** POSTs to one of the server's /_test/ control paths. */
    public static void control(String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + pathAndQuery).openConnection();
        connection.setRequestMethod("POST");
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException(pathAndQuery + " answered " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static boolean isUp() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
