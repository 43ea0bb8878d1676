/*
 * Shows an order product's modifier groups in a RecyclerView, one row per group. Each row has a
 * title stating the group's selection limits and a nested three-column grid of its items that are
 * not sold out. updateModifierList swaps in the current product's groups and sets each item's
 * isSelected from the product's chosen items. When nothing is chosen yet, it applies the product's
 * defaults and recalculates totals. The listener set here is passed to every nested
 * ModifierItemAdapter, so item clicks reach the caller.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.mirafen.app.pkkiosk.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

public class ModifierAdapter extends RecyclerView.Adapter<ModifierAdapter.ViewHolder> {
    private static final String TAG = "ModifierAdapter";
    List<ModifierDB.Modifier> modifierList;
    LayoutInflater modifierInflater;
    private ModifierItemAdapter.OnItemClickListener mListener;
    Context context;
    private OrderDB.Product parentProduct;

    public void setOnItemClickListener(ModifierItemAdapter.OnItemClickListener listener) {
        mListener = listener;
    }

    public ModifierAdapter(Context c, List<ModifierDB.Modifier> List) {
        this.context = c;
        this.modifierList = List;
        this.modifierInflater = LayoutInflater.from(context);
    }

    /**
     * Non-combo items count as selected when their IDn is among the product's chosen modifier
     * items. Combo items count as selected when OrderDB holds a combo for this product's uniqueID
     * and that slot. The else branch applies defaults and recalculates both the product and the
     * whole order.
     */
    public void updateModifierList(OrderDB.Product curProduct) {
        this.parentProduct = curProduct;
        this.modifierList = curProduct.modifiers;
        ArrayList<ModifierDB.Item> comboModifierItem = curProduct.modifierItems;
        if (comboModifierItem != null && !comboModifierItem.isEmpty()) {
            OrderDB orderDb = LocalDB.getOrderDB();
            for (ModifierDB.Modifier p : modifierList) {
                for (int index = 0; index < p.itemList.size(); index++) {
                    ModifierDB.Item item = p.itemList.get(index);
                    boolean isSelected = false;
                    if (!item.isCombo) {
                        for (int i = 0; i < comboModifierItem.size(); i++) {
                            if (item.IDn == comboModifierItem.get(i).IDn) {
                                isSelected = true;
                                break;
                            }
                        }
                    } else {
                        isSelected = (orderDb.findComboForSlot(curProduct.uniqueID, item.IDn) != null);
                    }
                    p.itemList.get(index).isSelected = isSelected;
                }
            }
        } else {
            curProduct.setDefaultProductModifier();
            curProduct.refreshModifierAmount();
            curProduct.calculateTotal();
            OrderDB.calculateTotal();
        }
        // Runs on both paths so the modifier amount matches the isSelected flags just set.
        curProduct.refreshModifierAmount();
        // A full refresh is needed because the list of groups itself may have been replaced.
        this.notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        List<ModifierDB.Item> itemList;
        View view;
        RecyclerView itemListRecyclerView;

        public ViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.modifierGroupTitleTextView);
            itemListRecyclerView = itemView.findViewById(R.id.modifierItemRecyclerView);
            view = itemView;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = modifierInflater.inflate(R.layout.modifier_group, parent, false);
        ViewHolder modifierViewHolder = new ViewHolder(view);

        return modifierViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (modifierList == null)
            return;

        final ModifierDB.Modifier modifier = modifierList.get(position);
        OrderDB orderDB = LocalDB.getOrderDB();
        String Title;
        if (orderDB.language.equals("zh"))
            Title = modifier.Name2 + ": ";
        else
            Title = modifier.Name1 + ": ";

        Context c = LocaleHelper.wrap(context, orderDB.getLanguage()); // for multi language

        // E.g. Min 1 and Max 3 add "(Least:1 - Most:3)" in the chosen language. A zero limit
        // leaves its part out, and two zeros add nothing.
        if (modifier.MinSelectedItems > 0) {
            if (modifier.MaxSelectedItems > 0){
                Title += "(" + c.getString(R.string.Least) + ":" + Integer.toString(modifier.MinSelectedItems) +
                        " - " + c.getString(R.string.Most) + ":" + Integer.toString(modifier.MaxSelectedItems) + ")";
            } else{
                Title += "(" + c.getString(R.string.Least) + ":" + Integer.toString(modifier.MinSelectedItems) + ")";
            }
        } else if (modifier.MaxSelectedItems > 0){
            Title += "(" +c.getString(R.string.Most) + ":" + Integer.toString(modifier.MaxSelectedItems) + ")";
        }
        holder.name.setText(Title);

        /* RecyclerView */
        List<ModifierDB.Item> items = new ArrayList<ModifierDB.Item>();
        // Only items with Soldout 0 are shown. They are copied into a new list, so
        // modifier.itemList keeps every item.
        for (int i = 0; i < modifier.itemList.size(); i++) {
            if (modifier.itemList.get(i).Soldout == 0)
                items.add(modifier.itemList.get(i));
        }

        // Each bind creates a new nested adapter and layout manager, so a recycled row never keeps
        // the previous group's items.
        ModifierItemAdapter modifierItemAdapter = new ModifierItemAdapter(context, items, parentProduct);
        GridLayoutManager modifierItemLayout = new GridLayoutManager(context, 3, RecyclerView.VERTICAL, false);
        holder.itemListRecyclerView.setLayoutManager(modifierItemLayout);
        holder.itemListRecyclerView.setNestedScrollingEnabled(false);
        modifierItemAdapter.setOnItemClickListener(mListener);

        holder.itemListRecyclerView.setAdapter(modifierItemAdapter);


    }

    @Override
    public int getItemCount() {
        // With no list set, zero rows are shown, matching the early return in onBindViewHolder.
        if (modifierList == null)
            return 0;

        return modifierList.size();
    }
}
