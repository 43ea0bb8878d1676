/*
 * Tests how MenuDB picks the active menu. Each case builds menus from JSON straight into the
 * shared MenuDB.list and then reads getCorrectMenuIDn, so menus added earlier in a test still
 * compete in its later asserts.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** MenuDB.getCorrectMenuIDn: e-menus only; time windows first, else the lowest menuOrder. */
public class MenuChoiceTest extends KioskTestBase {

    /**
     * Builds a one-department menu whose categories each carry an empty product list, registers it
     * in MenuDB.list under its id and returns it. With no category ids given it uses category 1.
     * Calling it again with an id puts a new entry under that id, which the second menu 6 relies
     * on.
     */
    private static MenuDB.Menu menu(int id, int eMenu, String timeControl, String start, String end, String order,
                                    int... categoryIds) throws Exception {
        JSONArray categories = new JSONArray();
        for (int categoryId : categoryIds.length == 0 ? new int[]{1} : categoryIds) {
            categories.put(new JSONObject().put("CategoryIDn", categoryId).put("Products", new JSONArray()));
        }
        JSONObject json = new JSONObject().put("IDn", id).put("Name1", "M" + id).put("Name2", "M" + id)
                .put("menuStart", start).put("menuEnd", end).put("IsEMenu", eMenu).put("menuTimeControl", timeControl)
                .put("menuOrder", order).put("PriceGroup", "A").put("LocationID", "S1")
                .put("Departments", new JSONArray().put(new JSONObject().put("Categorys", categories)));
        MenuDB.Menu menu = LocalDB.getMenuDB().new Menu(json);
        MenuDB.list.put(id, menu);
        return menu;
    }

    @Test
    public void timeWindowsComeBeforeMenuOrder() throws Exception {
        launch();
        // Cleared so that only the menus built below compete.
        MenuDB.list.clear();
        menu(2, 1, "0", "00:00", "23:59", "5");
        menu(3, 1, "0", "00:00", "23:59", "2");
        menu(4, 0, "0", "00:00", "23:59", "1");
        // Menu 4 has the lowest order but is not an e-menu, so menu 3 (order 2) beats menu 2
        // (order 5).
        assertEquals(3, MenuDB.getCorrectMenuIDn());

        // Picks a window that excludes the current hour: 13:00 to 14:00 before noon, 01:00 to
        // 02:00 after. While a time-controlled menu exists that does not cover now, the expected
        // result is 0 rather than the lowest menuOrder.
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        menu(5, 1, "1", morning ? "13:00" : "01:00", morning ? "14:00" : "02:00", "9");
        assertEquals(0, MenuDB.getCorrectMenuIDn());

        menu(6, 1, "1", "00:00", "23:59", "9");
        assertEquals(6, MenuDB.getCorrectMenuIDn());
        // A start hour of 25 never matches, so the result is expected to go back to 0.
        menu(6, 1, "1", "25:00", "23:59", "9");
        assertEquals(0, MenuDB.getCorrectMenuIDn());
    }

    @Test
    public void aCategoryMissingFromCategoryDbIsLeftOutOfTheMenu() throws Exception {
        launch();
        // Category 99 is expected to be absent from CategoryDB, so only category 1 is kept.
        MenuDB.Menu menu = menu(7, 1, "0", "00:00", "23:59", "1", 99, 1);
        assertEquals(1, menu.categories.size());
        assertEquals(1, menu.categories.get(0).categoryIDn);
    }
}
