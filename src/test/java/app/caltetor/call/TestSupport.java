package app.caltetor.call;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the tests share: a fresh CallManager singleton, and a wait on the main looper. */
public final class TestSupport {
    private TestSupport() {}

    /** Drops the singleton, so the next CallManager.get builds one on this test's preferences. */
    public static void resetCallManager() throws ReflectiveOperationException {
        Field inst = CallManager.class.getDeclaredField("inst");
        inst.setAccessible(true);
        inst.set(null, null);
    }

    /** Runs the main looper until what other threads post there makes the condition true. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
