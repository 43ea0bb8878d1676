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
        assertEquals("Fries", text(item(products, 1).findViewById(R.id.productNameTextView)));
        assertEquals("$3.49", text(item(products, 1).findViewById(R.id.productPriceTextView)));

        tapItem(products, 1);
        assertEquals("(1)", text(item(products, 1).findViewById(R.id.productCountTextView)));

        tapItem(products, 0);
        View popup = order.getPopupView();
        assertTrue(order.getPopupWindow().isShowing());
        assertEquals("Cheeseburger", text(popup.findViewById(R.id.modifierProductTextView)));
        tap(modifierItem(popup, 0, 1));
        tap(modifierItem(popup, 1, 0));
        tap(popup.findViewById(R.id.modifierOKButton));
        assertFalse(order.getPopupWindow().isShowing());

        OrderDB.Product burger = OrderDB.products.get(1);
        assertEquals(2, burger.modifierItems.size());
        assertEquals(8.99 + 1.5 + 1.0, burger.Subtotal, 0.001);
        assertEquals("(2) items", text(order.findViewById(R.id.cartItemCountTextView)));

        tap(order.findViewById(R.id.cancelButton));
        assertEquals(LanguageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
