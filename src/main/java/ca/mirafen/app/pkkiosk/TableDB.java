/*
 * Finds the table this kiosk orders under. getFromBox fetches table data using the sync stamp, and
 * buildData picks one table for the location ID in storage and appends it to the static list.
 * getTableIDn returns the IDn of the last table appended, or 0 when there is none. The raw reply
 * is saved only when buildData succeeds.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.util.Log;

import ca.mirafen.app.pkkiosk.util.Constant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableDB extends CommonDB {
    private static final String TAG = "TableDB";
    static String lastError;

    class Table {
        int IDn;
        String Name;
        String TableType2;
        /**
         * A missing field is logged and left at its default, 0 or null. A table without TableType2
         * can still be chosen as the fallback in buildData.
         */
        public Table(JSONObject json) {
            try {
                IDn = json.getInt("IDn");
                Name = json.getString("Name");
                TableType2 = json.getString("TableType2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    static List<Table> list = new ArrayList<>();

    public TableDB(Context context) {
        super(String.valueOf(R.string.Table_File), context);
    }

    public synchronized boolean buildData(String data) {
        String storeID = Storage.func.readStorage(Constant.Storage_LocationID);
        // Without a stored location ID no table can be chosen, so the reply is rejected before it
        // is parsed.
        if (storeID.isEmpty()) {
            Log.w(TAG, "Missing LocationID [" + storeID + "]");
            return false;
        }
        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");
            if (status == 0) {
                sync = rt.getString("stamp");
                String strData = rt.getString("data");
                if (strData.length() < 10) {
                    Log.w(TAG, "Empty Data[" + strData + "]");
                    return false;
                }
                final JSONObject theData = rt.getJSONObject("data");
                // Each value under data holds a LocationID and a tables array; the keys themselves
                // are not used.
                final Iterator<String> keys = theData.keys();
                Table myTable = null;
                while (keys.hasNext()) {
                    final String key = keys.next();
                    final JSONObject one = theData.getJSONObject(key);
                    String LocationID = one.getString("LocationID");
                    if (storeID.equals(LocationID)) {
                        JSONArray tables = one.getJSONArray("tables");
                        for (int i = 0; i < tables.length(); i++) {
                            JSONObject tableData = tables.getJSONObject(i);
                            Table table = new Table(tableData);
                            // The first table of a matching location is the fallback, and the
                            // first one whose TableType2 is "Kiosk" replaces it and ends that
                            // location's scan. For example, types [Dine, Kiosk] pick the second
                            // table, while [Dine, Bar] pick the first.
                            if (myTable == null) {
                                myTable = table;
                            }
                            if ("Kiosk".equals(table.TableType2)) {
                                myTable = table;
                                // break leaves only the inner loop, so a later matching location
                                // can still replace the choice with its own Kiosk table.
                                break;
                            }
                        }
                    }
                }
                if (myTable != null) {
                    // Each successful parse appends, so earlier choices stay in the list and
                    // getTableIDn reads the newest one.
                    TableDB.list.add(myTable);
                }
            } else {
                TableDB.lastError = rt.getString("message");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public int getTableIDn() {
        if (hasData()){
            return TableDB.list.get(TableDB.list.size() -1).IDn;
        }
        return 0;
    }

    @Override
    public String checkDependency() {
        return "";
    }

    @Override
    public boolean hasData() {
        return TableDB.list != null && TableDB.list.size() > 0;
    }

    @Override
    public boolean getFromBox() {
        String data = API.getTable(sync);
        Log.d(TAG, "Got: " + data);
        // An empty reply returns whether a table is already known. Otherwise the result is true
        // even if parsing failed.
        if (data.isEmpty()) {
            return hasData();
        }

        if (buildData(data)) {
            saveData(data);
        }

        return true;
    }
}
