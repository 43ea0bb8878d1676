/*
 * Parses a tax reply into tax types and answers which taxes apply to a type ID. getFromBox asks
 * API.getTax for data newer than the sync stamp, and buildData fills the static map keyed by IDn.
 * Only a reply that parses is passed to saveData. Each TaxType keeps just its first TaxGroup, and
 * getProductTaxes returns that group's Tax list. The map, StoreID and lastError are static and
 * shared by every instance.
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

public class TaxDB extends CommonDB{
    private static final String TAG = "TaxDB";
    static String lastError;

    /**
     * buildData never clears this map, so a reload overwrites types whose IDn reappears and keeps
     * types the new reply omits.
     */
    static HashMap<Integer,TaxType> list = new HashMap<Integer,TaxType>();
    static String StoreID;


    public TaxDB(Context context) {
        super(String.valueOf(R.string.Tax_File),context);
    }

    @Override
    public synchronized boolean buildData(String data){
        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");
            if(status == 0){
                sync = rt.getString("stamp");
                String strData = rt.getString("data");
                // The data value is read as text only to test its length, so an empty object "{}"
                // (2 characters) is rejected before it is parsed as an object.
                if(strData.length() < 10) return false;

                JSONObject theData = rt.getJSONObject("data");
                StoreID = theData.getString("StoreID");
                JSONArray taxTypes = theData.getJSONArray("tax");
                for (int i = 0; i < taxTypes.length(); i++) {
                    JSONObject one = taxTypes.getJSONObject(i);
                    int theIDn = one.getInt("IDn");

                    TaxType taxType = new TaxType(one);
                    list.put(theIDn,taxType);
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

    /**
     * Hands out the group's own list, not a copy. An unknown ID, or a type whose group failed to
     * parse, gets a new empty list.
     */
    public List<Tax> getProductTaxes(int taxTypeId) {
        if(list.containsKey(taxTypeId)) {
            TaxType taxType = list.get(taxTypeId);
            if(taxType.taxGroup!=null)
                return taxType.taxGroup.taxes;
        }
        return new ArrayList<>();
    }

    @Override
    public String checkDependency(){
        return "";
    }

    @Override
    public boolean hasData(){
        return (list != null && list.size()>0);
    }

    @Override
    public boolean getFromBox(){
        // An empty reply returns whether data is already loaded. Any other reply returns true even
        // if buildData fails, and it is saved only after a good parse.
        String data =API.getTax(sync);
        if(data.isEmpty()) return hasData();
        if(buildData(data)) saveData(data);

        return true;
    }

    class TaxType{
        //Member fields
        int IDn;
        String Name;
        TaxGroup taxGroup;
        public TaxType(JSONObject json){
            try {

                IDn = json.getInt("IDn");
                Name = json.getString("Name");
                JSONArray tax_groups = json.getJSONArray("tax_groups");
                // If tax_groups is empty, getJSONObject(0) throws and the catch leaves taxGroup
                // null, so getProductTaxes returns an empty list for this type.
                if(tax_groups.length()>1)Log.w(TAG,"TaxType has more than 1 group list!!! " + tax_groups.toString());

                //Only the first group is used
                JSONObject one = tax_groups.getJSONObject(0);
                taxGroup = new TaxGroup(one);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class TaxGroup{
        //Member fields
        int IDn;
        String Name;
        int TaxTypeIDn;
        String TaxList;
        List<Tax> taxes = new ArrayList<Tax>();

        public TaxGroup(JSONObject json) {
            try {
                IDn = json.getInt("IDn");
                Name = json.getString("Name");
                TaxTypeIDn = json.getInt("TaxTypeIDn");
                TaxList = json.getString("TaxList");

                JSONArray taxRecords = json.getJSONArray("taxs");
                for (int i = 0; i < taxRecords.length(); i++) {
                    JSONObject one = taxRecords.getJSONObject(i);

                    Tax tax = new Tax(one);
                    taxes.add(tax);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //This is real tax record.
    class Tax{
        String ID;
        String TaxName;
        String TaxType;
        Double TaxValue;
        String ValueType;
        int InTax;

        /**
         * A missing field ends parsing there and leaves it and every later field at its default,
         * such as a null TaxValue.
         */
        public Tax(JSONObject json) {
            try {
                ID = json.getString("ID");
                TaxName = json.getString("TaxName");
                TaxType = json.getString("TaxType");
                TaxValue = json.getDouble("TaxValue");
                ValueType = json.getString("ValueType");
                InTax = json.getInt("InTax");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
