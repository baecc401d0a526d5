/*
 * Gives each test a fresh WeatherServer fed from stubs/sample.json and configured from the app's
 * own release properties, so the app connects to it unchanged, and stops it afterwards. waitFor
 * and waitForClosedClients let tests wait on the app's asynchronous work while still running
 * main-looper tasks.
 */
package de.obdenix.middeltemp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import stubs.WeatherServer;

/** Runs the stand-in weather server with the sample data on the ports the app is configured for. */
public abstract class ServerTest {
    protected WeatherServer server;

    @Before
    public void startServer() throws Exception {
        final Properties config = new Properties();
        // Relative to the module directory, which must be the test run's working directory.
        config.load(new FileInputStream("src/main/assets/config_release.properties"));
        server = new WeatherServer(new JSONObject(Files.readString(Path.of("stubs/sample.json"))), config);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // Null when a test has already stopped the server itself.
        if (server != null) server.stop();
        waitForClosedClients();
    }

    /**
     * Waits until the app's WebSocket clients have closed, and runs what they posted to the main
     * looper in this test, not in the next one.
     */
    protected static void waitForClosedClients() throws InterruptedException {
        // The Java-WebSocket library gives its client read threads this name prefix.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("WebSocketConnectReadThread")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a screen's TextView. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling before each check applies what background threads posted to the main looper,
            // which the condition then reads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
