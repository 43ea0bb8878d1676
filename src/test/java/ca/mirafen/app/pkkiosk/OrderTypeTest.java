/*
 * Walks from the welcome screen through English to the order-type screen and checks where its two
 * buttons lead.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class OrderTypeTest extends KioskTestBase {

    private OrderTypeActivity orderType() {
        tap(launch().findViewById(R.id.languageEnglishButton));
        return next();
    }

    @Test
    public void takeOutOpensOrderAsTakeout() {
        tap(orderType().findViewById(R.id.takeOutBtn));
        assertEquals(OrderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // orderType is static, so it is read straight off OrderDB after the tap.
        assertEquals(OrderDB.TAKEOUT, OrderDB.orderType);
    }

    @Test
    public void backReturnsToWelcome() {
        tap(orderType().findViewById(R.id.orderTypeBackButton));
        assertEquals(LanguageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
