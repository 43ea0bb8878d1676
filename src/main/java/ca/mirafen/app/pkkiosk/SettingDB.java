/*
 * Loads the kiosk settings from a JSON server reply into public static fields. It also persists
 * the location, inventory, sold-out and terminal values through Storage. getFromBox fetches the
 * reply with API.getSettings and passes it to buildData, which parses and checks it. The raw reply
 * is saved only when buildData accepts it. hasData counts the settings as loaded once LOCATION_ID
 * is non-empty.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.util.Log;

import ca.mirafen.app.pkkiosk.util.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingDB extends CommonDB {
    private static final String TAG = "SettingDB";
    static public String LOCATION_ID;
    static public String InventoryControl;
    static public String SoldoutControl;
    static public String AutoModifier;
    static public String KioskPrintInfo;
    static public String CouponInMenu;
    static public String PayGatewayType;
    public SettingDB(Context context) {
        super(String.valueOf(R.string.Setting_File),context);
    }
    /**
     * Requires status 0 plus non-empty store_id and terminal_id at the top level of the reply; the
     * six option strings come from the nested data object.
     */
    public synchronized boolean buildData(String data) {
        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");
            if (status == 0) {
                JSONObject param = rt.getJSONObject("data");
                InventoryControl = param.getString("InventoryControl");
                SoldoutControl = param.getString("SoldoutControl");
                AutoModifier = param.getString("AutoModifier");
                KioskPrintInfo = param.getString("KioskPrintInfo");
                CouponInMenu = param.getString("CouponInMenu");
                PayGatewayType = param.getString("PayGatewayType");
                if(AutoModifier.isEmpty())
                    AutoModifier = "Enable";
                String store_id = rt.getString("store_id");
                if(store_id.isEmpty()){
                    Log.e(TAG,"store id is empty!");
                    // By this point the six option fields have already been replaced, but
                    // LOCATION_ID and storage are untouched.
                    return false;
                }
                LOCATION_ID = store_id;
                Storage.func.saveStorage(Constant.Storage_LocationID, store_id);
                Storage.func.saveStorage(Constant.Storage_InventoryControl, InventoryControl);
                Storage.func.saveStorage(Constant.Storage_SoldoutControl, SoldoutControl);
                String terminalID = rt.getString("terminal_id");
                if(terminalID.isEmpty()){
                    Log.e(TAG,"terminal_id is empty!");
                    // This rejection comes after LOCATION_ID and three storage values were
                    // written, so hasData can already be true while buildData returns false.
                    return false;
                }
                Storage.func.saveStorage(Constant.Storage_Terminal_ID, terminalID);

                return true;
            }
            Log.d(TAG,"Get setting api status " + status);
        } catch (JSONException e) { e.printStackTrace(); Log.d(TAG,"Get setting api exception " + e.toString());}
        return false;
    }

    @Override
    public String checkDependency() {
        return "";
    }

    @Override
    public boolean hasData() {
        return (LOCATION_ID != null && !LOCATION_ID.isEmpty());
    }

    @Override
    public boolean getFromBox()
    {
        String data = API.getSettings(sync);
        Log.d(TAG,"Rdata===============>");
        Log.d(TAG,data);
        // An empty reply keeps the current settings and only reports whether any are loaded.
        if(data.isEmpty()) return hasData();
        // Returns true for any non-empty reply; only the save depends on buildData succeeding.
        if(buildData(data)) saveData(data);
        return true;
    }
}
