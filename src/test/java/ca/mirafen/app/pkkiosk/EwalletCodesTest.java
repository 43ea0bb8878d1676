package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The codes Coupon and VIP give the screens for what the Box answers. */
public class EwalletCodesTest extends KioskTestBase {

    /**
     * Checks with a fresh Coupon and throws away the message array.
     */
    private int check(String scanned) {
        return new Coupon().eWalletCheckCoupon(app, scanned, new String[2]);
    }

    @Test
    public void couponChecks() {
        OrderDB order = newOrder();
        // 1 comes back for a code without the part after Coupon, and for text that is not a
        // MiraFen code at all.
        assertEquals(1, check("MiraFen:Coupon:C100"));
        assertEquals(1, check("hello"));
        assertEquals(2, check("MiraFen:Coupon:S1:C300"));
        assertEquals(3, check("MiraFen:Coupon:S1:C400"));
        assertEquals(4, check("MiraFen:ItemCoupon:S1:C800"));
        // On an empty order the Tuan code gets the same 6 as C500; below, once product 104 is in
        // the order, the same code passes with 0.
        assertEquals(6, check("MiraFen:Coupon:S1:C500"));
        assertEquals(6, check("MiraFen:Tuan:M1:T700"));
        String[] message = new String[2];
        // 99 means the Box does not know the code; its message is in slot 0.
        assertEquals(99, new Coupon().eWalletCheckCoupon(app, "MiraFen:Coupon:S1:C999", message));
        assertEquals("Coupon not found", message[0]);

        order.addProduct(MenuDB.getProductByID(104), 1);
        Coupon tuan = new Coupon();
        assertEquals(0, tuan.eWalletCheckCoupon(app, "MiraFen:Tuan:M1:T700", message));
        // The passed Tuan code is set up as a whole-order discount in dollars.
        assertEquals("order", tuan.type);
        assertEquals("$", tuan.discountValueType);
    }

    @Test
    public void aCouponIsRedeemedOnceUntilCancelled() {
        newOrder();
        Coupon coupon = new Coupon();
        // The first redeem succeeds; a second redeem of the same Coupon under another transaction
        // gets -99, and a fresh check then returns 3, the same code C400 gets above.
        assertEquals(0, coupon.eWalletCheckCoupon(app, "MiraFen:Coupon:S1:C200", new String[2]));
        assertEquals(0, coupon.eWalletRedeemCoupon("T1", new String[2]));
        String[] message = new String[2];
        assertEquals(-99, coupon.eWalletRedeemCoupon("T2", message));
        assertEquals("Coupon already used", message[0]);
        assertEquals(3, check("MiraFen:Coupon:S1:C200"));
        // Cancelling the redemption makes the same code check with 0 again.
        assertEquals(0, coupon.eWalletRedeemCouponCancel(new String[2]));
        assertEquals(0, check("MiraFen:Coupon:S1:C200"));
    }

    @Test
    public void vipChecks() {
        newOrder();
        String[] message = new String[2];
        // Card codes follow the coupon pattern: no part before the number gives 1, an unknown card
        // 99 with a message, and a known card fills balance, here 2.0.
        assertEquals(1, new VIP().eWalletCheckVIP("MiraFen:Card:1001", message));
        assertEquals(99, new VIP().eWalletCheckVIP("MiraFen:Card:S1:9999", message));
        assertEquals("VIP card not found", message[0]);
        VIP vip = new VIP();
        assertEquals(0, vip.eWalletCheckVIP("MiraFen:Card:S1:1002", message));
        assertEquals(2.0, vip.balance, 0.001);
    }
}
