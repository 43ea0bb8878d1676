/*
 * Provides the static modifier popup logic that screens share through the Host interface, which
 * supplies the views, adapter, order data and callbacks. PopupContext records the product being
 * edited and, once a combo slot is opened, the root product it came from. Screens bind the header
 * and call showPopup. Item taps go to handleModifierItemClick, which toggles a regular modifier or
 * adds and removes combo lines. A combo line that has its own modifiers opens in the same window,
 * and OK or Cancel from there goes back to the root. A scroll hint overlay stays visible while the
 * list has more rows below.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ca.mirafen.app.pkkiosk.component.QuantityLayout;

/**
 * Shared modifier popup logic.
 */
public class ModifierPopupHelper {

    /**
     * Callbacks the helper needs from the screen that owns the popup window and its list.
     */
    public interface Host {
        RecyclerView getModifierRecyclerView();
        ModifierAdapter getModifierAdapter();
        PopupWindow getPopupWindow();
        View getPopupView();
        View getPopupAnchor();
        QuantityLayout getModifierQuantityLayout();
        OrderDB getOrderDB();
        void resetTimer();
        void refreshCartTotals();
        void onModifierListUpdated();
        void showModifierValidationError(String message);
        Context getHostContext();
    }

    /**
     * popupProduct is what the popup shows. rootProduct is set when a combo child is first opened
     * and is kept after returning, so the two are equal again at the root.
     */
    public static class PopupContext {
        public OrderDB.Product popupProduct;
        public OrderDB.Product rootProduct;
    }

    /**
     * Sets names and description in the current language, the product image or a default icon, and
     * a quantity control that writes to this product.
     */
    public static void bindPopupHeader(View popupView, OrderDB.Product product, OrderDB orderDB,
                                       QuantityLayout quantityLayout, Runnable onQuantityChanged) {
        TextView modifierProductTextView = popupView.findViewById(R.id.modifierProductTextView);
        TextView modifierDescriptionTextView = popupView.findViewById(R.id.modifierDescriptionTextView);
        ImageView modifierImageView = popupView.findViewById(R.id.cartItemImageView);

        String productName;
        String description;
        if (OrderDB.language.equals("zh")) {
            productName = product.product.Name2;
            description = product.product.Description2;
        } else {
            productName = product.product.Name1;
            description = product.product.Description1;
        }

        modifierProductTextView.setText(productName);
        modifierDescriptionTextView.setText(description);
        if (product.product.hasImage) {
            modifierImageView.setImageBitmap(product.product.image);
        } else {
            modifierImageView.setImageResource(R.drawable.item_default_icon);
        }

        quantityLayout.setNumber(product.getQuantity())
                .setMin(product.product.MinQty)
                .setOnChangeValueListener((value, position) -> {
                    product.setQuantity(value);
                    if (onQuantityChanged != null) {
                        onQuantityChanged.run();
                    }
                });
    }

