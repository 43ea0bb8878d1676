/*
 * Shows each root product of the current order as a cart row and lets the customer change its
 * quantity, delete it or edit its modifiers. The adapter keeps no list of its own: getItemCount,
 * getQuantity, setQuantity and every bind read OrderDB.getRootProducts() afresh, so the shared
 * order is the only source and the owner must notify the adapter after changing it. A quantity
 * edit writes straight to the product and refreshes the row's subtotal. It then reports to the
 * OnItemClickListener: onDeleteClick when the count reaches zero, onQuantityClick otherwise.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.icu.text.DecimalFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.mirafen.app.pkkiosk.component.QuantityLayout;

import java.util.List;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {

    private static final String TAG = "CartAdapter";

    private Context context;
    private LayoutInflater cartInflater;
    /**
     * Static, so one formatter with pattern "#0.00" serves every row and instance; it always gives
     * two decimals and at least one integer digit, e.g. 3 becomes "3.00" and 0.5 becomes "0.50".
     */
    private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#0.00");

    /**
     * The listener may be set or replaced at any time; row callbacks read the field when they
     * fire, and a null listener just drops the events.
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private OnItemClickListener itemClickListener;

    public CartAdapter(Context context) {
        this.context = context;
        cartInflater = LayoutInflater.from(context);
    }

    /**
     * Each callback takes a position in the root product list; onDeleteClick is also raised when a
     * quantity stepper reaches zero, not only from the delete button.
     */
    public interface OnItemClickListener {
        void onDeleteClick(int position);
        void onQuantityClick(int position);
        void onEditClick(int position);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");

        View view = cartInflater.inflate(R.layout.cart_item, parent, false);
        // remember that itemview is part of ViewHolder (viewHolder.itemView)
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    // binds the data to the textView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder");

        holder.initData(position);
    }

    // root products currently in the order
    private List<OrderDB.Product> getRootItems() {
        return OrderDB.getRootProducts();
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Counts the live root product list, so the count changes as soon as the order does, even
        // before the adapter is notified.
        return getRootItems().size();
    }

    private int getQuantity(int position) {
        OrderDB.Product product = getRootItems().get(position);
        return product.getQuantity();
    }

    /**
     * Applies a new quantity and returns the row's display subtotal; a coupon item's subtotal is
     * returned with its quantity left untouched, so a coupon line stays fixed even if this is
     * called directly.
     */
    private double setQuantity(int number, int position) {
        OrderDB.Product product = getRootItems().get(position);
        if (product.ItemCoupon != null) {
            return product.getCartDisplaySubtotal();
        }

        product.setQuantity(number);

        return product.getCartDisplaySubtotal();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView productName;
        private TextView productModifier;
        private TextView productPrice;
        private ImageView productImage;
        private ImageView editButton;
        private ImageView deleteButton;
        private QuantityLayout quantityLayout;

        // constructor to create views for each row
        public ViewHolder(View itemView) {
            super(itemView);

            productName = itemView.findViewById(R.id.cartItemNameTextView);
            productModifier = itemView.findViewById(R.id.cartItemModifierTextView);
            productPrice = itemView.findViewById(R.id.cartItemPriceTextView);
            productImage = itemView.findViewById(R.id.cartItemImageView);
            editButton = itemView.findViewById(R.id.cartItemEditButton);
            deleteButton = itemView.findViewById(R.id.cartItemDeleteImageView);
            quantityLayout = itemView.findViewById(R.id.cartItemQuantityLayout);

        }

        /**
         * Sets every view state on each bind, because a recycled holder may still carry a previous
         * product's name, image, visibility and listeners.
         */
        public void initData(int position) {
            OrderDB.Product product = getRootItems().get(position);
            View ic_minus_custom = quantityLayout.findViewById(R.id.ic_minus);
            View ic_plus_custom = quantityLayout.findViewById(R.id.ic_plus);

            ic_minus_custom.setBackgroundResource(R.drawable.dec_2);
            ic_plus_custom.setBackgroundResource(R.drawable.add_2);

            // if ItemCoupon, hide the quantity buttons; a row reused for another product shows them
            if (product.ItemCoupon != null) {
                ic_minus_custom.setVisibility(View.INVISIBLE);
                ic_plus_custom.setVisibility(View.INVISIBLE);
            } else {
                ic_minus_custom.setVisibility(View.VISIBLE);
                ic_plus_custom.setVisibility(View.VISIBLE);
            }

            LocalDB.getOrderDB();
            // Chinese ("zh") shows Name2; any other language shows Name1.
            if ( OrderDB.language.equals("zh")) {
                productName.setText(product.product.Name2);
            } else {
                productName.setText(product.product.Name1);
            }
            if (product.product.hasImage) {
                productImage.setImageBitmap(product.product.image);
            } else {
                productImage.setImageResource(R.drawable.item_default_icon);
            }
            productModifier.setText(product.getModifierStr());
            setTotal(product.getCartDisplaySubtotal());

            // The stepper gets the bound position, and its callback re-reads the product at the
            // position it receives, so it depends on the list not having shifted since this bind.
            quantityLayout
                    .setNumber(getQuantity(position))
                    .setPosition(position)
                    .setOnChangeValueListener(new QuantityLayout.OnChangeValueListener() {
                        @Override
                        public void onChangeValue(int value, int position) {
                            OrderDB orderDB = LocalDB.getOrderDB();
                            OrderDB.Product product = getRootItems().get(position);

                            // if ItemCoupon, lock quantity
                            if (product.ItemCoupon != null) {
                                return;
                            }

                            // Verify the inventory level for Inventory Control == 1, Soldout Control == Enabled, when the quantity grows
                            if (value > product.getQuantity() && SettingDB.InventoryControl.equals("1") && SettingDB.SoldoutControl.equals("Enable")) {
                                // Only growth is checked; lowering the count, or either setting
                                // being off, skips the stock lookup. Example: count 2, plus tapped
                                // gives value 3; if the check fails the stepper shows 2 again and
                                // the product keeps 2, since setQuantity is never reached.
                                if (!InventoryDB.checkInventory(product.product, orderDB)) {
                                    // not enough stock: roll the displayed number back
                                    quantityLayout.setNumber(value - 1);
                                    return;
                                }
                            }

                            // The product is updated before the listener fires, so the listener
                            // sees the new quantity; at value 0 the product is first set to 0 and
                            // then onDeleteClick is raised.
                            double subTotal = setQuantity(value, position);
                            setTotal(subTotal);
                            if (itemClickListener != null) {
                                if (value == 0) {
                                    itemClickListener.onDeleteClick(position);
                                } else {
                                    itemClickListener.onQuantityClick(position);
                                }
                            }

                        }
                    });
            // Delete and edit read getAdapterPosition when clicked rather than the bound position,
            // so they follow the row if it has moved.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onDeleteClick(getAdapterPosition());
                    }
                }
            });

            // INVISIBLE keeps the edit button's space in the row layout.
            if (!product.product.hasModifier()) {
                editButton.setVisibility(View.INVISIBLE);
            } else {
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onEditClick(getAdapterPosition());
                        }
                    }
                });
            }
        }

        /**
         * Prefixes a dollar sign to the shared two-decimal format, e.g. 12.5 becomes "$12.50".
         */
        private void setTotal(double total) {
            productPrice.setText("$" + DECIMAL_FORMAT.format(total));
        }
    }
}
