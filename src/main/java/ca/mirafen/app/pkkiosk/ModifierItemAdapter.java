/*
 * Shows the items of one modifier group in a RecyclerView and picks a priced or unpriced row
 * layout from each item's display price. For a combo item opened under a parent product, the
 * display price adds the modifier total of that slot's combo line. The adapter never changes
 * isSelected itself: a tap on an unselected row's body, or on a selected row's delete icon, is
 * passed to the listener, and then every row is rebound so the new selection state and prices
 * show.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.icu.text.DecimalFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ModifierItemAdapter extends RecyclerView.Adapter<ModifierItemAdapter.ViewHolder> {
    private static final String TAG = "ModifierItemAdapter";
    /**
     * Held as given, so changes the listener makes to these items appear at the next bind.
     */
    private List<ModifierDB.Item> itemList;
    private Context context;
    private OnItemClickListener mListener;
    /**
     * Always two decimals: 0.5 prints as 0.50 and 12 prints as 12.00.
     */
    private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat( "#0.00" );

    private static final int TYPE_NO_PRICE = 1;  // 无价格布局
    private static final int TYPE_WITH_PRICE = 2;  // 有价格布局

    /**
     * Null when the two-argument constructor is used, and then combo extras are never added to
     * prices.
     */
    private OrderDB.Product parentProduct;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public ModifierItemAdapter(Context context, List<ModifierDB.Item> list) {
        this(context, list, null);
    }

    public ModifierItemAdapter(Context context, List<ModifierDB.Item> list, OrderDB.Product parentProduct) {
        this.context = context;
        this.itemList = list;
        this.parentProduct = parentProduct;
    }

    /**
     * Example: a combo item priced 2.00 whose combo line has 1.50 of modifiers shows 3.50.
     * refreshModifierAmount runs first so the total is current, and a null Price counts as 0.
     */
    private double getDisplayPrice(ModifierDB.Item item) {
        if (item.isCombo && parentProduct != null) {
            double total = item.Price != null ? item.Price : 0.0;
            OrderDB.Product comboLine = LocalDB.getOrderDB()
                    .findComboForSlot(parentProduct.uniqueID, item.IDn);
            if (comboLine != null) {
                comboLine.refreshModifierAmount();
                total += comboLine.modifierAmount;
            }
            return total;
        }
        return item.Price != null ? item.Price : 0.0;
    }

    @Override
    public int getItemViewType(int position) {
        // Because the type depends on the combo line's modifiers, a slot whose base price is 0
        // moves to the priced layout once paid modifiers are added, and this happens at the next
        // notifyDataSetChanged.
        double price = getDisplayPrice(itemList.get(position));
        if (price != 0) {
            return TYPE_WITH_PRICE;  // 如果价格不为0，使用带价格布局
        }
        return TYPE_NO_PRICE;  // 如果价格为0，使用无价格布局
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_WITH_PRICE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.modifier_item_price, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.modifier_item_no_price, parent, false);
        }
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ModifierDB.Item item = itemList.get(position);

        // Chinese uses Name2 and any other language uses Name1.
        if (LocalDB.getOrderDB().language.equals("zh")) {
            holder.name.setText(item.Name2);
        } else {
            holder.name.setText(item.Name1);
        }

        // 对于TYPE_WITH_PRICE类型，显示价格
        double displayPrice = getDisplayPrice(item);
        // The unpriced layout may have no price view, and then findViewById has returned null,
        // hence the checks.
        if (displayPrice != 0 && holder.price != null) {
            holder.price.setText("$" + DECIMAL_FORMAT.format(displayPrice));
            holder.price.setTextColor(context.getColor(R.color.black));
        } else if (holder.price != null) {
            // Cleared so a recycled view does not keep a price from an earlier row.
            holder.price.setText("");
        }

        // 设置选中状态
        if (item.isSelected) {
            // Only a selected row shows the delete icon, which is the only way to deselect it.
            holder.itemLayout.setBackground(context.getDrawable(R.drawable.selected_modifier_item));
            holder.name.setTextColor(context.getColor(R.color.font_color));
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.itemLayout.setBackground(context.getDrawable(R.drawable.unselected_modifier_item));
            holder.name.setTextColor(context.getColor(R.color.black));
            holder.deleteIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return itemList != null ? itemList.size() : 0;
    }

    public interface OnItemClickListener {
        void onItemClick(ModifierDB.Item item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, price;
        ImageView deleteIcon;
        View itemLayout;

        /**
         * The listener is captured here, so setOnItemClickListener must be called before rows are
         * created; later calls do not reach existing holders.
         */
        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);

            name = itemView.findViewById(R.id.modifierItemNameTextView);
            price = itemView.findViewById(R.id.modifierItemPriceTextView);
            deleteIcon = itemView.findViewById(R.id.modifierItemDeleteImageView);
            itemLayout = itemView.findViewById(R.id.modifierItemLayout);

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION covers a holder that is being removed or is waiting for layout,
                    // so no stale index is read.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        ModifierDB.Item item = itemList.get(position);

                        // Taps on the body of an already selected row are ignored. Every row is
                        // rebound because the listener may change other items, for example by
                        // deselecting one to keep a group under its maximum.
                        if (!item.isSelected && listener != null) {
                            listener.onItemClick(item);
                            notifyDataSetChanged();
                        }
                    }
                }
            });
            
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        ModifierDB.Item item = itemList.get(position);

                        // The icon is shown only while the item is selected, and this check also
                        // guards against a stale view.
                        if (item.isSelected && listener != null) {
                            listener.onItemClick(item);
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }
}
