/*
 * Keeps the kiosk's modifier groups in memory, parsed from server JSON of the form status, stamp
 * and data, in two static maps keyed by group IDn. Command and Number groups go to commandList and
 * all other groups go to list. Because both maps and the sold-out list are static, every instance
 * reads and writes the same data. getFromBox fetches with the last stamp, builds the maps and
 * saves the raw reply when the build succeeds. getModifierSoldout then marks items in list as sold
 * out, and getModifier returns groups by id for a product.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifierDB extends CommonDB {
    private static final String TAG = "ModifierDB";
    /**
     * Groups whose Type is neither Command nor Number, keyed by group IDn and shared by all
     * instances.
     */
    static HashMap<Integer, Modifier> list = new HashMap <>();
    static HashMap<Integer, Modifier> commandList = new HashMap <>();
    static String lastError;
    /**
     * Item IDn values as strings, exactly as the sold-out reply sent them; they are matched
     * against String.valueOf(IDn).
     */
    public static List<String> soldout= new ArrayList<>();

    public ModifierDB(Context context) {
        super(String.valueOf(R.string.Modifier_File), context);
    }

    // 额外获得该商品的Modifier
    public List<Modifier> getModifier (List<Integer> modifierGroup) {
        // A null argument gives null, not an empty list. Ids missing from list, including command
        // groups, are skipped, so [3, 7] with only group 7 loaded gives just group 7.
        if (modifierGroup == null) {
            return null;
        }

        ArrayList<Modifier> myList = new ArrayList<>();
        for (int i = 0; i < modifierGroup.size(); i++) {
            if (list.containsKey(modifierGroup.get(i))) {
                myList.add(list.get(modifierGroup.get(i)));
            }
        }
        return myList;
    }

    public void getModifierSoldout () {
        // Any failure, a parse error included, is caught and printed, and the flags from the
        // previous call stay as they were.
        String data = API.getModiferSoldOut();

        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");
            if (status == 0) {
                JSONArray ja = rt.getJSONArray("data");
                // The list is cleared before it is refilled, so an item the server no longer
                // reports becomes available again.
                soldout.clear();
                for (int i = 0; i < ja.length(); i++) {
                    soldout.add(ja.getString(i));
                }

                // Only groups in list are marked; command groups keep their Soldout values. Each
                // item is reset to 0 and then set to 1 if listed, so a reply of ["12"] leaves only
                // the items with IDn 12 marked 1.
                list.forEach((key, value) -> {
                    for (int i = 0; i < value.itemList.size(); i++) {
                        value.itemList.get(i).Soldout = 0;
                        if (soldout.contains(String.valueOf(value.itemList.get(i).IDn))) {
                            value.itemList.get(i).Soldout = 1;
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized boolean buildData(String data) {
        // Cleared first, so after a successful call it holds no older message.
        lastError = "";
        Log.d(TAG, "buildData got data ==========>>>"  + data);
        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");
            if (status == 0) {
                // The stamp is stored before the length check, so a reply with a short data field
                // still advances sync.
                sync = rt.getString("stamp");
                String strData = rt.getString("data");
                // A data string shorter than ten characters, such as an empty array, returns
                // false, and getFromBox then skips saveData.
                if (strData.length() < 10) {
                    return false;
                }

                // 在这里建立数据库
                JSONArray theData = rt.getJSONArray("data");
                for (int i = 0; i < theData.length(); i++) {
                    JSONObject one = theData.getJSONObject(i);
                    // A group sent again replaces its old entry in either map. Only groups flagged
                    // "1" for the menu are kept; other groups are dropped.
                    int IDn = one.getInt("IDn");
                    list.remove(IDn);
                    commandList.remove(IDn);
                    if (one.getString("ForEMenu").equals("1")) {
                        String Type = one.getString("Type");
                        // Modifier swallows its own JSONException, so a group with a missing field
                        // is still stored with whatever fields were parsed.
                        Modifier modifier = new Modifier(one);
                        if (Type.equals("Command") || Type.equals("Number")) {
                            commandList.put(IDn, modifier);
                        } else {
                            list.put(IDn, modifier);
                        }
                    }
                }
                return true;
            } else {
                // A non-zero status records the server message and then falls through to return
                // false.
                lastError = rt.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Groups processed before the bad entry stay in the maps, so a failed build can leave
            // them partly updated.
            return false;
        }
        return false;
    }

    public boolean hasCommandData() {
        return commandList != null && commandList.size() > 0;
    }

    @Override
    public String checkDependency() {
        // 对于ModifierDB来说，什么数据都不依赖
        return "";
    }

    @Override
    public boolean hasData() {
        // True whenever the map object exists, even when it holds no groups.
        return list != null;
    }

    @Override
    public boolean getFromBox() {
        // Sends the stored stamp. An empty reply means nothing was fetched, so the result falls
        // back to hasData.
        String data = API.getModifier(sync);
        if (data.isEmpty()) {
            return hasData();
        }

        if (buildData(data)) {
            // Only a reply that built successfully is saved. The method returns true even when the
            // build fails.
            saveData(data);
        }
        return true;
    }

    /**
     * Parsing stops at the first missing field and leaves the fields after it at their defaults,
     * so itemList stays null if the failure comes before it is created.
     */
    class Modifier {
        int IDn;
        String Name1, Name2, Type;
        int MaxSelectedItems, MinSelectedItems, SortOrder;

        List<Item> itemList;
        Modifier (JSONObject json) {
            try {
                IDn = json.getInt("IDn");
                Name1 = json.getString("Name1");
                Name2 = json.getString("Name2");
                MinSelectedItems = json.getInt("MinSelectedItems");
                MaxSelectedItems = json.getInt("MaxSelectedItems");
                SortOrder = json.getInt("SortOrder");
                Type = json.getString("Type");

                itemList = new ArrayList<>();
                JSONArray jsonArray = json.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Item item = new Item(jsonArray.getJSONObject(i));
                    // Items of a Combo group are flagged so that the adapter and popup code can
                    // treat them as combo slots.
                    item.isCombo = Type.equals("Combo");
                    itemList.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fields parsed from JSON; isSelected, Soldout and isCombo are runtime state set by other
     * code. Price stays null if Name1 or Name2 is missing, because parsing stops before it.
     */
    class Item {
        int IDn, ProductIDn, ModifierGroupIDn;
        String Name1, Name2;
        Double Price;
        boolean isSelected;
        int Soldout;
        boolean isCombo;

        Item(JSONObject json) {
            isSelected = false;
            Soldout = 0;
            isCombo = false;
            try {
                IDn = json.getInt("IDn");
                Name1 = json.getString("Name1");
                Name2 = json.getString("Name2");
                Price = json.getDouble("Price");
                ProductIDn = json.getInt("ProductIDn");
                ModifierGroupIDn = json.getInt("ModifierGroupIDn");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
