/*
 * Checks the modifier rules of product 101 from the synced store data: the default pick for
 * required groups, a group's max replacing older picks, the min/max messages of
 * checkProductModifier, and the popup leaving sold-out items out. The helpers work on a fresh
 * order's product and reach into its modifier groups by index, group 0 being Size and group 1
 * Extras.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Size: min 1 max 1 (Regular, Large +1.50); Extras: max 2 (Bacon, Cheese, Egg sold out). */
public class ModifierRulesTest extends KioskTestBase {

    /**
     * Adds one of product 101 to a new order; as the first test shows, adding already applies the
     * default modifier.
     */
    private OrderDB.Product burger() {
        return newOrder().addProduct(MenuDB.getProductByID(101), 1);
    }

    /**
     * Looks up an item by group index and item index within the product's own modifier groups.
     */
    private static ModifierDB.Item item(OrderDB.Product product, int group, int item) {
        return product.modifiers.get(group).itemList.get(item);
    }

    @Test
    public void autoModifierPicksTheFirstAvailableItemOfRequiredGroups() {
        OrderDB.Product burger = burger();
        assertEquals(1, burger.modifierItems.size());
        assertEquals("Regular", burger.modifierItems.get(0).Name1);

        // With Regular marked sold out, re-running the default pick moves it to Large, the next
        // available item.
        item(burger, 0, 0).Soldout = 1;
        burger.setDefaultProductModifier();
        assertEquals("Large", burger.modifierItems.get(0).Name1);

        // With AutoModifier off the default pick leaves no selection. The setting is static, so it
        // is set back for the other tests.
        SettingDB.AutoModifier = "Disable";
        burger.setDefaultProductModifier();
        assertTrue(burger.modifierItems.isEmpty());
        SettingDB.AutoModifier = "Enable";
    }

    @Test
    public void aGroupsMaxDropsTheOlderPick() {
        OrderDB.Product burger = burger();
        ModifierDB.Item large = item(burger, 0, 1);
        large.isSelected = true;
        // Size allows at most one, so adding Large is expected to deselect Regular and make the
        // subtotal 8.99 + 1.50 = 10.49.
        burger.addModifierItem(large);

        assertEquals(1, burger.modifierItems.size());
        assertFalse(item(burger, 0, 0).isSelected);
        assertEquals(8.99 + 1.5, burger.Subtotal, 0.001);
    }

    @Test
    public void minAndMaxAreCheckedWithTheGroupsName() throws Exception {
        OrderDB.Product burger = burger();
        // Removing the auto-picked Regular leaves Size under its minimum of 1, which is reported
        // with the group's name as the message.
        burger.removeModifierItem(0);
        item(burger, 0, 0).isSelected = false;
        JSONObject tooFew = new JSONObject(burger.checkProductModifier());
        assertEquals("Too few selected", tooFew.getString("title"));
        assertEquals("Size", tooFew.getString("message"));

        item(burger, 0, 0).isSelected = true;
        // Selecting all three Extras exceeds that group's max of 2.
        for (ModifierDB.Item extra : burger.modifiers.get(1).itemList) {
            extra.isSelected = true;
        }
        JSONObject tooMany = new JSONObject(burger.checkProductModifier());
        assertEquals("Too many selected", tooMany.getString("title"));
        assertEquals("Extras", tooMany.getString("message"));
    }

    @Test
    public void soldOutItemsAreLeftOutOfThePopup() {
        // Row 0 is the burger. In its popup the Extras row shows its max and lists only 2 of its 3
        // items, because Egg is sold out. Double spaces are folded before comparing.
        OrderActivity order = openOrder();
        tapItem(order.findViewById(R.id.productRecyclerView), 0);

        android.view.View extras = item(order.getPopupView().findViewById(R.id.modifierRecyclerView), 1);
        assertEquals("Extras: (Most:2)", text(extras.findViewById(R.id.modifierGroupTitleTextView)).replace("  ", " "));
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) extras.findViewById(R.id.modifierItemRecyclerView)).getAdapter().getItemCount());
    }
}
