/*
 * Test helper that repeatedly drains the paused Robolectric main looper, then checks a condition,
 * and fails after ten seconds.
 */
package com.cslz.fentero.agentbackstage;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs what background threads posted to the paused main looper until a condition holds. */
public final class Await {

    private Await() {
    }

    public static void until(String what, BooleanSupplier condition) {
        // Wall-clock deadline, because background threads run in real time while only the looper
        // is driven here.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs posted tasks first, so a result a background thread posted to the main thread
            // is visible to the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met on the last pass still passes.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // The short sleep gives background threads time to post more work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
