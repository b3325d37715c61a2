package jalberex.com.jalberex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import converter.ConverterServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the converter stand-in and waits for answers that arrive from other threads.
 */
public class TestSupport {
    public static void startConverter() throws Exception {
        ConverterServer.start();
    }

    /** Runs the main looper, its clock 100 ms a step, until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Twenty silent MPEG audio frames: a file that reads as an MP3. */
    public static byte[] mp3Frames() {
        byte[] frames = new byte[417 * 20];
        for (int offset = 0; offset < frames.length; offset += 417) {
            frames[offset] = (byte) 0xFF;
            frames[offset + 1] = (byte) 0xFB;
            frames[offset + 2] = (byte) 0x90;
            frames[offset + 3] = (byte) 0x64;
        }
        return frames;
    }
}
