/*
 * Checks that launching the app syncs every local table from the Box: settings, categories and
 * products with their images, modifiers, taxes, menus, payments, tables, total codes, store images
 * and payment machines, after which order dependencies are met. The second test feeds the modifier
 * table a hand-built reply to check that a group sent again replaces its stored entry.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ca.mirafen.app.pkkiosk.util.Constant;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SyncTest extends KioskTestBase {

    @Test
    public void scheduledJobSyncsEveryTableFromTheBox() {
        launch();

        assertEquals("1", SettingDB.InventoryControl);
        assertEquals("S1", SettingDB.LOCATION_ID);
        assertEquals("KIOSK-1", Storage.func.readStorage(Constant.Storage_Terminal_ID));
        assertTrue(LocalDB.getCategoryDB().getCategory(1).hasImage);
        assertNotNull(LocalDB.getCategoryDB().getCategory(1).image);
        ProductDB.Product burger = LocalDB.getProductDB().getProduct(101);
        assertEquals(8.99, burger.APrice, 0.001);
        assertEquals(Arrays.asList(1, 2), burger.Modifiers);
        assertTrue(burger.hasImage);
        // Product 102 carries no image, so its flag must stay false even though product 101's
        // image was fetched.
        assertFalse(LocalDB.getProductDB().getProduct(102).hasImage);
        // After the sync, asking for the four group IDs returns one group per ID.
        assertEquals(4, LocalDB.getModifierDB().getModifier(Arrays.asList(1, 2, 3, 4)).size());
        assertEquals(2, LocalDB.getTaxDB().getProductTaxes(1).size());
        assertEquals(1, MenuDB.getCorrectMenuIDn());
        assertEquals(6, LocalDB.getPaymentDB().getList().size());
        assertEquals(9, LocalDB.getTableDB().getTableIDn());
        assertEquals(7, LocalDB.getTotalCodeDB().getTotalCode().size());
        assertTrue(LocalDB.getStoreImageDB().getLogo().length() > 100);
        assertTrue(LocalDB.getStoreImageDB().hasData());
        assertEquals("card-terminal-1", LocalDB.getPayMachineDB().getList().get(0).ip);
        assertTrue(LocalDB.getOrderDB().checkDependency());
    }

    @Test
    public void aResentModifierGroupReplacesItsOldEntry() throws Exception {
        launch();
        // The sync stored every group with ForEMenu "1"; here group 1 comes back with "0" and
        // group 2 changes its Type to Command, so both differ from their stored entries.
        JSONObject dropped = new JSONObject().put("IDn", 1).put("ForEMenu", "0").put("Type", "Normal");
        JSONObject retyped = new JSONObject().put("IDn", 2).put("ForEMenu", "1").put("Type", "Command").put("Name1", "Sauce")
                .put("Name2", "Sauce").put("MinSelectedItems", 0).put("MaxSelectedItems", 1).put("SortOrder", 2).put("items", new JSONArray());
        // buildData takes the reply as raw text in the Box's shape, status 0, a stamp and the rows
        // under data, and returns true when it accepts them.
        assertTrue(LocalDB.getModifierDB().buildData(new JSONObject().put("status", 0).put("stamp", "2")
                .put("data", new JSONArray().put(dropped).put(retyped)).toString()));

        // The same four IDs that gave 4 groups after the sync now give 2, and group 2 is now
        // listed as a command group.
        assertEquals(2, LocalDB.getModifierDB().getModifier(Arrays.asList(1, 2, 3, 4)).size());
        assertTrue(ModifierDB.commandList.containsKey(2));
    }
}
