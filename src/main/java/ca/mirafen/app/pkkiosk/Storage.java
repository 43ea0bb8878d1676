/*
 * Reads and writes string settings in the private "appSetting" shared preferences. The constructor
 * publishes the instance in the static func field, so a Storage must be built before any
 * Storage.func call. A missing key reads as the given default, or as "" when no default is given.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage {
    public static Storage func;
    private SharedPreferences sharedPreferences;
    Storage(Context context) {
        sharedPreferences = context.getSharedPreferences("appSetting", Context.MODE_PRIVATE);
        Storage.func = this;
    }

    public String readStorage(String variable, String defVal) {
        return sharedPreferences.getString(variable, defVal);
    }

    public String readStorage(String variable) {
        return sharedPreferences.getString(variable, "");
    }

    public void saveStorage(String variable, String val) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(variable, val);
        editor.apply();
        editor.commit();
    }


}
