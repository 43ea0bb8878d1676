/*
 * Tests the idle question the order screen raises after two minutes without input, timed by
 * Robolectric's main-looper clock. One test answers Yes, then No on the next question. No must
 * cancel the scanned coupon at the Box, clear OrderDB.coupon, finish the order and start the
 * Language screen. The other test lets the countdown run out and expects the same exit.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The app's idle checks read System.currentTimeMillis, which Robolectric's clock drives once the app is instrumented. */
@Config(instrumentedPackages = "ca.mirafen.app.pkkiosk")
public class InactivityTest extends KioskTestBase {

    /**
     * 121 seconds is just past two minutes, so the idle check has fired and its dialog is the
     * latest one shown.
     */
    private static Dialog idleTwoMinutes() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void yesCarriesOnAndNoCancelsTheCouponAndLeaves() throws Exception {
        OrderActivity order = openOrder();
        scan(order.findViewById(R.id.scanCode), "MiraFen:Coupon:S1:C200");
        assertTrue(box.redeemed.containsKey("C200"));

        Dialog question = idleTwoMinutes();
        assertTrue(question.isShowing());
        // The prefix matches a count of 1 and any count from 10 to 19, so three seconds into the
        // countdown more than nine must remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(text(question.findViewById(R.id.question_countdown)).startsWith("Closing in 1"));
        tap(question.findViewById(R.id.question_yes_button));
        assertFalse(question.isShowing());
        assertFalse(order.isFinishing());

        // A second idle spell raises a new question; No ends the order.
        tap(idleTwoMinutes().findViewById(R.id.question_no_button));
        assertTrue(order.isFinishing());
        assertNull(OrderDB.coupon);
        assertFalse(box.redeemed.containsKey("C200"));
        assertEquals(LanguageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEndOfTheCountdownLeavesTheOrder() {
        OrderActivity order = openOrder();
        idleTwoMinutes();
        // Sixteen more seconds outlast the countdown, so the screen leaves with no answer given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        assertTrue(order.isFinishing());
        assertEquals(LanguageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
