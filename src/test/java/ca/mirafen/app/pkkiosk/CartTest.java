package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CartTest extends KioskTestBase {

    /** Orders Fries and a Cheeseburger with its default size, then opens the cart. */
    private CartActivity cartWithFriesAndBurger() {
        OrderActivity order = openOrder();
        RecyclerView products = order.findViewById(R.id.productRecyclerView);
        // Position 1 is Fries, added with one tap; position 0 is the Cheeseburger, which opens the
        // modifier popup confirmed on the next line.
        tapItem(products, 1);
        tapItem(products, 0);
        tap(order.getPopupView().findViewById(R.id.modifierOKButton));
        tap(order.findViewById(R.id.shoppingCartButton));
        return next();
    }

    /**
     * Lays out the cart list and returns the row at position; Fries is row 0 because it was
     * ordered first.
     */
    private static View row(CartActivity cart, int position) {
        return item(cart.findViewById(R.id.cartRecyclerView), position);
    }

    @Test
    public void cartChangesQuantitiesAndShowsTheTotals() {
        CartActivity cart = cartWithFriesAndBurger();
        assertEquals("Fries", text(row(cart, 0).findViewById(R.id.cartItemNameTextView)));
        // After deleting Fries below the subtotal is 8.99, so Fries costs 12.48 - 8.99 = 3.49; the
        // total is 12.48 + 1.50 = 13.98.
        assertEquals("$12.48", text(cart.findViewById(R.id.cartSubTotalTextView)));
        assertEquals("$1.50", text(cart.findViewById(R.id.cartTaxFeeTextView)));
        assertEquals("$13.98", text(cart.findViewById(R.id.cartTotalTextView)));

        // The second plus must leave Fries at 2, so the cart refuses a third one; minus then
        // brings it back to 1.
        tap(row(cart, 0).findViewById(R.id.ic_plus));
        assertEquals(2, OrderDB.products.get(0).Quantity);
        tap(row(cart, 0).findViewById(R.id.ic_plus));
        assertEquals(2, OrderDB.products.get(0).Quantity);
        tap(row(cart, 0).findViewById(R.id.ic_minus));
        assertEquals(1, OrderDB.products.get(0).Quantity);

        // Deleting Fries leaves the Cheeseburger as the only root product, and the subtotal falls
        // to its 8.99.
        tap(row(cart, 0).findViewById(R.id.cartItemDeleteImageView));
        assertEquals(1, OrderDB.getRootProducts().size());
        assertEquals("$8.99", text(cart.findViewById(R.id.cartSubTotalTextView)));

        tap(cart.findViewById(R.id.cartPayButton));
        // With items in the cart, Pay starts PaymentTypeActivity.
        assertEquals(PaymentTypeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theItemGetsItsQuantityButtonsBackWhenItsCouponIsRemoved() throws Exception {
        OrderActivity order = openOrder();
        // C100 comes with a product, confirmed through the modifier popup, that carries the coupon
        // as its ItemCoupon.
        scan(order.findViewById(R.id.scanCode), "MiraFen:Coupon:S1:C100");
        tap(order.getPopupView().findViewById(R.id.modifierOKButton));
        tap(order.findViewById(R.id.shoppingCartButton));
        CartActivity cart = next();
        // A row holding an item coupon hides its plus and minus buttons.
        assertFalse(row(cart, 0).findViewById(R.id.ic_plus).isShown());

        // Removing the coupon clears ItemCoupon, and the same row shows its buttons again without
        // reopening the cart.
        tap(cart.findViewById(R.id.couponDel));
        assertNull(OrderDB.products.get(0).ItemCoupon);
        assertTrue(row(cart, 0).findViewById(R.id.ic_plus).isShown());
        assertTrue(row(cart, 0).findViewById(R.id.ic_minus).isShown());
    }

    @Test
    public void editAppliesOrRestoresTheModifiers() {
        CartActivity cart = cartWithFriesAndBurger();
        View popup = cart.getPopupView();

        tap(row(cart, 1).findViewById(R.id.cartItemEditButton));
        // Opened from the cart, the popup labels its OK button Apply.
        assertEquals("Apply", text(popup.findViewById(R.id.modifierOKButtonText)));
        // Item 1 of group 0 raises the burger's subtotal from 8.99 to 10.49, 1.50 more.
        tap(modifierItem(popup, 0, 1));
        tap(popup.findViewById(R.id.modifierOKButton));
        assertEquals(10.49, OrderDB.products.get(1).Subtotal, 0.001);

        tap(row(cart, 1).findViewById(R.id.cartItemEditButton));
        tap(modifierItem(popup, 1, 0));
        // Cancel after picking item 0 of group 1 must keep the state from the earlier Apply: the
        // same subtotal and one modifier.
        tap(popup.findViewById(R.id.modifierCancelButton));
        assertEquals(10.49, OrderDB.products.get(1).Subtotal, 0.001);
        assertEquals(1, OrderDB.products.get(1).modifierItems.size());
    }

    @Test
    public void vipPromptShowsOnceAndCouponRowRemovesTheCoupon() throws Exception {
        CartActivity cart = cartWithFriesAndBurger();
        // Opening the cart has already set vipPromptShown.
        assertTrue(OrderDB.vipPromptShown);
        // C200 is an order coupon; once applied, its code is shown on the couponDel button.
        scan(cart.findViewById(R.id.scanCouponCode), "MiraFen:Coupon:S1:C200");
        View couponDel = cart.findViewById(R.id.couponDel);
        assertTrue(couponDel.isShown());
        assertEquals("C200", text(couponDel));
        // The discount does not change the tax: 12.48 - 1.25 + 1.50 = 12.73.
        assertEquals("-$1.25", text(cart.findViewById(R.id.cartDiscountTextView)));
        assertEquals("$12.73", text(cart.findViewById(R.id.cartTotalTextView)));

        tap(couponDel);
        assertNull(OrderDB.coupon);
        assertFalse(couponDel.isShown());
        // Scanning C200 redeemed it at the Box; removing it must also cancel that redemption.
        assertFalse(box.redeemed.containsKey("C200"));
    }

    @Test
    public void payIsRefusedForAnEmptyCartAndBackReturnsToOrder() {
        OrderActivity order = openOrder();
        tap(order.findViewById(R.id.shoppingCartButton));
        CartActivity cart = next();

        tap(cart.findViewById(R.id.cartPayButton));
        // An empty cart stays on the cart screen with a toast and starts no activity.
        assertEquals("The cart is empty", ShadowToast.getTextOfLatestToast());
        tap(cart.findViewById(R.id.cartBackButton));
        assertEquals(OrderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
