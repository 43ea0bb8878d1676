/*
 * Holds the list of payment machines fetched from the box and tracks which one the kiosk uses.
 * getFromBox fetches JSON through API, buildData parses it into a new list, and the raw JSON is
 * saved only when parsing succeeds. The selected machine is remembered by id in Storage, and
 * getCurPayMachine resolves that id against the current list.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.util.Log;

import ca.mirafen.app.pkkiosk.util.Constant;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayMachineDB extends CommonDB {
    /**
     * Static, so every instance shares one list. buildData swaps in a new list rather than editing
     * this one, so a list already returned by getList is not changed by a later refresh.
     */
    private static ArrayList<PayMachine> list = new ArrayList<PayMachine>();
    private static final String TAG = "PayMachineDB";

    public class PayMachine {
        public String id;
        public String ip;
        public PayMachine(String id, String ip) {
            this.id = id;
            this.ip = ip;
        }
    }

    public PayMachineDB(Context context) {
        super(String.valueOf(R.string.Pay_Machine_File), context);
    }

    public ArrayList<PayMachine> getList() {
        return list;
    }

    public PayMachine createPayMachine(String id, String ip) {
        return new PayMachine(id, ip);
    }

    public PayMachine getCurPayMachine() {
        // A saved id wins when it matches a listed machine. Otherwise a lone listed machine is
        // chosen and saved, so one-machine setups need no selection step. With no machines, or
        // several and no match, the result is null.
        String curPayMacID = Storage.func.readStorage(Constant.Storage_Pay_Machine, "");
        if (!curPayMacID.isEmpty()) {
            for (PayMachine pm : list) {
                if (pm.id.equals(curPayMacID)) {
                    return pm;
                }
            }
        }
        if (list.size() == 1) {
            Storage.func.saveStorage(Constant.Storage_Pay_Machine, list.get(0).id);
            return list.get(0);
        }
        return null;
    }

    public void setCurPayMachine(PayMachine paymac) {
        Storage.func.saveStorage(Constant.Storage_Pay_Machine, paymac.id);
    }

    @Override
    public synchronized boolean buildData(String rtData) {
        try {
            JSONObject rt = new JSONObject(rtData);
            int status = rt.getInt("status");
            if (status == 0) {
                ArrayList<PayMachine> listTmp = new ArrayList<PayMachine>();
                JSONArray data = rt.getJSONArray("data1");
                for (int i=0; i<data.length(); i++) {
                    // Each entry needs string ID and IP fields. A missing field throws
                    // JSONException and leaves the old list in place, because the swap happens
                    // only after the loop completes.
                    JSONObject obj = (JSONObject) data.get(i);
                    PayMachine paymac = new PayMachine(obj.getString("ID"), obj.getString("IP"));
                    listTmp.add(paymac);
                }
                list = listTmp;
                return true;
            } else {
                Log.d(TAG, "Get pay machine api status " + status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Get pay machine api exception " + e.toString());
        }
        return false;
    }

    @Override
    public String checkDependency() {
        return "";
    }

    @Override
    public boolean hasData() {
        return (list.size() > 0);
    }

    @Override
    public boolean getFromBox() {
        String jsonData = API.getPayMachines();
        // Returns false only for an empty response; a response that fails to parse still returns
        // true, but nothing is saved.
        if (jsonData.isEmpty()) {
            return false;
        }

        if (buildData(jsonData)) {
            saveData(jsonData);
        }
        return true;
    }
}
