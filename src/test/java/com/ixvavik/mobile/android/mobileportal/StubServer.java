package com.ixvavik.mobile.android.mobileportal;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts the portal server stand-in (stubs/couch-server) once per test JVM, on the port that the app's
 * database_location names, and stops it when the JVM ends. A fresh start reseeds its in-memory databases.
 */
public final class StubServer {
    public static final String BASE = "http://127.0.0.1:5984";
    private static Process sProcess;

    private StubServer() {
    }

    /** Starts the server unless it already answers; waits until it does. */
    public static synchronized void ensureStarted() throws Exception {
        if (answers()) {
            return;
        }
        File dir = new File(System.getProperty("user.dir"), "stubs/couch-server");
        ProcessBuilder builder = new ProcessBuilder("node", "server.js").directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "server.log"));
        builder.environment().put("COUCH_PORT", "5984");
        sProcess = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> sProcess.destroy()));
        for (int i = 0; i < 100 && !answers(); i++) {
            Thread.sleep(200);
        }
        if (!answers()) {
            throw new IllegalStateException("stub server did not start, see stubs/couch-server/server.log");
        }
    }

    private static boolean answers() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/").openConnection();
            connection.setConnectTimeout(500);
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
