package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** InventoryDB.checkInventory: Fries has 4 in stock above a threshold of 2. */
public class InventoryTest extends KioskTestBase {

    @Test
    public void stockIsCheckedOnlyUnderInventoryAndSoldOutControl() {
        OrderDB order = newOrder();
        InventoryDB.getData();
        MenuDB.Product fries = MenuDB.getProductByID(102);
        assertTrue(InventoryDB.checkInventory(fries, order));
        order.addProduct(fries, 2);
        assertFalse(InventoryDB.checkInventory(fries, order));
        assertTrue(InventoryDB.checkInventory(MenuDB.getProductByID(101), order));

        SettingDB.SoldoutControl = "Disable";
        assertTrue(InventoryDB.checkInventory(fries, order));
        SettingDB.SoldoutControl = "Enable";
        SettingDB.InventoryControl = "0";
        assertTrue(InventoryDB.checkInventory(fries, order));
        // Sets InventoryControl back to 1, the value the earlier checks ran with; SoldoutControl
        // was already set back to Enable above.
        SettingDB.InventoryControl = "1";
    }
}
