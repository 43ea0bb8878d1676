/*
 * Holds the store logo and pad image strings fetched from the box, in static fields shared by all
 * instances. getFromBox fetches the reply, and buildData takes both strings from a status 0 reply.
 * The raw reply is saved only when buildData succeeds.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreImageDB extends CommonDB {
    private static final String TAG = "StoreImageDB";
    static String logo = "";
    static String PadImage = "";
    static String lastError = "";
    public String getLogo() {
        return logo;
    }
    public String getPadImage() {
        return PadImage;
    }

    public StoreImageDB(Context context) {
        super(String.valueOf(R.string.StoreImage), context);
    }

    public synchronized boolean buildData(String data) {
        lastError = "";
        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");
            // Any other status returns false and leaves lastError empty. A reply without PadImage
            // also returns false, but logo has already been replaced by then.
            if (status == 0){
                logo = rt.getString("logo");
                PadImage = rt.getString("PadImage");
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String checkDependency() {
        return "";
    }

    @Override
    public boolean hasData() {
        // True when both strings are non-null and at least one of them is non-empty.
        return logo != null && PadImage != null && !(logo.isEmpty() && PadImage.isEmpty());
    }

    @Override
    public boolean getFromBox() {
        String data = API.getStoreImage();
        if (data.isEmpty()) {
            return hasData();
        }
        if (buildData(data)) {
            saveData(data);
        }
        return true;
    }
}
