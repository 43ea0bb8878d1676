/*
 * Abstract base for data tables: subclasses parse a response in buildData, report content through
 * hasData and fetch through getFromBox. saveData writes raw text to the static file fn, which
 * every subclass shares.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class CommonDB {
    private static final String TAG = "CommonDB";
    public static File fn;
    protected String sync = "0";
    public CommonDB(String tbName, Context context) {
        hasData();
    };

    public abstract String checkDependency();
    public abstract boolean buildData(String data);

    /**
     * Overwrites fn with the text's bytes in the platform default charset; does nothing while fn
     * is unset, and an IOException is only printed.
     */
    public void saveData(String data) {
        if (fn == null) return;
        try (FileOutputStream out = new FileOutputStream(fn)) {
            byte[] buffer = data.getBytes();
            out.write(buffer);
            Log.d(TAG, "Data written to file");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public abstract boolean hasData() ;

    public abstract boolean getFromBox();
}