    public static void attachScrollHint(View popupView, RecyclerView recyclerView, OrderDB orderDB) {
        if (popupView == null || recyclerView == null || orderDB == null) {
            return;
        }
        // The overlay's id doubles as a tag key, so listeners are attached at most once for each
        // RecyclerView.
        if (Boolean.TRUE.equals(recyclerView.getTag(R.id.modifierScrollHintOverlay))) {
            return;
        }
        recyclerView.setTag(R.id.modifierScrollHintOverlay, Boolean.TRUE);

        View hintOverlay = popupView.findViewById(R.id.modifierScrollHintOverlay);
        if (hintOverlay != null) {
            // Not clickable or focusable, so the overlay does not take taps meant for the list
            // beneath it.
            hintOverlay.setClickable(false);
            hintOverlay.setFocusable(false);
        }

        Runnable updateHint = () -> refreshScrollHint(popupView, recyclerView, orderDB);
        // Refreshes on scroll and on layout, since content can grow or shrink without any
        // scrolling.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                updateHint.run();
            }
        });
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateHint.run();
            }
        });
    }

    public static void refreshScrollHint(View popupView, RecyclerView recyclerView, OrderDB orderDB) {
        if (popupView == null || recyclerView == null) {
            return;
        }
        View hintOverlay = popupView.findViewById(R.id.modifierScrollHintOverlay);
        if (hintOverlay == null) {
            return;
        }

        // Direction 1 means downward: the hint shows while more rows are below and hides once the
        // bottom is reached.
        boolean canScrollDown = recyclerView.canScrollVertically(1);
        hintOverlay.setVisibility(canScrollDown ? View.VISIBLE : View.GONE);

        TextView hintText = popupView.findViewById(R.id.modifierScrollHintText);
        if (hintText != null && orderDB != null) {
            hintText.setText(orderDB.getLocalizedString(R.string.Scroll_down_for_more));
        }
    }

    /**
     * The list is loaded and scrolled to the top before the window shows. The hint refresh is
     * posted so it runs after layout, when canScrollVertically reflects the new rows.
     */
    public static void showPopup(Host host, PopupContext ctx) {
        host.getModifierAdapter().updateModifierList(ctx.popupProduct);
        RecyclerView recyclerView = host.getModifierRecyclerView();
        recyclerView.scrollToPosition(0);
        host.getPopupWindow().showAtLocation(
                host.getPopupAnchor(), Gravity.CENTER, 0, 0);
        View popupView = host.getPopupView();
        OrderDB orderDB = host.getOrderDB();
        recyclerView.post(() -> refreshScrollHint(popupView, recyclerView, orderDB));
    }

    public static void handleModifierItemClick(ModifierDB.Item item, PopupContext ctx, Host host) {
        host.resetTimer();

        OrderDB orderDB = host.getOrderDB();
        OrderDB.Product popupProduct = ctx.popupProduct;

        // The combo path is taken only at the root product; inside a combo child, combo-flagged
        // items toggle like regular modifiers.
        if (item.isCombo && popupProduct.isRootItem()) {
            handleComboItemClick(item, ctx, host, orderDB);
            return;
        }

        toggleRegularModifierItem(item, popupProduct);
        host.refreshCartTotals();
        host.getModifierAdapter().updateModifierList(popupProduct);
        notifyModifierListUpdated(host);
    }

    private static void handleComboItemClick(ModifierDB.Item item, PopupContext ctx, Host host, OrderDB orderDB) {
        OrderDB.Product parent = ctx.popupProduct;
        OrderDB.Product existing = orderDB.findComboForSlot(parent.uniqueID, item.IDn);

        // A slot is added only when it has neither a combo line nor a selection. Any other state,
        // including a mismatch between them, goes to deselection.
        if (existing == null && !item.isSelected) {
            ProductDB.Product prod = LocalDB.getProductDB().getProduct(item.ProductIDn);
            if (prod == null) {
                MainActivity.showToast("Combo product not found");
                return;
            }

            // The slot is marked and recorded on the parent before addComboProduct runs. On
            // failure the last entry of modifierItems is removed as the one just added.
            item.isSelected = true;
            parent.addModifierItem(item);

            OrderDB.Product comboLine = orderDB.addComboProduct(parent, item);
            if (comboLine == null) {
                parent.removeModifierItem(parent.modifierItems.size() - 1);
                item.isSelected = false;
                MainActivity.showToast("Can't add combo item");
                return;
            }
            // Runs after the item is marked selected so it is included in the count, and after the
            // combo line exists, so a failed add leaves the earlier selections in place.
            enforceComboGroupMax(parent, item);

            host.getModifierAdapter().updateModifierList(parent);
            host.refreshCartTotals();
            notifyModifierListUpdated(host);

            // A combo product with its own modifiers opens in the same window after the totals are
            // refreshed.
            if (comboLine.product.hasModifier()) {
                openComboModifierPopup(comboLine, ctx, host);
            }
            return;
        }

        deselectComboSlot(parent, item, orderDB);
        host.getModifierAdapter().updateModifierList(parent);
        host.refreshCartTotals();
        notifyModifierListUpdated(host);
    }

    public static void openComboModifierPopup(OrderDB.Product comboLine, PopupContext ctx, Host host) {
        // When nesting deeper, the first root is kept, so OK or Cancel always returns to the top
        // product.
        ctx.rootProduct = ctx.rootProduct != null ? ctx.rootProduct : ctx.popupProduct;
        ctx.popupProduct = comboLine;
        bindPopupHeader(host.getPopupView(), comboLine, host.getOrderDB(),
                host.getModifierQuantityLayout(), host::refreshCartTotals);
        showPopup(host, ctx);
    }

    /**
     * Rebinds the header and list but does not call showPopup, so the window stays open and the
     * scroll position is not reset.
     */
    public static void returnToRootModifierPopup(PopupContext ctx, Host host) {
        if (ctx.rootProduct == null) {
            return;
        }
        ctx.popupProduct = ctx.rootProduct;
        bindPopupHeader(host.getPopupView(), ctx.rootProduct, host.getOrderDB(),
                host.getModifierQuantityLayout(), host::refreshCartTotals);
        host.getModifierAdapter().updateModifierList(ctx.rootProduct);
        notifyModifierListUpdated(host);
    }

    /**
     * The hint is refreshed after the host updates, since the list length may have changed.
     */
    public static void notifyModifierListUpdated(Host host) {
        host.onModifierListUpdated();
        refreshScrollHint(host.getPopupView(), host.getModifierRecyclerView(), host.getOrderDB());
    }

    /**
     * Matches by IDn and removes only the first match. Example: if modifierItems holds IDn 5,
     * tapping item 5 removes it; otherwise the item is appended. Group min and max are not
     * enforced here; checkProductModifier reports them when OK is pressed.
     */
    private static void toggleRegularModifierItem(ModifierDB.Item item, OrderDB.Product popupProduct) {
        int findItem = -1;
        for (int i = 0; i < popupProduct.modifierItems.size(); i++) {
            if (popupProduct.modifierItems.get(i).IDn == item.IDn) {
                findItem = i;
                popupProduct.removeModifierItem(i);
                item.isSelected = false;
                break;
            }
        }

        if (findItem < 0) {
            item.isSelected = true;
            popupProduct.addModifierItem(item);
        }
    }

    /**
     * The flag is cleared and the combo line removed even when no matching entry was found in
     * modifierItems.
     */
    private static void deselectComboSlot(OrderDB.Product parent, ModifierDB.Item item, OrderDB orderDB) {
        for (int i = 0; i < parent.modifierItems.size(); i++) {
            if (parent.modifierItems.get(i).IDn == item.IDn) {
                parent.removeModifierItem(i);
                break;
            }
        }
        item.isSelected = false;
        orderDB.removeComboForSlot(parent, item.IDn);
    }

    /**
     * The inner break only leaves the inner loop, so when more than one group holds this IDn, the
     * last one wins. A MaxSelectedItems of 0 or less means no limit.
     */
    private static void enforceComboGroupMax(OrderDB.Product parent, ModifierDB.Item item) {
        if (parent.modifiers == null) {
            return;
        }
        ModifierDB.Modifier matchedModifier = null;
        for (ModifierDB.Modifier modifier : parent.modifiers) {
            for (ModifierDB.Item candidate : modifier.itemList) {
                if (candidate.IDn == item.IDn) {
                    matchedModifier = modifier;
                    break;
                }
            }
        }
        if (matchedModifier == null || matchedModifier.MaxSelectedItems <= 0) {
            return;
        }

        int count = 0;
        for (ModifierDB.Item i : matchedModifier.itemList) {
            if (i.isSelected) {
                count++;
            }
        }
        // Example: with a maximum of 1, slot A selected and slot B just added, the count is 2, so
        // A is deselected and its combo line removed.
        if (count <= matchedModifier.MaxSelectedItems) {
            return;
        }

        // Only the first other selected slot, in list order, is dropped, which restores the limit
        // when the group was exactly at its maximum before the add.
        for (ModifierDB.Item other : matchedModifier.itemList) {
            if (other.isSelected && other.IDn != item.IDn) {
                deselectComboSlot(parent, other, LocalDB.getOrderDB());
                break;
            }
        }
    }

    /**
     * An empty string means valid. The product in the popup is checked first, then the root when a
     * combo child is shown.
     */
    public static String validatePopupProduct(PopupContext ctx) {
        OrderDB.Product p = ctx.popupProduct;
        String err = p.checkProductModifier();
        if (!err.isEmpty()) {
            return err;
        }
        if (!p.isRootItem() && ctx.rootProduct != null) {
            return ctx.rootProduct.checkProductModifier();
        }
        return "";
    }

    public static boolean isEditingComboChild(PopupContext ctx) {
        return ctx.rootProduct != null
                && ctx.popupProduct != null
                && ctx.popupProduct != ctx.rootProduct;
    }

    /**
     * @param onSuccess called when validation passes for root product. May be null.
     */
    public static void setupOkButton(View popupView, PopupContext ctx, Host host, Runnable onSuccess) {
        // In a combo child only the child is checked before returning to the root. At the root,
        // both checks must pass before onSuccess runs.
        popupView.findViewById(R.id.modifierOKButton).setOnClickListener(v -> {
            host.resetTimer();
            if (isEditingComboChild(ctx)) {
                String err = ctx.popupProduct.checkProductModifier();
                if (!err.isEmpty()) {
                    host.showModifierValidationError(err);
                    return;
                }
                returnToRootModifierPopup(ctx, host);
                return;
            }
            String err = validatePopupProduct(ctx);
            if (err.isEmpty()) {
                if (onSuccess != null) {
                    onSuccess.run();
                }
            } else {
                host.showModifierValidationError(err);
            }
        });
    }

    /**
     * @param onCancelRoot called when cancelling root product popup. May be null.
     */
    public static void setupCancelButton(Button cancelButton, PopupContext ctx, Host host, Runnable onCancelRoot) {
        cancelButton.setOnClickListener(v -> {
            host.resetTimer();
            // Cancel in a child returns to the root and keeps the child's selections, since
            // nothing is undone here.
            if (isEditingComboChild(ctx)) {
                returnToRootModifierPopup(ctx, host);
                return;
            }
            if (onCancelRoot != null) {
                onCancelRoot.run();
            }
        });
    }
}
