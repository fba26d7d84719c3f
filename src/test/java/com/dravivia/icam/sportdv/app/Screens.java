package com.dravivia.icam.sportdv.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app's screens as the phone would: the main looper turns while the app's own threads work. */
public class Screens {

    /** Idles the main looper until the condition holds or the time runs out; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idles before testing, so work just posted is seen, and a zero timeout still idles
            // and tests once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The deadline is wall-clock time, not the looper's clock, so background threads get
            // real time to work.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interrupted counts as not met; the catch leaves the interrupt flag cleared.
                return false;
            }
        }
    }

    /** Lets the app's delayed messages run: its clock moves by the given time. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activity the app started last, or null. */
    public static Intent nextStarted() {
        // Pops the intent, so each call returns the next one and null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the screen that an intent names, as Android does, up to resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // The intent must name a component. A T that does not match the named class fails with
            // a ClassCastException at the caller.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the screen that the app starts next and starts it. */
    public static <T extends Activity> T startNext(long millis) {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = nextStarted()) != null, millis)) {
            throw new AssertionError("no screen was started");
        }
        return start(next[0]);
    }
}
