package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** MenuDB.getCorrectMenuIDn: e-menus only; time windows first, else the lowest menuOrder. */
public class MenuChoiceTest extends KioskTestBase {

    private static void menu(int id, int eMenu, String timeControl, String start, String end, String order) throws Exception {
        JSONObject json = new JSONObject().put("IDn", id).put("Name1", "M" + id).put("Name2", "M" + id)
                .put("menuStart", start).put("menuEnd", end).put("IsEMenu", eMenu).put("menuTimeControl", timeControl)
                .put("menuOrder", order).put("PriceGroup", "A").put("LocationID", "S1")
                .put("Departments", new JSONArray().put(new JSONObject().put("Categorys", new JSONArray()
                        .put(new JSONObject().put("CategoryIDn", 1).put("Products", new JSONArray())))));
        MenuDB.list.put(id, LocalDB.getMenuDB().new Menu(json));
    }

    @Test
    public void timeWindowsComeBeforeMenuOrder() throws Exception {
        launch();
        MenuDB.list.clear();
        menu(2, 1, "0", "00:00", "23:59", "5");
        menu(3, 1, "0", "00:00", "23:59", "2");
        menu(4, 0, "0", "00:00", "23:59", "1");
        assertEquals(3, MenuDB.getCorrectMenuIDn());

        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        menu(5, 1, "1", morning ? "13:00" : "01:00", morning ? "14:00" : "02:00", "9");
        assertEquals(0, MenuDB.getCorrectMenuIDn());

        menu(6, 1, "1", "00:00", "23:59", "9");
        assertEquals(6, MenuDB.getCorrectMenuIDn());
        menu(6, 1, "1", "25:00", "23:59", "9");
        assertEquals(0, MenuDB.getCorrectMenuIDn());
    }
}
