package com.zalvavik.whitelabel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvavik.whitelabel.session.AppSession;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Test helper: starts the server stand-in (stubs/server) once per JVM unless 127.0.0.1:8765
 * already answers, logs seed users in through the app's own session code, and waits for
 * replies while running the main looper.
 */
public final class TestServer {

    public static final int PORT = 8765;
    private static Process server;

    private TestServer() {
    }

    public static synchronized void start() {
        if (answers()) {
            return;
        }
        try {
            File log = new File(System.getProperty("java.io.tmpdir"), "whitelabel-server.log");
            server = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(PORT))
                    .redirectErrorStream(true).redirectOutput(log).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the server stand-in", e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 15000;
        while (!answers()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the server stand-in did not answer on port " + PORT);
            }
            sleep();
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Logs the user in as the login screen does; the session is active and saved afterwards.
     */
    public static AppSession login(String email, String password) {
        start();
        final Object[] reply = new Object[2];
        AppSession.loginWithEmail(email, password, (session, exception) -> {
            reply[0] = session;
            reply[1] = exception == null ? "" : exception;
        });
        waitFor(() -> reply[1] != null);
        if (reply[0] == null) {
            throw new IllegalStateException("login of " + email + " failed: " + reply[1]);
        }
        return (AppSession) reply[0];
    }

    public static AppSession loginAlice() {
        return login("alice@test.local", "alice123");
    }

    /**
     * Posts a web page's form as the web view would, and gives the address the page sends it on to.
     */
    public static String submit(String url, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            if (connection.getResponseCode() != 303) {
                throw new AssertionError("the page did not send the browser on: " + connection.getResponseCode());
            }
            return new URL(new URL(url), connection.getHeaderField("Location")).toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds (requests run on background threads and
     * post their replies to it), for up to 15 seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for a reply");
                }
                sleep();
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
