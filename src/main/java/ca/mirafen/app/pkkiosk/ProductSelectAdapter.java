/*
 * Shows a coupon's products as full-width buttons in a RecyclerView and reports the tapped
 * product's ID to a listener. Each row reads the ID from the JSON object at its position and looks
 * it up in MenuDB. It shows Name2 when OrderDB.language is OrderDB.CHINESE and Name1 otherwise, or
 * the bare ID when the menu has no such product.
 */
package ca.mirafen.app.pkkiosk;

import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

/**
 * The coupon's products ({"ID": ...}) for ProductSelectDialog, each named as the menu names it.
 */
public class ProductSelectAdapter extends RecyclerView.Adapter<ProductSelectAdapter.ViewHolder> {

    /**
     * The ID arrives as a string even though it is read from the JSON as an int.
     */
    public interface OnProductSelectedListener {
        void onProductSelected(String productId);
    }

    private final JSONArray productList;
    private final OnProductSelectedListener listener;

    public ProductSelectAdapter(JSONArray productList, OnProductSelectedListener listener) {
        this.productList = productList;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        Button button;

        ViewHolder(Button button) {
            super(button);
            this.button = button;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Button button = new Button(parent.getContext());
        // The button is the whole row, full width and 200 px tall; setAllCaps(false) keeps product
        // names in their own case.
        button.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        button.setAllCaps(false);
        return new ViewHolder(button);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // optJSONObject yields null for an entry that is not an object, which throws here; optInt
        // gives 0 for a missing or non-numeric ID, so such a row shows 0 unless a product 0
        // exists.
        int productId = productList.optJSONObject(position).optInt("ID");
        MenuDB.Product product = MenuDB.getProductByID(productId);
        String name = String.valueOf(productId);
        if (product != null) {
            name = OrderDB.CHINESE.equals(OrderDB.language) ? product.Name2 : product.Name1;
        }
        holder.button.setText(name);
        // The lambda captures this row's ID; a recycled holder gets a fresh listener on every
        // bind, so a tap always reports the row's current product.
        holder.button.setOnClickListener(v -> listener.onProductSelected(String.valueOf(productId)));
    }

    @Override
    public int getItemCount() {
        return productList.length();
    }
}
