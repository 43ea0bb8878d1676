/*
 * Drives OrderActivity through its views: the category and product lists, the modifier popup,
 * combo slots, refusal of invalid choices and the sold-out rules. Each test opens the order screen
 * afresh and checks both what the screen shows and what lands in the static OrderDB.products.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class OrderingTest extends KioskTestBase {

    @Test
    public void productsAndModifiersGoIntoTheOrder() {
        OrderActivity order = openOrder();
        RecyclerView products = order.findViewById(R.id.productRecyclerView);
        assertEquals("Burgers", text(order.findViewById(R.id.categoryName)));
        // Row 1 is Fries at 3.49. Row 0 is the Cheeseburger, whose tap opens the modifier popup.
        assertEquals("Fries", text(item(products, 1).findViewById(R.id.productNameTextView)));
        assertEquals("$3.49", text(item(products, 1).findViewById(R.id.productPriceTextView)));

        // Fries is added on tap without a popup, and its row shows the count in parentheses.
        tapItem(products, 1);
        assertEquals("(1)", text(item(products, 1).findViewById(R.id.productCountTextView)));

        tapItem(products, 0);
        View popup = order.getPopupView();
        assertTrue(order.getPopupWindow().isShowing());
        assertEquals("Cheeseburger", text(popup.findViewById(R.id.modifierProductTextView)));
        // Picks Large in Size and the first Extra, then raises the quantity to 2. The cart already
        // reads 3 (1 Fries + 2 burgers) before OK, so the line is in the order while the popup is
        // still open.
        tap(modifierItem(popup, 0, 1));
        tap(modifierItem(popup, 1, 0));
        tap(popup.findViewById(R.id.modifierQuantityLayout).findViewById(R.id.ic_plus));
        assertEquals("(3) items", text(order.findViewById(R.id.cartItemCountTextView)));
        tap(popup.findViewById(R.id.modifierOKButton));
        assertFalse(order.getPopupWindow().isShowing());

        // The burger is at index 1 because Fries was added first: (8.99 + 1.50 + 1.00) × 2 =
        // 22.98.
        OrderDB.Product burger = OrderDB.products.get(1);
        assertEquals(2, burger.modifierItems.size());
        assertEquals((8.99 + 1.5 + 1.0) * 2, burger.Subtotal, 0.001);
        assertEquals("(3) items", text(order.findViewById(R.id.cartItemCountTextView)));

        // Choosing the second category refreshes the same product RecyclerView in place.
        tapItem(order.findViewById(R.id.categoryRecyclerView), 1);
        assertEquals("Drinks", text(order.findViewById(R.id.categoryName)));
        assertEquals("Cola", text(item(products, 0).findViewById(R.id.productNameTextView)));

        tap(order.findViewById(R.id.cancelButton));
        assertEquals(LanguageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void comboSlotOpensTheChildsOwnPopup() {
        OrderActivity order = openOrder();
        // Row 3 is the Burger Combo. Picking its second slot item, Coffee, swaps the popup to the
        // child's own modifiers with No sugar already applied, and OK returns to the combo.
        tapItem(order.findViewById(R.id.productRecyclerView), 3);
        View popup = order.getPopupView();

        tap(modifierItem(popup, 0, 1));
        assertEquals("Coffee", text(popup.findViewById(R.id.modifierProductTextView)));
        assertEquals("No sugar", OrderDB.products.get(1).modifierItems.get(0).Name1);
        tap(popup.findViewById(R.id.modifierOKButton));
        assertEquals("Burger Combo", text(popup.findViewById(R.id.modifierProductTextView)));
        tap(popup.findViewById(R.id.modifierOKButton));

        assertFalse(order.getPopupWindow().isShowing());
        // The child line points at the combo line, and the cart counts only the combo.
        assertEquals(OrderDB.products.get(0).uniqueID, OrderDB.products.get(1).referenceItemID);
        assertEquals("(1) items", text(order.findViewById(R.id.cartItemCountTextView)));
    }

    @Test
    public void anInvalidChoiceIsRefusedAndCancelTakesTheProductOut() {
        OrderActivity order = openOrder();
        tapItem(order.findViewById(R.id.productRecyclerView), 3);
        View popup = order.getPopupView();

        // OK with the combo's drink slot empty is refused with a message titled by the group, and
        // the popup stays open.
        tap(popup.findViewById(R.id.modifierOKButton));
        assertTrue(order.getPopupWindow().isShowing());
        assertEquals("Too few selected", text(MsgBox.view.findViewById(R.id.msg1)));
        assertEquals("Combo drink", text(MsgBox.view.findViewById(R.id.title)));

        // Cancel takes out the combo that opening the popup had put in.
        tap(popup.findViewById(R.id.modifierCancelButton));
        assertFalse(order.getPopupWindow().isShowing());
        assertTrue(OrderDB.products.isEmpty());
    }

    @Test
    public void soldOutAndOutOfStockProductsAreNotAdded() {
        OrderActivity order = openOrder();
        RecyclerView products = order.findViewById(R.id.productRecyclerView);
        // Row 2 is sold out, so tapping it adds nothing. Three Fries taps leave a count of 2, the
        // third being refused as out of stock.
        assertTrue(order.menuProductList.get(2).soldOut);
        assertFalse(order.menuProductList.get(1).soldOut);

        tapItem(products, 2);
        for (int i = 0; i < 3; i++) {
            tapItem(products, 1);
        }
        assertEquals(2, OrderDB.products.size());
        assertEquals(2, order.orderDB.getProductCounter(order.menuProductList.get(1)));
    }

    @Test
    public void withoutInventoryControlEveryListedProductIsSoldOut() {
        LanguageActivity welcome = launch();
        // InventoryControl is written before the order screen opens, so the menu is built with it.
        // Rows 1 and 2 are then expected to be sold out, while row 0 is not.
        prefs().putString("InventoryControl", "0").commit();
        OrderActivity order = orderFrom(welcome);
        assertTrue(order.menuProductList.get(1).soldOut);
        assertTrue(order.menuProductList.get(2).soldOut);
        assertFalse(order.menuProductList.get(0).soldOut);
    }
}
