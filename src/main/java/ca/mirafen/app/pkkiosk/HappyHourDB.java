/*
 * A CommonDB bound to the happy-hour file resource whose hooks do nothing: no dependency text, no
 * data, and every build or load returns false.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;

public class HappyHourDB extends CommonDB {
    public HappyHourDB(Context context) {
        super(String.valueOf(R.string.Happy_Hour_File), context);
    }

    @Override
    synchronized public boolean buildData(String data) {
        return false;
    }

    @Override
    public String checkDependency() {
        return "";
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public boolean getFromBox() {
        return false;
    }
}
