/*
 * Keeps the sold-out lists in static fields and decides whether one more unit of a product may be
 * added to an order. getData and getFromBox run the same fetch: soldout is filled from "data" and
 * soldoutRobot from "robots". One of them must succeed before checkInventory runs, because
 * checkInventory reads soldout directly. The other CommonDB hooks report no data and build
 * nothing.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryDB extends CommonDB {
    public static JSONArray soldout;
    public static JSONArray soldoutRobot;

    public InventoryDB(Context context) {
        super(String.valueOf(R.string.Setting_File), context);
    }

    /**
     * If the reply fails to parse, both arrays keep their old values. A missing "data" empties
     * soldout and leaves soldoutRobot unchanged, and a missing "robots" empties only soldoutRobot;
     * each case returns false.
     */
    public static boolean getData() {
        String d = API.getSoldOut();
        JSONObject jo;
        try {
            jo = new JSONObject(d);
        } catch (JSONException e) {
            return false;
        }
        try {
            soldout = jo.getJSONArray("data");
        } catch (JSONException e) {
            soldout = new JSONArray();
            return false;
        }
        try {
            soldoutRobot = jo.getJSONArray("robots");
        } catch (JSONException e) {
            soldoutRobot = new JSONArray();
            return false;
        }

        return true;
    }

    public static boolean checkInventory(MenuDB.Product product, OrderDB orderDB) {
        JSONObject jo;

        // Stock is enforced only when InventoryControl is "1" and SoldoutControl is "Enable";
        // otherwise every product passes.
        if (SettingDB.InventoryControl.equals("1")) {
            if (SettingDB.SoldoutControl.equals("Enable")) {
                int IDn;
                double Qty;

                int cnt = orderDB.getProductCounter(product);

                for (int i = 0; i < soldout.length(); i++) {
                    IDn = 0;
                    Qty = 0;
                    try {
                        jo = (JSONObject) soldout.get(i);
                        IDn = jo.getInt("ProductIDn");
                        // Units left after this order's current count, cnt. With Quantity 5 and
                        // MinThreshold 2, cnt 2 leaves 1 and is allowed, but cnt 3 leaves 0 and is
                        // refused.
                        Qty = jo.getDouble("Quantity") - jo.getDouble("MinThreshold") - cnt;
                    } catch (JSONException e) {
                        // An entry that fails to parse is treated as id 0, so it matches only a
                        // product whose IDn is 0.
                        IDn = 0;
                    }
                    if (product.IDn == IDn) {
                        if (Qty < 1) {
                            return false;
                        }
                    }

                }
            }
        }
        return true;
    }

    @Override
    public boolean getFromBox() {
        String soldoutData = API.getSoldOut();
        JSONObject jo;
        try {
            jo = new JSONObject(soldoutData);
        } catch (JSONException e) {
            return false;
        }
        try {
            soldout = jo.getJSONArray("data");
        } catch (JSONException e) {
            soldout = new JSONArray();
            return false;
        }
        try {
            soldoutRobot = jo.getJSONArray("robots");
        } catch (JSONException e) {
            soldoutRobot = new JSONArray();
            return false;
        }

        return true;
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public boolean buildData(String data) {
        return false;
    }

    @Override
    public String checkDependency() {
        return "";
    }
}
