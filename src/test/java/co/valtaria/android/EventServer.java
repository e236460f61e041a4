package co.valtaria.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/** Runs the event server replacement of stubs/server on an empty storage folder for one test. */
class EventServer extends ExternalResource {

    File storage;
    private Process process;

    @Override
    protected void before() throws IOException {
        storage = Files.createTempDirectory("storage").toFile();
        process = new ProcessBuilder("node", "stubs/server/server.js", storage.getPath())
                .redirectErrorStream(true).start();
        // The server's first line says that it listens.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A storage file's text, or "" while it does not exist. */
    String read(String name) {
        try {
            File file = new File(storage, name);
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    void write(String name, String text) throws IOException {
        Files.write(new File(storage, name).toPath(), text.getBytes("UTF-8"));
    }

    /** Runs the main looper, where Volley and Ion answer, until the condition holds (10 s at most). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            fail("timed out");
        }
    }
}
