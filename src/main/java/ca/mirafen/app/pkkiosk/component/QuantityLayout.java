/*
 * A compound view with plus and minus icons around a text field that shows an integer quantity. A
 * click changes the quantity by step, and minus never goes below min. Each click then updates the
 * text and reports the new value and this view's position to the listener. The setters return the
 * view so they can be chained, and none of them notify the listener.
 */
package ca.mirafen.app.pkkiosk.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.mirafen.app.pkkiosk.R;

public class QuantityLayout extends LinearLayout implements View.OnClickListener {

    private ImageView icPlus, icMinus;
    private TextView textView;
    /**
     * The quantity starts at 1, but the text view is written only by a click or setNumber, so
     * until then it shows whatever the inflated layout holds.
     */
    private int quantity = 1;
    private int min = 0;
    private int step = 1;
    private int position = 0;

    public QuantityLayout(Context context) {
        super(context);
        init(context);
    }

    public QuantityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.quantity_layout, this);
        icPlus = view.findViewById(R.id.ic_plus);
        icMinus = view.findViewById(R.id.ic_minus);
        textView = view.findViewById(R.id.et_input);

        icPlus.setOnClickListener(this);
        icMinus.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ic_plus) {
            // Plus has no upper bound.
            quantity += step;
            textView.setText(String.valueOf(quantity));
            onNumberChange();
        } else if (id == R.id.ic_minus) {
            // Decrement is allowed only while the current value exceeds min, and then the full
            // step is subtracted, stopping at min.
            if (quantity > min) {
                // For example, with quantity 3, step 2 and min 0, two taps give 1 and then 0,
                // because 1 - 2 is clamped to min.
                quantity = Math.max(quantity - step, min);
                textView.setText(String.valueOf(quantity));
                onNumberChange();
            }
        }
    }

    private void onNumberChange() {
        if (onChangeValueListener != null){
            onChangeValueListener.onChangeValue(quantity, position);
        }
    }

    public interface OnChangeValueListener {
        void onChangeValue(int value, int position);
    }

    private OnChangeValueListener onChangeValueListener;

    /**
     * Values below min are raised to min, so setNumber(-2) with min 0 shows 0. This does not call
     * the listener.
     */
    public QuantityLayout setNumber(int currentNumber) {
        quantity = currentNumber < min ? min : currentNumber;
        textView.setText(String.valueOf(quantity));
        return this;
    }

    public int getNumber() {
        return quantity;
    }

    public QuantityLayout setPosition(int position) {
        this.position = position;
        return this;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Changing min does not re-clamp the current quantity; the new min applies at the next minus
     * click or setNumber.
     */
    public QuantityLayout setMin(int min) {
        this.min = min;
        return this;
    }

    public QuantityLayout setOnChangeValueListener(OnChangeValueListener onChangeValueListener) {
        this.onChangeValueListener = onChangeValueListener;
        return this;
    }

    public int getStep() {
        return step;
    }

    public QuantityLayout setStep(int step) {
        this.step = step;
        return this;
    }
}
