/*
 * A CommonDB bound to the delivery-method file resource whose hooks do nothing: no dependency
 * text, no data, and every build or load returns false.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;

public class DeliveryDB extends CommonDB {

    public DeliveryDB(Context context) {
        super(String.valueOf(R.string.Delivery_Method_File), context);
    }

    @Override
    public String checkDependency() {
        return "";
    }

    @Override
    public boolean buildData(String data) {
        return false;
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
