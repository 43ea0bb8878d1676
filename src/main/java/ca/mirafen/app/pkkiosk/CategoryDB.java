package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Base64;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDB extends CommonDB {
    private static final String TAG = "CategoryDB";

    static String lastError;

    /**
     * This is an inner class, so each Category needs an enclosing CategoryDB for getImage. The
     * image is fetched synchronously while the Category is constructed: one API call per category
     * with an image.
     */
    class Category {
        int IDn;
        int DepartmentIDn;
        String Name1;
        String Name2;
        Bitmap image;
        boolean hasImage;

        Category(JSONObject category) {
            try {
                IDn = category.getInt("IDn");
                DepartmentIDn = category.getInt("DepartmentIDn");
                Name1 = category.getString("Name1");
                Name2 = category.getString("Name2");
                hasImage = false;
                // only fetch the image if the category has one
                String imageData = category.getString("imagefile");
                // An imagefile value of 5 characters or fewer counts as no image.
                if (imageData.length() > 5) {
                    // get image from API
                    String data = getImage(IDn);
                    // skip if data is empty
                    if (data.length() > 0) {
                        // strip a data URI prefix such as "data:image/jpeg;base64," (everything before the comma)
                        String[] parts = data.split(",");
                        if (parts.length > 1) {
                            data = parts[1];
                            // remove any whitespaces
                            data = data.trim();
                        }
                        // The MIME decoder skips line breaks inside the text; trim only removes
                        // leading and trailing whitespace.
                        byte[] decodedString = Base64.getMimeDecoder().decode(data);
                        // Convert the byte array to a bitmap
                        image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        hasImage = true;
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * This map is static and shared by all instances. buildData adds or overwrites entries by IDn
     * and never removes any, so categories dropped from a later sync remain.
     */
    static HashMap<Integer, Category> list = new HashMap<Integer, Category>();

    public CategoryDB(Context context) {
        // String.valueOf gives the numeric resource ID as text. The CommonDB constructor does not
        // use tbName.
        super(String.valueOf(R.string.Category_File), context);
    }

    @Override
    public String checkDependency() {
        return "";
    }

    @Override
    public synchronized boolean buildData(String data) {
        lastError = "";
        Log.d(TAG, "buildData got data ==========>>>" + data);
        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");
            if (status == 0) {
                // The stamp is stored before the length check, so even a response with no
                // categories advances sync.
                sync = rt.getString("stamp");

                // if the length of data is < 10, return false
                String strData = rt.getString("data");
                    
                // getString returns the array's JSON text. Anything under 10 characters, such as
                // "[]", is treated as no categories.
                if(strData.length() < 10) {
                    return false;
                }

                // read data/data into JSON array
                JSONArray theData = rt.getJSONArray("data");
                for (int i = 0; i < theData.length(); i++) {
                    JSONObject one = theData.getJSONObject(i);
                    int IDn = one.getInt("IDn");
                    Category category = new Category(one);
                    list.put(IDn, category);
                }
                return true;
            }
            // For a non-zero status, the server message is kept in lastError and the method
            // returns false.
            lastError = rt.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
    @Override
    public boolean hasData() {
        return list != null && list.size() > 0;
    }

    public Category getCategory(int IDn){
        if (hasData()) {
            return list.get(IDn);
        }
        return null;
    }

    @Override
    public boolean getFromBox() {
        String data = API.getCategories(sync);
        if (data.isEmpty()) {
            return hasData();
        } else {
            if (buildData(data)) {
                saveData(data);
            }
        }
        return true;
    }

    /**
     * Returns "" for a non-zero status, for data of 14 characters or fewer, or for a response that
     * is not JSON (including an empty one).
     */
    public String getImage(int categoryIDn) {
        // Call the API endpoint to get the image data
        String data = API.getCategoryImage(categoryIDn);

        try {
            // Parse the JSON response
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");
            if (status == 0) {

                // Get the image data from the "data" field
                String strData = rt.getString("data");

                // Check if the data is not empty
                if (strData.length() > 14) {
                    return strData;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Return an empty string if the image data is not available
        return "";
    }


}
