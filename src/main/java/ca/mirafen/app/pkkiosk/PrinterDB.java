/*
 * Holds a fixed list of three printer names added by the constructor. buildData and getFromBox
 * always return false, so nothing is fetched or parsed from the box.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;

import java.util.ArrayList;

public class PrinterDB extends CommonDB {
    private static final String TAG = "PrinterDB";
    /**
     * Static, so each new PrinterDB appends the same three names again to the one shared list.
     */
    static ArrayList<String> list = new ArrayList<String>();
    public PrinterDB(Context context) {
        super(String.valueOf(R.string.Product_File), context);
        list.add("Print1");
        list.add("Test Print2");
        list.add("More Printer3");
    }
    @Override
    public synchronized boolean buildData(String rtData) {
        return false;
    }

    public String[] getPrints() {

        return list.toArray(new String[0]);
    }

    @Override
    public String checkDependency() {
        return "";
    }

    @Override
    public boolean hasData() {
        return list.size() > 0;
    }

    @Override
    public boolean getFromBox() {
        return false;
    }
}
