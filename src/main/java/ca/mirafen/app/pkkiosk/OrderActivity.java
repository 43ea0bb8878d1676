/*
 * Runs the kiosk's menu screen: it loads categories and products from the local menu store, marks
 * sold-out products, and adds tapped products to the shared order store. When a product has
 * modifiers it opens a modifier popup, which is built once in onCreate and handed to
 * ModifierPopupHelper through the Host methods at the bottom. modifierPopupCtx carries the product
 * being edited between the click that opens the popup and its OK or cancel button. Scanning a code
 * either attaches a VIP card or checks and redeems a coupon for one item or for the whole order.
 * The coupon, VIP, language and transaction number are static fields on OrderDB, so they outlive
 * this screen.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.mirafen.app.pkkiosk.component.QuantityLayout;
import ca.mirafen.app.pkkiosk.util.Constant;

import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends AutoCancelOrderActivity implements View.OnClickListener, ModifierPopupHelper.Host {
    /**
     * Holds the application context, not the activity; adapters and intents built here use it,
     * while dialogs and layout managers take the activity itself.
     */
    public Context context;
    private static final String TAG = "OrderActivity";
    ImageView cartImageView;
    TextView cartTotalTextView;
    TextView cartDiscountTextView;
    LinearLayout shoppingCartButton;
    TextView cartItemCountTextView;
    Button cancelButton;
    Button scanCodeButton;
    RecyclerView categoryRecyclerView;
    RecyclerView productRecyclerView;
    RecyclerView modifierGroupRecyclerView;
    CategoryAdapter categoryAdapter;
    ProductAdapter productAdapter;
    ModifierAdapter modifierAdapter;
    QuantityLayout modifierQuantityLayout;
    List<MenuDB.Category> menuCategoryList;
    List<MenuDB.Product> menuProductList;
    MenuDB menuDB;
    OrderDB orderDB;
    ModifierDB modifierDB;
    /**
     * The order line being edited in the modifier popup; the popup's OK and cancel callbacks act
     * on whatever this points to when they run.
     */
    OrderDB.Product curProduct;
    /**
     * The adapter position refreshed after the popup closes; it is set from the same int the
     * product adapter passes to its click listener.
     */
    int curProductPosition;
    View popupView;
    PopupWindow popupWindow;

    /**
     * Shared with ModifierPopupHelper; popupProduct and rootProduct must both be set before
     * showPopup so modifier clicks and the OK button act on the right line.
     */
    private final ModifierPopupHelper.PopupContext modifierPopupCtx =
            new ModifierPopupHelper.PopupContext();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // getSupportActionBar() can return null when the theme has no action bar; the
            // resulting exception is caught so the screen still loads.
            getSupportActionBar().hide();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        setContentView(R.layout.activity_order);
        context = getApplicationContext();

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this::onClick);
        scanCodeButton = findViewById(R.id.scanCode);
        scanCodeButton.setOnClickListener(this::onClick);
        shoppingCartButton = findViewById(R.id.shoppingCartButton);
        shoppingCartButton.setOnClickListener(this::onClick);
        cartImageView = findViewById(R.id.cartImageView);
        cartImageView.setOnClickListener(this::onClick);
        cartItemCountTextView = findViewById(R.id.cartItemCountTextView);
        cartItemCountTextView.setOnClickListener(this::onClick);
        cartTotalTextView = findViewById(R.id.cartTotalTextView);
        cartDiscountTextView = findViewById(R.id.cartDiscountTextView);

        orderDB = LocalDB.getOrderDB();
        // Binds the cart count, total and discount views to the order store so later calls to the
        // same method refresh them with current totals.
        orderDB.setItemCountTextView(cartItemCountTextView, cartTotalTextView, cartDiscountTextView);

        // Loads inventory and modifier sold-out data before the product list is built, because
        // ModifySoldoutProductImage reads InventoryDB.soldout and soldoutRobot.
        InventoryDB.getData();
        LocalDB.getModifierDB().getModifierSoldout();

        categoryRecyclerView = findViewById(R.id.categoryRecyclerView);
        productRecyclerView = findViewById(R.id.productRecyclerView);

        menuDB = LocalDB.getMenuDB();
        menuCategoryList = menuDB.getMenuCategories();
        // A null category list means the menu could not be loaded; the customer is told the kiosk
        // is out of service and sent back to the language screen.
        if (menuCategoryList == null) {
            MainActivity.showToastInMain(getResources().getString(R.string.out_of_service));
            exitToLanguageActivity();
            return;
        }

        // The screen always opens on the first category, so the product list built below is that
        // category's products.
        menuDB.setCurrentCategory(0);
        TextView tvCategoryName = findViewById(R.id.categoryName);
        String lang = OrderDB.language;
        // Language "zh" shows the second name field; any other language shows the first.
        if (lang.equals("zh")) {
            tvCategoryName.setText(menuCategoryList.get(0).Name2);
        } else {
            tvCategoryName.setText(menuCategoryList.get(0).Name1);
        }

        categoryAdapter = new CategoryAdapter(context, menuCategoryList);
        GridLayoutManager categoryLayout = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        categoryRecyclerView.setLayoutManager(categoryLayout);
        categoryRecyclerView.setAdapter(categoryAdapter);

        categoryAdapter.setOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                resetTimer();
                // Categories are read again on each tap instead of reusing the list from onCreate,
                // so a menu that became unavailable is caught here too.
                menuCategoryList = menuDB.getMenuCategories();
                if (menuCategoryList == null) {
                    MainActivity.showToastInMain(getResources().getString(R.string.out_of_service));
                    exitToLanguageActivity();
                    return;
                }
                menuDB.setCurrentCategory(position);
                menuProductList = menuDB.getMenuProducts();
                // Products are shown in ascending seq order, and the sold-out flags are recomputed
                // before the adapter gets the new list.
                menuProductList.sort(Comparator.comparingInt(MenuDB.Product::getSeq));
                ModifySoldoutProductImage();
                productAdapter.updateProductList(menuProductList);

                String lang = OrderDB.language;
                if (lang.equals("zh")) tvCategoryName.setText(menuCategoryList.get(position).Name2);
                else tvCategoryName.setText(menuCategoryList.get(position).Name1);
            }
        });

        menuProductList = menuDB.getMenuProducts();
        menuProductList.sort(Comparator.comparingInt(MenuDB.Product::getSeq));
        ModifySoldoutProductImage();
        productAdapter = new ProductAdapter(context, menuProductList);
        GridLayoutManager productLayout = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        productRecyclerView.setLayoutManager(productLayout);
        productRecyclerView.setAdapter(productAdapter);

        productAdapter.setOnItemClickListener(new ProductAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int menuProductID) {
                resetTimer();
                MenuDB.Product menuProduct = menuDB.getMenuProduct(menuProductID);

                // Inventory is checked first, then the sold-out flag; either failure ignores the
                // tap and adds nothing to the order.
                boolean ok = InventoryDB.checkInventory(menuProduct, orderDB);
                if (!ok) {
                    return;
                }

                if (menuProduct.soldOut) {
                    return;
                }

                // The product goes into the order before the modifier popup opens, so the popup
                // edits a live order line; the popup's cancel button removes it again.
                curProduct = orderDB.addProduct(menuProduct, menuProduct.Quantity);
                curProductPosition = menuProductID;
                modifierPopupCtx.popupProduct = curProduct;
                modifierPopupCtx.rootProduct = curProduct;

                if (menuProduct.hasModifier()) {
                    // The header callback runs when the popup's quantity changes; it restarts the
                    // idle timer and refreshes the cart totals.
                    ModifierPopupHelper.bindPopupHeader(popupView, curProduct, orderDB, modifierQuantityLayout, () -> {
                        resetTimer();
                        orderDB.setItemCountTextView(cartItemCountTextView, cartTotalTextView, cartDiscountTextView);
                    });
                    ModifierPopupHelper.showPopup(OrderActivity.this, modifierPopupCtx);
                } else {
                    // Without modifiers no popup is shown; only the tile is redrawn so it reflects
                    // the new order state.
                    productAdapter.notifyItemChanged(menuProductID);
                }
            }
        });

        // The popup is inflated once with no parent and reused for every product; it fills the
        // screen in both directions.
        popupView = getLayoutInflater().inflate(R.layout.modifier_popup, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        popupWindow = new PopupWindow(popupView, width, height);
        modifierGroupRecyclerView = popupView.findViewById(R.id.modifierRecyclerView);
        modifierDB = LocalDB.getModifierDB();
        // The modifier adapter starts with no data; ModifierPopupHelper supplies modifier groups
        // when the popup opens and calls onModifierListUpdated to redraw.
        modifierAdapter = new ModifierAdapter(context, null);
        // PREVENT stops the RecyclerView from restoring saved scroll state into the modifier list,
        // so a reopened popup does not keep the previous product's scroll state.
        modifierAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT);
        GridLayoutManager modifierLayout = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        modifierGroupRecyclerView.setLayoutManager(modifierLayout);
        modifierGroupRecyclerView.setAdapter(modifierAdapter);

        ModifierPopupHelper.attachScrollHint(popupView, modifierGroupRecyclerView, orderDB);

        modifierAdapter.setOnItemClickListener(modifierItem ->
                ModifierPopupHelper.handleModifierItemClick(modifierItem, modifierPopupCtx, OrderActivity.this));
        ModifierPopupHelper.setupOkButton(popupView, modifierPopupCtx, OrderActivity.this, () -> {
            // A coupon's discount is applied again after the modifiers are confirmed, so it is
            // based on the final item.
            if (curProduct.ItemCoupon != null) {
                curProduct.setDiscount(
                        curProduct.ItemCoupon.discountValueType,
                        curProduct.ItemCoupon.discountValue,
                        curProduct.ItemCoupon.name1,
                        curProduct.ItemCoupon.name2);
            }
            popupWindow.dismiss();
            productAdapter.notifyItemChanged(curProductPosition);
            orderDB.setItemCountTextView(cartItemCountTextView, cartTotalTextView, cartDiscountTextView);
            // showRedeemOK displays only once per coupon, so confirming later items with the same
            // coupon shows no further dialog.
            showRedeemOK();
        });
        Button cancelButton = popupView.findViewById(R.id.modifierCancelButton);
        // An item that carries a coupon has its redemption cancelled before the item is removed. The
        // coupon is cleared only when the cancel succeeds; otherwise it stays and the error shows.
        ModifierPopupHelper.setupCancelButton(cancelButton, modifierPopupCtx, OrderActivity.this, () -> {
            if (curProduct.ItemCoupon != null) {
                cancelCouponRedemption();
            }
            LocalDB.getOrderDB().removeProduct(curProduct);
            popupWindow.dismiss();
            productAdapter.notifyItemChanged(curProductPosition);
            orderDB.setItemCountTextView(cartItemCountTextView, cartTotalTextView, cartDiscountTextView);
        });
        // This field is assigned after the callbacks above are created; they read it only when a
        // product is tapped, by which time it is set.
        modifierQuantityLayout = popupView.findViewById(R.id.modifierQuantityLayout);

        // If the order fails its dependency check, the customer is sent back to the language
        // screen and this activity finishes.
        boolean dependenciesOK = LocalDB.getOrderDB().checkDependency();
        if (!dependenciesOK) {
            Intent page = new Intent(context, LanguageActivity.class);
            startActivity(page);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Recreating the activity reruns onCreate with the new intent, rebuilding the menu, popup
        // and cart bindings from scratch.
        recreate();
    }

    @Override
    public void onClick(View v) {
        resetTimer();
        if (v == cancelButton) {
            // Leaving the order first asks the e-wallet to cancel a redeemed coupon; the local
            // coupon is cleared only when the cancel returns status 0, and the screen is left
            // either way.
            if (OrderDB.coupon!=null) {
                String[] error = { "0", "" };
                int status = OrderDB.coupon.eWalletRedeemCouponCancel(error);
                if (status==0) {
                    OrderDB.clearCoupon();
                }
            }
            Intent page = new Intent(context, LanguageActivity.class);
            startActivity(page);
            finish();
        } else if (v == scanCodeButton) {
            // A scan is refused up front when both a coupon and a VIP card are already attached.
            if (OrderDB.coupon!=null && OrderDB.vip!=null) {
                MsgBox.showDialog(this, 1, getResources().getString(R.string.OneCouponOnly), getResources().getString(R.string.please_note), "");
                return;
            }

            // The branches below depend only on which prefix appears in QRCodeDialog.inputText;
            // text matching none of them just closes the dialog.
            QRCodeDialog.showCustomInputDialog(this, "");
            if (QRCodeDialog.inputText.contains("MiraFen:Card:")) {
                QRCodeDialog.closeDialog();
                VIP vip = new VIP();
                String error[] = { "0", "" };
                // Status 0 attaches the card and shows its name, balance and points; status 1 is
                // reported as a bad code, and any other status shows error[0] as a system error.
                int status = vip.eWalletCheckVIP(QRCodeDialog.inputText, error);
                if (status==0) {
                    OrderDB.vip = vip;
                    MsgBox.showDialog(this, 2, getResources().getString(R.string.CardScanOK), getResources().getString(R.string.VIPAdd),
                            vip.name+"  |  "+getResources().getString(R.string.Balance)+"$"+vip.balance+"  |  "+getResources().getString(R.string.Point)+vip.points);
                } else {
                    String title="", info="";
                    if (status==1) {
                        title = getResources().getString(R.string.error_qrcode);
                        info = getResources().getString(R.string.error_qrcode_info);
                    } else {
                        title = getResources().getString(R.string.error_system);
                        info = error[0];
                    }
                    MsgBox.showDialog(this, 0, title, getResources().getString(R.string.error), info);
                }
            } else if (OrderDB.coupon!=null && (QRCodeDialog.inputText.contains("MiraFen:ItemCoupon:") || QRCodeDialog.inputText.contains("MiraFen:Coupon:") || QRCodeDialog.inputText.contains("MiraFen:Tuan:"))) {
                QRCodeDialog.closeDialog();
                MsgBox.showDialog(this, 1, getResources().getString(R.string.OneCouponOnly), getResources().getString(R.string.please_note), "");
                return;
            } else if (OrderDB.coupon==null && (QRCodeDialog.inputText.contains("MiraFen:ItemCoupon:") || QRCodeDialog.inputText.contains("MiraFen:Coupon:") || QRCodeDialog.inputText.contains("MiraFen:Tuan:"))) {

                Coupon coupon = new Coupon();
                String error[] = { "0", "" };
                int status = coupon.eWalletCheckCoupon(this, QRCodeDialog.inputText, error);
                QRCodeDialog.closeDialog();
                if (status==0) {
                    // A transaction number is created on first need so the redemption below is
                    // tied to this order's number.
                    if (OrderDB.TransactionNo.isEmpty()) OrderDB.TransactionNo = OrderDB.generateOrderNumber();
                    // Every mode except "Tuan" is redeemed with the e-wallet now; if that fails,
                    // the error shows and the coupon is not stored.
                    if (!coupon.mode.equals("Tuan")) {
                        error = new String[] { "0", "" };
                        int redeemCode = coupon.eWalletRedeemCoupon(OrderDB.TransactionNo, error);
                        if (redeemCode!=0) {
                            MsgBox.showDialog(this, 0, getResources().getString(R.string.error_system), getResources().getString(R.string.error), error[0]);
                            return;
                        }
                    }
                    OrderDB.coupon = coupon;
                    if (coupon.type.equals("product")) {
                        boolean added = false;
                        // A product coupon attaches to the first root line of the same product
                        // whose quantity is exactly 1; for example, a line with quantity 2 is
                        // skipped.
                        for (OrderDB.Product p : OrderDB.getRootProducts()) {
                            if (p.product.productIDn==coupon.menuProduct.productIDn && p.Quantity==1) {
                                p.ItemCoupon = coupon;
                                coupon.RedeemedItem = p;
                                coupon.RedeemedItem.setDiscount(coupon.discountValueType, coupon.discountValue, coupon.name1, coupon.name2);
                                showRedeemOK();
                                orderDB.setItemCountTextView(cartItemCountTextView, cartTotalTextView, cartDiscountTextView);
                                added = true;
                                break;
                            }
                        }

                        if (!added) {
                            // When no line matches, one unit of the coupon product is added and
                            // discounted; if it has modifiers the popup opens, and its OK button
                            // shows the redemption dialog.
                            curProduct = orderDB.addProduct(coupon.menuProduct,1);
                            curProduct.ItemCoupon = coupon;
                            coupon.RedeemedItem = curProduct;
                            modifierPopupCtx.popupProduct = curProduct;
                            modifierPopupCtx.rootProduct = curProduct;
                            curProduct.setDiscount(coupon.discountValueType, coupon.discountValue, coupon.name1, coupon.name2);

                            if (OrderDB.coupon.menuProduct.hasModifier()) {
                                ModifierPopupHelper.bindPopupHeader(popupView, curProduct, orderDB, modifierQuantityLayout, () -> {
                                    resetTimer();
                                    orderDB.setItemCountTextView(cartItemCountTextView, cartTotalTextView, cartDiscountTextView);
                                });
                                ModifierPopupHelper.showPopup(OrderActivity.this, modifierPopupCtx);
                            } else {
                                showRedeemOK();
                                orderDB.setItemCountTextView(cartItemCountTextView, cartTotalTextView, cartDiscountTextView);
                            }
                        }
                    }
                    else if (coupon.type.equals("order")) {
                        // An order coupon sets the discount on the whole order instead of on any
                        // item.
                        OrderDB.setOrderDiscount(coupon.discountValueType, coupon.discountValue, coupon.name1, coupon.name2, coupon.ByType, coupon.ewalletFormData);
                        orderDB.setItemCountTextView(cartItemCountTextView, cartTotalTextView, cartDiscountTextView);
                        showRedeemOK();
                    }
                } else {
                    String title="", info="";
                    if (status==1) {
                        title = getResources().getString(R.string.error_qrcode);
                        info = getResources().getString(R.string.error_qrcode_info);
                    } else if (status==2) {
                        title = getResources().getString(R.string.error_expired);
                        info = getResources().getString(R.string.error_expired_info);
                    } else if (status==3) {
                        title = getResources().getString(R.string.error_coupon_used);
                        info = getResources().getString(R.string.error_coupon_used_info);
                    } else if (status==4) {
                        title = getResources().getString(R.string.error_product_not_exist);
                        info = "";
                    } else if (status==5) {
                        // Status 5 shows no dialog; it only restores immersive full-screen mode
                        // with the navigation bar hidden, then returns.
                        View decorView = getWindow().getDecorView();
                        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        decorView.setSystemUiVisibility(uiOptions);
                        return;
                    } else if (status==6) {
                        title = getResources().getString(R.string.MinSpent);
                        // For example, a minimum spend of 20 yields the MinSpentIs text followed
                        // by " $20".
                        info = getResources().getString(R.string.MinSpentIs)+" $"+String.valueOf(coupon.minSpend);
                    } else {
                        title = getResources().getString(R.string.error_system);
                        info = error[0];
                    }
                    MsgBox.showDialog(this, 0, title, getResources().getString(R.string.error), info);
                }
            } else {
                QRCodeDialog.closeDialog();
            }
        } else if (v == shoppingCartButton || v == cartImageView || v == cartItemCountTextView) {
            Intent page = new Intent(context, CartActivity.class);
            startActivity(page);
            finish();
        }
    }

    private void showRedeemOK() {
        // Returns at once without a coupon, and the showRedeemed flag makes the dialog appear at
        // most once per coupon.
        if (OrderDB.coupon==null) return;
        if (OrderDB.coupon.showRedeemed) return;
        OrderDB.coupon.showRedeemed = true;
        if (OrderDB.coupon.type.equals("product")) {
            String title="";
            // A "$" coupon puts the sign first, as "$5 …"; a "%" coupon puts it last, as "10% …".
            // Any other type leaves the title empty.
            if (OrderDB.coupon.discountValueType.equals("$")) {
                title = OrderDB.coupon.discountValueType+OrderDB.coupon.discountValue+
                        " "+getResources().getString(R.string.promotion_apply_item_on)+
                        " "+(OrderDB.language.equals("zh") ? OrderDB.coupon.menuProduct.Name2 : OrderDB.coupon.menuProduct.Name1);
            }
            else if (OrderDB.coupon.discountValueType.equals("%")) {
                title = OrderDB.coupon.discountValue+OrderDB.coupon.discountValueType+
                        " "+getResources().getString(R.string.promotion_apply_item_on)+
                        " "+(OrderDB.language.equals("zh") ? OrderDB.coupon.menuProduct.Name2 : OrderDB.coupon.menuProduct.Name1);
            }
            MsgBox.showDialog(this, 1, title, getResources().getString(R.string.promotion_apply), getResources().getString(R.string.promotion_apply_item));
        } else if (OrderDB.coupon.type.equals("order")) {
            String title="";
            if (OrderDB.coupon.discountValueType.equals("$")) {
                title = OrderDB.coupon.discountValueType+OrderDB.coupon.discountValue+
                        " "+getResources().getString(R.string.promotion_apply_order_on);
            }
            else if (OrderDB.coupon.discountValueType.equals("%")) {
                title = OrderDB.coupon.discountValue+OrderDB.coupon.discountValueType+
                        " "+getResources().getString(R.string.promotion_apply_order_on);
            }
            MsgBox.showDialog(this, 1, title, getResources().getString(R.string.promotion_apply), getResources().getString(R.string.promotion_apply_order));
        }
    }

    /**
     * Fills both sold-out arrays from the API response; unparsable text or a missing key leaves
     * that array empty, so later loops over it run zero times.
     */
    private void getSoldout() {
        String soldoutData = API.getSoldOut();
        JSONObject jo = new JSONObject();
        try {
            jo = new JSONObject(soldoutData);
        } catch (JSONException ex) { }
        try {
            InventoryDB.soldout = jo.getJSONArray("data");
        } catch (JSONException ex) {
            InventoryDB.soldout = new JSONArray();
        }
        try {
            InventoryDB.soldoutRobot = jo.getJSONArray("robots");
        } catch (JSONException ex) {
            InventoryDB.soldoutRobot = new JSONArray();
        }
    }

    /**
     * Recomputes each product's soldOut flag from the two InventoryDB arrays, resetting it to
     * false first so products back in stock become available again.
     */
    private void ModifySoldoutProductImage() {
        String InventoryControl = Storage.func.readStorage(Constant.Storage_InventoryControl);
        String SoldoutControl = Storage.func.readStorage(Constant.Storage_SoldoutControl);
        for (int i=0; i<menuProductList.size(); i++) {
            menuProductList.get(i).soldOut = false;
            // Any product listed in the robot sold-out array is marked sold out whatever its
            // quantity.
            for (int j=0; j<InventoryDB.soldoutRobot.length(); j++) {
                int IDn = 0;
                try {
                    JSONObject jo = (JSONObject)InventoryDB.soldoutRobot.get(j);
                    IDn = jo.getInt("ProductIDn");
                } catch (JSONException e) { }
                if (menuProductList.get(i).IDn==IDn) {
                    menuProductList.get(i).soldOut = true;
                    break;
                }
            }
            for (int j=0; j<InventoryDB.soldout.length(); j++) {
                int IDn = 0;
                double Qty = 0;
                try {
                    JSONObject jo = (JSONObject)InventoryDB.soldout.get(j);
                    IDn = jo.getInt("ProductIDn");
                    // With inventory control "1" and sold-out control "Enable", the remaining
                    // quantity is Quantity minus MinThreshold; for example 5 and 5 give 0, which
                    // counts as sold out.
                    if (InventoryControl.equals("1") && SoldoutControl.equals("Enable")) {
                        Qty = jo.getDouble("Quantity") - jo.getDouble("MinThreshold");
                    } else {
                        Qty = jo.getDouble("Quantity");
                    }
                } catch (JSONException e) {
                    IDn = 0;
                }
                // Inventory control "0" marks every listed product sold out regardless of
                // quantity; with any other pair of settings this array marks nothing.
                if (menuProductList.get(i).IDn==IDn && (InventoryControl.equals("0") || (InventoryControl.equals("1") && SoldoutControl.equals("Enable") && Qty<=0)) ) {
                    menuProductList.get(i).soldOut = true;
                    break;
                }
            }
        }
    }

    // --- ModifierPopupHelper.Host ---

    @Override
    public OrderDB getOrderDB() {
        // Gives ModifierPopupHelper the same order store this screen adds products to.
        return orderDB;
    }

    @Override
    public void refreshCartTotals() {
        // Lets the popup helper refresh the cart count, total and discount after it changes the
        // order.
        orderDB.setItemCountTextView(cartItemCountTextView, cartTotalTextView, cartDiscountTextView);
    }

    @Override
    public View getPopupAnchor() {
        // The popup is anchored to the activity's root content view.
        return findViewById(android.R.id.content);
    }

    @Override
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    @Override
    public View getPopupView() {
        return popupView;
    }

    @Override
    public ModifierAdapter getModifierAdapter() {
        return modifierAdapter;
    }

    @Override
    public RecyclerView getModifierRecyclerView() {
        return modifierGroupRecyclerView;
    }

    @Override
    public QuantityLayout getModifierQuantityLayout() {
        return modifierQuantityLayout;
    }

    @Override
    public Context getHostContext() {
        return context;
    }

    @Override
    public void onModifierListUpdated() {
        // Redraws the whole modifier list, since the helper may have replaced or reordered its
        // groups.
        modifierAdapter.notifyDataSetChanged();
    }

    @Override
    public void showModifierValidationError(String message) {
        // The message may be JSON with "title" and "message" fields; if parsing or either field
        // fails, the raw text is shown under the generic error title.
        try {
            JSONObject error = new JSONObject(message);
            MsgBox.showDialog(this, 1, error.getString("message"), error.getString("title"), "");
        } catch (Exception e) {
            MsgBox.showDialog(this, 1, message, getResources().getString(R.string.error), "");
        }
    }
}
