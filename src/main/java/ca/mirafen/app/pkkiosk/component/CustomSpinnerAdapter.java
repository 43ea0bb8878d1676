/*
 * Extends ArrayAdapter so the closed spinner row and each drop-down row both get one fixed pixel
 * text size, applied after the superclass has inflated or recycled the row.
 */
package ca.mirafen.app.pkkiosk.component;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A spinner adapter of strings whose rows show the given text size (in px).
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    private final float fontSize;

    public CustomSpinnerAdapter(Context context, int resource, List<String> items, float fontSize) {
        super(context, resource, items);
        // Kept in px, as setTextSize below uses COMPLEX_UNIT_PX; a dp or sp value passed in would
        // not be scaled.
        this.fontSize = fontSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return sized(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return sized(super.getDropDownView(position, convertView, parent));
    }

    /**
     * The cast requires the row layout's root to be a TextView; ArrayAdapter built without a text
     * view ID requires the same of resource.
     */
    private View sized(View view) {
        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        return view;
    }
}
