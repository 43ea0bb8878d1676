/*
 * Feeds scanned codes into the order screen through the base class's scan() and checks the result
 * of each. A product coupon adds a discounted item and is redeemed at the box; a VIP card is
 * looked up and attached; a coupon naming two products asks which one through a dialog that the
 * passed action answers.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ScanTest extends KioskTestBase {

    @Test
    public void productCouponAddsTheDiscountedItemOncePerOrder() throws Exception {
        OrderActivity order = openOrder();
        // Coupon C100 adds a Cheeseburger with its popup open. After OK the line has 2.00 off
        // (8.99 − 2.00 = 6.99), and the box records C100 against this transaction.
        scan(order.findViewById(R.id.scanCode), "MiraFen:Coupon:S1:C100");

        OrderDB.Product burger = OrderDB.products.get(0);
        assertEquals("Cheeseburger", burger.product.Name1);
        assertTrue(order.getPopupWindow().isShowing());
        tap(order.getPopupView().findViewById(R.id.modifierOKButton));
        assertEquals(2.0, burger.ItemDiscountAmount, 0.001);
        assertEquals(6.99, burger.Subtotal, 0.001);
        assertEquals("$2.0 off Cheeseburger", text(MsgBox.view.findViewById(R.id.title)));
        assertEquals(OrderDB.TransactionNo, box.redeemed.get("C100"));

        PopupWindow first = MsgBox.dialog;
        // A second coupon in the same order is refused and not redeemed. The first message box is
        // closed, and after 10 seconds of idle time a message box is still showing until OK is
        // tapped.
        scan(order.findViewById(R.id.scanCode), "MiraFen:Coupon:S1:C200");
        assertEquals("Only one coupon per order", text(MsgBox.view.findViewById(R.id.title)));
        assertFalse(box.redeemed.containsKey("C200"));
        assertFalse(first.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(MsgBox.dialog.isShowing());
        tap(MsgBox.view.findViewById(R.id.ok_button));
        assertFalse(MsgBox.dialog.isShowing());
    }

    @Test
    public void vipCardIsLookedUpAndAttached() throws Exception {
        OrderActivity order = openOrder();
        scan(order.findViewById(R.id.scanCode), "MiraFen:Card:S1:1001");

        assertEquals("Alice Chen", OrderDB.vip.name);
        assertEquals("VIP card added", text(MsgBox.view.findViewById(R.id.msg1)));
    }

    @Test
    public void couponListingTwoProductsAsksWhichOne() throws Exception {
        OrderActivity order = openOrder();
        // The action runs while the product choice dialog is open and taps its second row, Cola,
        // which is then added at 0.99.
        scan(order.findViewById(R.id.scanCode), "MiraFen:Coupon:S1:C600", () -> {
            RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
            item(list, 1).performClick();
        });

        assertEquals("Cola", OrderDB.coupon.menuProduct.Name1);
        assertEquals("Cola", OrderDB.products.get(0).product.Name1);
        assertEquals(0.99, OrderDB.products.get(0).Subtotal, 0.001);
    }

    @Test
    public void cancellingTheProductChoiceRedeemsNothing() throws Exception {
        OrderActivity order = openOrder();
        // Cancelling the choice leaves no coupon, no product and nothing redeemed.
        scan(order.findViewById(R.id.scanCode), "MiraFen:Coupon:S1:C600",
                () -> ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick());

        assertNull(OrderDB.coupon);
        assertTrue(OrderDB.products.isEmpty());
        assertTrue(box.redeemed.isEmpty());
    }
}
