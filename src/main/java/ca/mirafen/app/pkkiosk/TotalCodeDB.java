/*
 * Loads the list of total codes from a JSON reply and gives callers independent copies of it.
 * getFromBox asks API.getTotalCode for data newer than the sync stamp, and buildData clears and
 * refills the static list. getTotalCode clones each entry, so callers can set Amount without
 * touching the cache. The list and lastError are static and shared by every instance.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TotalCodeDB extends CommonDB{
    private static final String TAG = "TotalCodeDB";
    static String lastError;

    public static final String CODE_SUB_TOTAL = "sub_total";
    public static final String CODE_Discounta = "discount_a";
    public static final String CODE_Discountb = "discount_b";
    public static final String CODE_TOTAL_2 = "total_2";
    public static final String CODE_TOTAL = "total";

    static List<TotalCode> list = new ArrayList<TotalCode>();


    public TotalCodeDB(Context context) {
        super(String.valueOf(R.string.Total_Code_File),context);
    }

    @Override
    public synchronized boolean buildData(String data){
        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");
            if(status == 0){
                sync = rt.getString("stamp");
                String strData = rt.getString("data");
                if(strData.length() < 10) return false;

                // The list is cleared only after the status and length checks pass, so a rejected
                // reply keeps the old list. A parse error later in the loop leaves the list partly
                // filled.
                list.clear();
                JSONArray theData = rt.getJSONArray("data");
                for (int i = 0; i < theData.length(); i++) {
                    JSONObject one = theData.getJSONObject(i);
                    //Fails the record set when IDn is missing
                    one.getInt("IDn");

                    TotalCode totalCode = new TotalCode(one);
                    list.add(totalCode);
                }

                return true;
            }else{
                lastError = rt.getString("message");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    //This is to keep the cache data safe.
    //Caller will modify the record, and we keep the raw data in list.
    public List<TotalCode> getTotalCode(){
        // Returns null, not an empty list, when nothing is loaded. Object.clone copies field by
        // field, and the fields are ints, Strings and a Double, so giving a copy a new Amount
        // leaves the cached entry at 0.00.
        List<TotalCode> clone = null;
        if(hasData()) {
            clone = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                try {
                    clone.add(list.get(i).clone());
                } catch (CloneNotSupportedException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }
        return clone;
    }

    @Override
    public String checkDependency(){
        return "";
    }

    @Override
    public boolean hasData(){
        return (list != null && list.size() > 0);
    }

    @Override
    public boolean getFromBox() {
        // An empty reply returns whether a list is already loaded. Any other reply returns true,
        // and only a reply that parses is saved.
        String data = API.getTotalCode(sync);
        if (data.isEmpty()) return hasData();
        if (buildData(data)) saveData(data);

        return true;
    }


    class TotalCode implements Cloneable{
        //Member fields
        int IDn;
        String Code;
        String Name1;
        String Name2;
        int SortOrder;
        Double Amount;

        public TotalCode(JSONObject json){
            try {
                IDn = json.getInt("IDn");
                Code = json.getString("Code");
                Name1 = json.getString("Name1");
                Name2 = json.getString("Name2");
                SortOrder = json.getInt("SortOrder");
                // Amount is not read from the reply, so each loaded record starts at 0.00.
                Amount = 0.00;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public TotalCode clone() throws CloneNotSupportedException{
            return (TotalCode) super.clone();
        }

    }

}
