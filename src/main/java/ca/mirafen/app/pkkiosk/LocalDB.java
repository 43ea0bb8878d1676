/*
 * Holds one process-wide set of table objects in static fields and refreshes them from the box
 * app. Constructing a LocalDB fills those fields from a Context. connectToBox then pairs with the
 * box and saves the returned token. getData checks the device ID and token, then pulls each table
 * in a fixed order and stops at the first failure; a listener set through setOnLoadFinishListener
 * is told when every pull succeeds. Because the state is static, the constructor must run before
 * getData or any getter is used.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.util.Log;

import ca.mirafen.app.pkkiosk.util.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalDB {
    private static final String TAG = "LocalDB";

    /**
     * Callback that getData runs synchronously, on whatever thread called it, right after the last
     * table has loaded.
     */
    public interface OnLoadFinishListener {
        void onFinish();
    }

    /**
     * Only one listener is held: setting a new one replaces the old, and null turns the callback
     * off.
     */
    private static OnLoadFinishListener LOAD_FINISH_LISTENER;

    public static void setOnLoadFinishListener(OnLoadFinishListener listener) {
        LOAD_FINISH_LISTENER = listener;
    }

    public static OnLoadFinishListener getOnLoadFinishListener() {
        return LOAD_FINISH_LISTENER;
    }

    /**
     * Shared by every caller through these public fields or the getters below; the constructor
     * replaces each field it assigns.
     */
    public static SettingDB setting;
    public static CategoryDB category;
    public static ProductDB product;
    public static StoreImageDB store_image;
    public static MenuDB menu;
    public static TaxDB tax;
    public static ModifierDB modifier;
    public static TableDB table;
    public static TotalCodeDB total_code;
    public static PaymentDB payment;
    public static PayMachineDB payMachineDB;
    public static DeliveryDB delivery;
    public static HappyHourDB happy_hour;
    public static PrinterDB printer;
    public static OrderDB order;

    /**
     * Set true only after a pairing reply with status 0, and false when the reply cannot be
     * parsed.
     */
    private static boolean isPaired = false;
    /**
     * Reset to empty at the start of getData and filled only for a missing device ID or token, so
     * it stays empty when a table pull fails.
     */
    public static String errorMessage = "";
    private static boolean loaded;

    /**
     * Writes new table objects into the static fields, so a reference taken before a second
     * construction keeps pointing at the old objects.
     */
    public LocalDB(Context context) {
        Log.d(TAG, "LocalDB ===>>> constructor");
        LocalDB.setting = new SettingDB(context);
        LocalDB.category = new CategoryDB(context);
        LocalDB.product = new ProductDB(context);
        LocalDB.store_image = new StoreImageDB(context);
        LocalDB.menu = new MenuDB(context);
        LocalDB.tax = new TaxDB(context);
        LocalDB.modifier = new ModifierDB(context);
        LocalDB.table = new TableDB(context);
        LocalDB.total_code = new TotalCodeDB(context);
        LocalDB.payment = new PaymentDB(context);
        LocalDB.payMachineDB = new PayMachineDB(context);
        LocalDB.order = new OrderDB(context);
    }


    /**
     * Returns false without contacting the box when no device ID is stored. Otherwise it parses
     * the pairing reply. The token is read before the status, so a reply with no token counts as a
     * parse error even when a status is present. Status 0 saves the token for later calls and
     * returns true. Any other status returns false with no toast, while unparseable JSON shows a
     * toast.
     */
    public static boolean connectToBox() {
        String deviceID = Storage.func.readStorage(Constant.Storage_Device_ID, "");
        if (deviceID.isEmpty()) {
            Log.d(TAG, "connectToBox Error => missing deviceID [" + deviceID + "]");
            return false;
        } else {
            String jsonStr = API.pair();
            Log.d(TAG, "connectToBox Try to login pair: " + jsonStr);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonStr);
                String token = jsonObject.getString("token");
                int status = jsonObject.getInt("status");
                if (status == 0) {
                    Storage.func.saveStorage(Constant.Storage_BoxToken, token);
                    Log.d(TAG, "connectToBox => get new token" + jsonStr);
                    isPaired = true;

                    return true;
                }
            } catch (JSONException e) {
                Log.d(TAG, "connectToBox => Can't get new token" + jsonStr);
                MainActivity.showToastInMain("Can't connect to BoxApp");
                isPaired = false;
            }

        }
        return false;
    }


    /**
     * Runs the whole refresh on the calling thread; its messages go through showToastInMain so
     * that thread need not be the main one.
     */
    public static boolean getData() {
        Log.d(TAG, "getData");
        errorMessage = "";
        String deviceID = Storage.func.readStorage(Constant.Storage_Device_ID, "");
        if (deviceID.isEmpty()) {
            errorMessage = "Missing deviceID [" + deviceID + "]";
            MainActivity.showToastInMain(errorMessage);
            Log.d(TAG, "getData Error => missing deviceID [" + deviceID + "]");
            return false;
        }
        // A stored token is used as is. Only an empty token triggers pairing, and the message is
        // shown only when that pairing also fails.
        String token = Storage.func.readStorage(Constant.Storage_BoxToken, "");
        if (token.isEmpty() && !connectToBox()) {
            errorMessage = "Empty token [" + deviceID + "]";
            MainActivity.showToastInMain(errorMessage);
            return false;
        }


        // Tables load one after another in this order. The first false return ends the run, leaves
        // the later tables with whatever they held before, and sets no errorMessage.
        if (!setting.getFromBox()) {
            Log.d(TAG, "setting.getFromBox Fail");
            return false;
        }

        if (!category.getFromBox()) {
            Log.d(TAG, "category.getFromBox Fail");
            return false;
        }

        if (!product.getFromBox()) {
            Log.d(TAG, "product.getFromBox Fail");
            return false;
        }

        if (!modifier.getFromBox()) {
            Log.d(TAG, "modifier.getFromBox Fail");
            return false;
        }

        if (!tax.getFromBox()) {
            Log.d(TAG, "tax.getFromBox Fail");
            return false;
        }

        if (!menu.getFromBox()) {
            Log.d(TAG, "menu.getFromBox Fail");
            return false;
        }

        if (!payment.getFromBox()) {
            Log.d(TAG, "payment.getFromBox Fail");
            return false;
        }

        if (!table.getFromBox()) {
            Log.d(TAG, "table.getFromBox Fail");
            return false;
        }

        if (!total_code.getFromBox()) {
            Log.d(TAG, "total_code.getFromBox Fail");
            return false;
        }

        if (!store_image.getFromBox()) {
            Log.d(TAG, "store_image.getFromBox Fail");
            return false;
        }

        if (!payMachineDB.getFromBox()) {
            Log.d(TAG, "payMachineDB.getFromBox Fail");
            return false;
        }


        // Reached only when every pull above succeeded, so the listener never fires on a partial
        // load.
        if (LOAD_FINISH_LISTENER != null) {
            LOAD_FINISH_LISTENER.onFinish();
        }


        return true;
    }


    /**
     * These return the same static objects as the public fields and are null until a LocalDB has
     * been constructed.
     */
    public static CategoryDB getCategoryDB() {
        return category;
    }

    public static ProductDB getProductDB() {
        return product;
    }

    public static ModifierDB getModifierDB() {
        return modifier;
    }

    public static MenuDB getMenuDB() {
        return menu;
    }

    public static PaymentDB getPaymentDB() {
        return payment;
    }

    public static PayMachineDB getPayMachineDB() {
        return payMachineDB;
    }

    public static TableDB getTableDB() {
        return table;
    }

    public static TotalCodeDB getTotalCodeDB() {
        return total_code;
    }

    public static TaxDB getTaxDB() {
        return tax;
    }

    public static StoreImageDB getStoreImageDB() {
        return store_image;
    }

    public static OrderDB getOrderDB() {
        return order;
    }


}
