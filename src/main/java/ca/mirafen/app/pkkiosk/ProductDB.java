/*
 * Keeps one process-wide map of products keyed by IDn, filled from a JSON server reply. getFromBox
 * asks API.getProduct for changes since the stored sync stamp. buildData parses the reply into
 * Product objects and merges them into the static map. saveData from CommonDB stores the raw reply
 * only when parsing succeeded. getProduct and hasData read the same static map, so every ProductDB
 * instance sees the same products.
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

public class ProductDB extends CommonDB
{
    /**
     * Set to "" at the start of each buildData call and to the server's message when status is
     * nonzero; a JSON error leaves it "".
     */
    static String lastError;
    private static final String TAG = "ProductDB";
    /**
     * Static, so shared by all instances; buildData only adds or replaces entries by IDn and never
     * clears the map, so an update merges into earlier data.
     */
    static HashMap<Integer, Product> list = new HashMap<>();
    public ProductDB(Context context) {
        // The name given to CommonDB is the decimal text of the int resource id, since
        // String.valueOf is applied to the constant itself.
        super(String.valueOf(R.string.Product_File),context);
    }

    @Override
    public String checkDependency() {
        return "";
    }
    public synchronized boolean buildData(String data)
    {
        lastError = "";
        Log.d(TAG,"buildData got data ==========>>>" + data);
        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");
            if(status == 0) {
                // The stamp is stored before the length check below, so a reply with almost no
                // data still moves sync forward for the next getFromBox request.
                sync = rt.getString("stamp");            // update stamp
                String strData = rt.getString("data");
                // Data text shorter than 10 characters is treated as no products; an empty array
                // "[]" is 2 characters and ends here with false.
                if(strData.length()<10)
                    return false;

                JSONArray theData = rt.getJSONArray("data");
                for(int i = 0; i < theData.length(); i++) {
                    JSONObject one = theData.getJSONObject(i);
                    int IDn = one.getInt("IDn");
                    // The key is read separately from the Product; Product swallows its own parse
                    // errors, so a product with a bad field is still stored, with default values
                    // from that field on.
                    Product product = new Product(one);
                    list.put(IDn,product);
                }
                return true;
            }
            else
                lastError  = rt.getString("message");
        }
        catch(JSONException e) { e.printStackTrace();}

        return false;
    }

    public Product getProduct(int IDn) {
        // Returns null both when the map is empty and when the IDn is unknown.
        if(!hasData()) return null;
        return list.get(IDn);
    }

    @Override
    public boolean hasData() {
        return (list != null && list.size() > 0);
    }

    @Override
    public boolean getFromBox() {
        String data = API.getProduct(sync);
        // An empty reply is not an error; the result then only reports whether products are
        // already loaded.
        if(data.isEmpty()) return hasData();
        // Returns true for any non-empty reply, even one buildData rejected; only the save depends
        // on a successful parse.
        if(buildData(data)) saveData(data);
        return true;
    }

    class Product {
        int IDn;
        String PLU;
        int TaxTypeIDn;
        String Name1;
        String Name2;
        String ShortName;
        String Description1;
        String Description2;
        Double APrice;
        Double BPrice;
        Double CPrice;
        Double DPrice;
        Double EPrice;
        Double FPrice;
        Double GPrice;
        Double HPrice;
        Double IPrice;
        Double JPrice;
        int PrinterIDn;
        int MinQty;
        int CategoryIDn;
        int DepartmentIDn;
        List<Integer> Modifiers;
        boolean NonRevenue;
        int seq;
        boolean IsOpenPrice;
        boolean hasImage;

        /**
         * Fields are read in the order below; the first missing or mistyped key throws, the
         * exception is caught, and every later field keeps its default (0, null or false).
         */
        Product(JSONObject json)
        {//CategoryIDn":1,"DepartmentIDn":3,"Modifiers":["1","2"],"MinQty":"3"
            try {
                IDn = json.getInt("IDn");
                TaxTypeIDn = json.getInt("TaxTypeIDn");
                PrinterIDn = json.getInt("PrinterIDn");
                DepartmentIDn = json.getInt("DepartmentIDn");
                CategoryIDn = json.getInt("CategoryIDn");
                APrice = json.getDouble("APrice");
                BPrice = json.getDouble("BPrice");
                CPrice = json.getDouble("CPrice");
                DPrice = json.getDouble("DPrice");
                EPrice = json.getDouble("EPrice");
                FPrice = json.getDouble("FPrice");
                GPrice = json.getDouble("GPrice");
                HPrice = json.getDouble("HPrice");
                IPrice = json.getDouble("IPrice");
                JPrice = json.getDouble("JPrice");
                // MinQty may arrive as a string such as "3"; getDouble turns it into 3.0, and the
                // cast drops any fraction, so 2.9 becomes 2.
                MinQty = (int) json.getDouble("MinQty");
                PLU = json.getString("PLU");
                Name1 = json.getString("Name1");
                Name2 = json.getString("Name2");
                ShortName = json.getString("ShortName");
                Description1 = json.getString("Description1");
                Description2 = json.getString("Description2");
                // Modifiers holds a JSON array encoded as a string, e.g. "[\"1\",\"2\"]"; it is
                // parsed a second time and each element converted to int, giving [1, 2].
                String m = json.getString("Modifiers");
                JSONArray mArr = new JSONArray(m);
                Modifiers = new ArrayList<>();
                for (int i = 0; i < mArr.length(); i++) {
                    Modifiers.add(mArr.getInt(i));
                }
                NonRevenue = json.getInt("NonRevenue") == 1;
                IsOpenPrice = json.getInt("IsOpenPrice") == 1;
                hasImage = false;
                String imageData = json.getString("imagefile");
                // Any imagefile text longer than 5 characters counts as an image; its content is
                // not read.
                if(imageData.length()>5)
                    hasImage = true;

            }
            catch (JSONException e){ e.printStackTrace();}
        }

        public boolean hasModifier(Product product) {
            return false;
        }
    }
}
