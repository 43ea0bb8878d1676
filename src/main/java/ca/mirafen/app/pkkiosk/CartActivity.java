/*
 * Runs the kiosk cart screen. It lists the root products of the shared OrderDB, shows the order
 * totals and lets the customer scan a code, which becomes either a VIP card or a coupon. A coupon
 * is checked, then redeemed unless its mode is "Tuan", then applied to one product line or to the
 * whole order. A product coupon whose product has modifiers opens the shared modifier popup, and
 * cancelling that popup undoes the scan. Editing a cart line uses the same popup, with quantity
 * and modifier backups restored on cancel. Most state lives in static OrderDB fields, so
 * OrderDB.calculateTotal must run before refreshTotalAmount for the display to show current
 * numbers.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.icu.text.DecimalFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.mirafen.app.pkkiosk.component.QuantityLayout;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Extends AutoCancelOrderActivity, whose resetTimer is called on each customer action here.
 * Implements ModifierPopupHelper.Host so the helper can reach the popup views, the modifier
 * adapter and the totals refresh through the methods at the end.
 */
public class CartActivity extends AutoCancelOrderActivity implements ModifierPopupHelper.Host {
    private static final String TAG = "CartActivity";
    /**
     * The pattern always prints at least one integer digit and exactly two decimals: for example,
     * 5.5 becomes "5.50" and 0.456 becomes "0.46".
     */
    private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#0.00");

    RecyclerView itemListView;
    OrderDB orderDB;
    private Context context;
    private PopupWindow popupWindow;
    private View popupView;
    private int curPosition;
    /**
     * The root line the modifier popup is working on. The OK and cancel callbacks act on it, so it
     * must be set before ModifierPopupHelper.showPopup is called.
     */
    private OrderDB.Product curProduct;
    /**
     * Shared with ModifierPopupHelper. popupProduct and rootProduct are both pointed at curProduct
     * before each popup opens and again after a cancel restores it.
     */
    private final ModifierPopupHelper.PopupContext modifierPopupCtx = new ModifierPopupHelper.PopupContext();
    private QuantityLayout modifierQuantityLayout;
    /**
     * The backup fields hold the line's quantity, modifier amount and modifier items as they were
     * when the popup opened. The cancel callback writes them back for ordinary edits.
     */
    private Integer backupQuantity;
    private double backupModifierAmount;
    private ArrayList<ModifierDB.Item> backupModifierItems;
    private ModifierAdapter modifierAdapter;
    private QuantityLayout CartQuantityLayout;
    private Button couponDelButton;
    private LinearLayout scanCodeButton;
    private TextView scanCodeButtonText;
    private LinearLayout payButton;
    private TextView totalItemTextView,subTotalTextView,taxFeeTextView,totalTextView,discountTextView;
    private RecyclerView modifierGroupRecyclerView;
    /**
     * True only between a product coupon adding a product that has modifiers and the popup's OK or
     * cancel. It decides whether a cancel undoes the whole coupon or just restores the backups.
     */
    private boolean pendingCouponModifier = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // getSupportActionBar can return null, and the NullPointerException from hide() is caught
        // so the screen still loads.
        try {
            getSupportActionBar().hide();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        setContentView(R.layout.activity_cart);

        // The application context is used for the adapters and the navigation intents.
        // Activity-bound dialogs use CartActivity.this instead.
        context = getApplicationContext();

        totalItemTextView = findViewById(R.id.cartTotalItemTextView);
        discountTextView = findViewById(R.id.cartDiscountTextView);
        subTotalTextView = findViewById(R.id.cartSubTotalTextView);
        taxFeeTextView = findViewById(R.id.cartTaxFeeTextView);
        totalTextView = findViewById(R.id.cartTotalTextView);

        couponDelButton = findViewById(R.id.couponDel);
        // When the screen is entered with a coupon already held in OrderDB, the coupon button
        // shows that coupon's number straight away.
        if(OrderDB.coupon != null) {
            couponDelButton.setText(OrderDB.coupon.couponNumber);
        }
        couponDelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coupon is cleared only when the cancel succeeds, but the list and totals
                // refresh either way.
                cancelCouponRedemption();
                itemListView.getAdapter().notifyDataSetChanged(); //clear the item coupon
                refreshTotalAmount();
            }
        });

        scanCodeButton = findViewById(R.id.scanCouponCode);
        scanCodeButtonText = findViewById(R.id.ScanTitle);

        // Instance handle for calls such as addProduct and removeProduct. Much of OrderDB is
        // static and is reached through the class name.
        orderDB = LocalDB.getOrderDB();

        scanCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With both a coupon and a VIP card already held there is nothing left to scan.
                // showScanInfo also hides the button in that state.
                if (OrderDB.coupon != null && OrderDB.vip != null){
                    MsgBox.showDialog(CartActivity.this, 1, getResources().getString(R.string.OneCouponOnly), getResources().getString(R.string.please_note), "");
                    return;
                }

                // The scanned text is read from QRCodeDialog.inputText right after this call, and
                // its prefix picks the branch below.
                QRCodeDialog.showCustomInputDialog(CartActivity.this,"");
                // VIP card branch. It runs even when a card is already held, in which case a
                // successful check replaces OrderDB.vip.
                if(QRCodeDialog.inputText.contains("MiraFen:Card:")) {
                    QRCodeDialog.closeDialog();

                    VIP vip = new VIP();
                    // Result[0] starts as "0" and is shown as the detail line when the check
                    // reports a system error.
                    String[] Result = new String[2];
                    Result[0] = "0";
                    Result[1] = "";

                    int error  = vip.eWalletCheckVIP(QRCodeDialog.inputText, Result);
                    // Code 1 means the QR code was not accepted. Any other non-zero code shows a
                    // system error with Result[0] as its detail.
                    if( error != 0) {
                        String errorStr1, errorStr2;
                        if (error == 1) {
                            errorStr1 = getResources().getString(R.string.error_qrcode);
                            errorStr2 = getResources().getString(R.string.error_qrcode_info);
                        } else {
                            errorStr1 = getResources().getString(R.string.error_system);
                            errorStr2 = Result[0];
                        }
                        MsgBox.showDialog(CartActivity.this, 0, errorStr1, getResources().getString(R.string.error), errorStr2);
                        return;
                    }
                    OrderDB.vip = vip;
                    MsgBox.showDialog(CartActivity.this, 2, getResources().getString(R.string.CardScanOK), getResources().getString(R.string.VIPAdd), vip.name + "  |  " + getResources().getString(R.string.Balance) + "$"+ vip.balance + "  |  " + getResources().getString(R.string.Point) + vip.points);
                    showScanInfo();
                }
                else if(QRCodeDialog.inputText.contains("MiraFen:ItemCoupon:") || QRCodeDialog.inputText.contains("MiraFen:Coupon:") || QRCodeDialog.inputText.contains("MiraFen:Tuan:")) {
                    if (OrderDB.coupon != null){
                        QRCodeDialog.closeDialog();
                        MsgBox.showDialog(CartActivity.this, 1, getResources().getString(R.string.OneCouponOnly), getResources().getString(R.string.please_note), "");
                        return;
                    }

                    Coupon coupon = new Coupon();
                    String[] Result = new String[2];
                    Result[0] = "0";
                    Result[1] = "";

                    int error = coupon.eWalletCheckCoupon(CartActivity.this, QRCodeDialog.inputText, Result);

                    QRCodeDialog.closeDialog();
                    // Code mapping: 1 is a bad code, 2 is expired, 3 is already used, 4 is an
                    // unknown product, and 6 is below the minimum spend (shown with
                    // coupon.minSpend). Code 5 shows no message and only restores the immersive
                    // full-screen flags. Every other code is a system error carrying Result[0].
                    if (error != 0) {
                        String errorStr1, errorStr2;
                        if(error == 1) {
                            errorStr1 = getResources().getString(R.string.error_qrcode);
                            errorStr2 = getResources().getString(R.string.error_qrcode_info);
                        }else if(error == 2) {
                            errorStr1 = getResources().getString(R.string.error_expired);
                            errorStr2 = getResources().getString(R.string.error_expired_info);
                        } else if(error == 3) {
                            errorStr1 = getResources().getString(R.string.error_coupon_used);
                            errorStr2 = getResources().getString(R.string.error_coupon_used_info);
                        }else if(error == 4) {
                            errorStr1 = getResources().getString(R.string.error_product_not_exist);
                            errorStr2 = "";
                        }else if(error == 5) {
                            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            return;
                        }else if(error == 6){
                            errorStr1 = getResources().getString(R.string.MinSpent);
                            errorStr2 = getResources().getString(R.string.MinSpentIs)+ " $" + String.valueOf(coupon.minSpend);
                        }
                        else {
                            errorStr1 = getResources().getString(R.string.error_system);
                            errorStr2 = Result[0];
                        }

                        MsgBox.showDialog(CartActivity.this, 0, errorStr1, getResources().getString(R.string.error), errorStr2);
                        return;
                    }
                    // The transaction number is created only when empty, so the redemption is tied
                    // to the same order number that later steps use.
                    if (OrderDB.TransactionNo.isEmpty()) OrderDB.TransactionNo = OrderDB.generateOrderNumber();
                    // Coupons in "Tuan" mode are not redeemed here. Any other mode is redeemed
                    // now, and a failure returns before OrderDB.coupon is set, leaving the order
                    // without a coupon.
                    if (!coupon.mode.equals("Tuan")) {
                        Result = new String[] {"0", ""};
                        error = coupon.eWalletRedeemCoupon(OrderDB.TransactionNo, Result);
                        if (error != 0) {
                            MsgBox.showDialog(CartActivity.this,0, getResources().getString(R.string.error_system), getResources().getString(R.string.error), Result[0]);
                            return;
                        }
                    }

                    // The coupon becomes the order's coupon only after the check, and any
                    // redemption, has succeeded.
                    OrderDB.coupon =coupon ;
                    showScanInfo();

                    // A product coupon attaches to the first root line with the same productIDn
                    // and a quantity of exactly 1. For example, a line of that product with
                    // quantity 2 is skipped, and the loop falls through to adding a new line.
                    if(coupon.type.equals("product")){
                        for (OrderDB.Product root : OrderDB.getRootProducts()) {
                            if(root.product.productIDn == coupon.menuProduct.productIDn && root.Quantity == 1)
                            {
                                root.ItemCoupon = coupon;
                                coupon.RedeemedItem = root;
                                coupon.RedeemedItem.setDiscount(coupon.discountValueType,coupon.discountValue, coupon.name1,coupon.name2);
                                // calculateTotal comes first because refreshTotalAmount only reads
                                // totals that OrderDB has already computed.
                                OrderDB.calculateTotal();
                                refreshTotalAmount();
                                itemListView.getAdapter().notifyDataSetChanged();
                                showRedeemOK();
                                return;
                            }
                        }
                        //not found, so add to cart
                        curProduct = orderDB.addProduct(coupon.menuProduct, 1);
                        curProduct.ItemCoupon = coupon;
                        coupon.RedeemedItem = curProduct;
                        curPosition =OrderDB.indexOfRootProduct(curProduct);

                        modifierPopupCtx.popupProduct = curProduct;
                        modifierPopupCtx.rootProduct = curProduct;
                        curProduct.setDiscount(coupon.discountValueType,coupon.discountValue, coupon.name1,coupon.name2);

                        // With modifiers, the totals and the redeem message wait for the popup's
                        // OK callback. backupModifierItems is an empty list here because the line
                        // is new, and a cancel in this state takes the coupon-undo path, which
                        // does not use the backups.
                        if(OrderDB.coupon.menuProduct.hasModifier()){
                            pendingCouponModifier = true;
                            backupQuantity =  curProduct.Quantity;
                            backupModifierAmount = curProduct.modifierAmount;
                            backupModifierItems = new ArrayList<>();

                            // The callback given to the popup header resets the idle timer and
                            // redraws the totals.
                            ModifierPopupHelper.bindPopupHeader(popupView, curProduct, orderDB, modifierQuantityLayout, () -> {
                                resetTimer();
                                refreshTotalAmount();
                            });
                            ModifierPopupHelper.showPopup(CartActivity.this, modifierPopupCtx);

                        }else{
                            OrderDB.calculateTotal();
                            refreshTotalAmount();
                            if( itemListView.getAdapter()!=null)
                            {
                                itemListView.getAdapter().notifyDataSetChanged();
                            }
                            showRedeemOK();
                        }


                    }
                    else if(coupon.type.equals("order")){
                        // An order coupon sets an order-level discount, passing along the coupon's
                        // ByType and form data, and does not touch any product line.
                        OrderDB.setOrderDiscount(coupon.discountValueType,coupon.discountValue, coupon.name1,coupon.name2,coupon.ByType, coupon.ewalletFormData);
                        refreshTotalAmount();
                        showRedeemOK();
                    }
                }
                else {
                    // Any other text is ignored apart from closing the dialog.
                    QRCodeDialog.closeDialog();
                }
            }
        });
        showScanInfo();

        // The scan listener above reads itemListView only when clicked, and by then this
        // assignment has run.
        itemListView = findViewById(R.id.cartRecyclerView);

        // Positions that the adapter reports back are used as indexes into
        // OrderDB.getRootProducts() in the callbacks below.
        CartAdapter cartAdapter = new CartAdapter(context);
        GridLayoutManager categoryLayout = new GridLayoutManager(this,1,GridLayoutManager.VERTICAL, false);
        itemListView.setLayoutManager(categoryLayout);
        itemListView.setAdapter(cartAdapter);

        // A single popup view is inflated once and reused for every modifier edit, whether it
        // comes from a coupon scan or from editing a line.
        popupView = getLayoutInflater().inflate(R.layout.modifier_popup, null);

        modifierQuantityLayout = popupView.findViewById(R.id.modifierQuantityLayout);

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        modifierGroupRecyclerView = popupView.findViewById(R.id.modifierRecyclerView);

        // The adapter is redrawn through onModifierListUpdated when ModifierPopupHelper changes
        // the modifier list.
        modifierAdapter = new ModifierAdapter(context,null);

        GridLayoutManager modifierLayout = new GridLayoutManager(this,1,GridLayoutManager.VERTICAL, false);
        modifierGroupRecyclerView.setLayoutManager(modifierLayout);
        modifierGroupRecyclerView.setAdapter(modifierAdapter);

        ModifierPopupHelper.attachScrollHint(popupView, modifierGroupRecyclerView, orderDB);

        // Modifier taps go to the helper together with the shared context, so they act on
        // modifierPopupCtx.popupProduct.
        modifierAdapter.setOnItemClickListener(item -> {
            ModifierPopupHelper.handleModifierItemClick(item, modifierPopupCtx, CartActivity.this);
        });

        LinearLayout modifierOKButton = popupView.findViewById(R.id.modifierOKButton);
        TextView modifierOKText = modifierOKButton.findViewById(R.id.modifierOKButtonText);
        modifierOKText.setText(R.string.Apply);

        // On OK, the coupon discount is reapplied to the edited line whenever it carries an item
        // coupon, for both scan-triggered and ordinary edits, and then the totals are recomputed.
        // Clearing pendingCouponModifier makes the next cancel take the backup-restore path.
        ModifierPopupHelper.setupOkButton(popupView, modifierPopupCtx, CartActivity.this, () -> {
            popupWindow.dismiss();
            if (curProduct.ItemCoupon != null)
                curProduct.setDiscount(curProduct.ItemCoupon.discountValueType, curProduct.ItemCoupon.discountValue, curProduct.ItemCoupon.name1, curProduct.ItemCoupon.name2);

            OrderDB.calculateTotal();
            refreshTotalAmount();

            cartAdapter.notifyDataSetChanged();
            showRedeemOK();
            pendingCouponModifier = false;
        });

        Button modifierCancelButton = popupView.findViewById(R.id.modifierCancelButton);

        ModifierPopupHelper.setupCancelButton(modifierCancelButton, modifierPopupCtx, CartActivity.this, () -> {
            // A cancel while pendingCouponModifier is set undoes the whole coupon scan. It cancels
            // the redemption, clears the coupon (kept, with the error shown, when the cancel fails)
            // and removes the product that the scan added. It returns before the backup restore
            // below, which only applies to ordinary edits.
            if (curProduct.ItemCoupon != null && pendingCouponModifier) {
                cancelCouponRedemption();
                LocalDB.getOrderDB().removeProduct(curProduct);
                pendingCouponModifier = false;
                showScanInfo();
                popupWindow.dismiss();
                if (itemListView.getAdapter() != null)
                    itemListView.getAdapter().notifyDataSetChanged();
                OrderDB.calculateTotal();
                refreshTotalAmount();
                return;
            }
            // An ordinary cancel removes combo children added during the edit and writes back the
            // backed-up quantity, modifier amount and a fresh copy of the backed-up items. The
            // copy keeps the backup list separate from the product's list, and setQuantity is then
            // called with the restored quantity.
            orderDB.removeAllComboChildren(curProduct);
            curProduct.Quantity = backupQuantity;
            curProduct.modifierAmount = backupModifierAmount;
            curProduct.modifierItems = new ArrayList<>(backupModifierItems);
            curProduct.setQuantity(curProduct.Quantity);
            modifierPopupCtx.popupProduct = curProduct;
            modifierPopupCtx.rootProduct = curProduct;
            popupWindow.dismiss();
            if (itemListView.getAdapter() != null)
                itemListView.getAdapter().notifyDataSetChanged();
            OrderDB.calculateTotal();
            refreshTotalAmount();
        });

        final Button backButton = findViewById(R.id.cartBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back to ordering requires menu data. Without it a toast is shown and the
                // cart stays open.
                Intent page = new Intent(context , OrderActivity.class);
                MenuDB menuDB = LocalDB.getMenuDB();
                if(!menuDB.hasData()){
                    MainActivity.showToast(getResources().getString(R.string.No_Menu_Data_Please_Contact_Admin));
                }
                else {
                    startActivity(page);
                    finish();
                }
            }
        });

        payButton = findViewById(R.id.cartPayButton);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Payment is blocked while the computed total is negative or the cart has no root
                // products.
                if(OrderDB.totalAmount < 0.0 || OrderDB.getRootProducts().isEmpty()) {
                    MainActivity.showToast(getResources().getString(R.string.Cart_Empty));
                    return;
                }
                Intent page = new Intent(context, PaymentTypeActivity.class);
                startActivity(page);
                finish();
            }
        });

        cartAdapter.setOnItemClickListener(new CartAdapter.OnItemClickListener() {
            @Override
            public void onDeleteClick(int position) {
                resetTimer();
                OrderDB.Product root = OrderDB.getRootProducts().get(position);
                if(root.ItemCoupon != null) //deleting the coupon item also cancels the coupon, kept when the cancel fails
                {
                    cancelCouponRedemption();
                    showScanInfo();
                }
                LocalDB.getOrderDB().removeProduct(root);
                // Signalling the removal and then the changed range makes the rows after the
                // deleted one rebind with their shifted positions.
                cartAdapter.notifyItemRemoved(position);
                cartAdapter.notifyItemRangeChanged(position,OrderDB.getRootProducts().size());

                OrderDB.calculateTotal();
                refreshTotalAmount();

                // Emptying the cart runs the back button's logic, including its menu-data check.
                if(OrderDB.getRootProducts().isEmpty()) {
                    backButton.callOnClick();
                }
            }

            @Override
            public void onEditClick(int position) {
                resetTimer();
                // Clearing the flag makes a cancel of this edit restore the backups instead of
                // undoing a coupon.
                pendingCouponModifier = false;

                curProduct = OrderDB.getRootProducts().get(position);
                curPosition = position;

                modifierPopupCtx.popupProduct = curProduct;
                modifierPopupCtx.rootProduct = curProduct;
                backupQuantity =  curProduct.Quantity;
                backupModifierAmount = curProduct.modifierAmount;

                // Copies the item references one by one into a new list, so later changes to
                // curProduct.modifierItems don't alter the backup.
                backupModifierItems = new ArrayList<ModifierDB.Item>();

                for (int i = 0; i < curProduct.modifierItems.size(); i++) {
                    backupModifierItems.add(curProduct.modifierItems.get(i));
                }
                // The popup opens only for products with modifiers. For other products the backups
                // are taken and nothing further happens.
                if (curProduct.product.hasModifier()) {
                    ModifierPopupHelper.bindPopupHeader(popupView, curProduct, orderDB, modifierQuantityLayout, () -> {
                        resetTimer();
                        refreshTotalAmount();
                    });
                    ModifierPopupHelper.showPopup(CartActivity.this, modifierPopupCtx);
                }
            }

            @Override
            public void onQuantityClick(int position) {
                resetTimer();
                refreshTotalAmount();
            }
        });

        refreshTotalAmount();

        // The VIP prompt appears at most once per order, tracked by OrderDB.vipPromptShown.
        showVipPromptIfNeeded();
    }

    /**
     * The flag is set before the dialog is posted, so a recreated activity won't prompt again. The
     * post defers showing the dialog to a later pass of the UI thread.
     */
    private void showVipPromptIfNeeded() {
        boolean shouldPrompt = OrderDB.vip == null && !OrderDB.vipPromptShown;
        if (!shouldPrompt) return;
        OrderDB.vipPromptShown = true;
        findViewById(android.R.id.content).post(this::showVipPromptDialog);
    }

    /**
     * Guards against the posted call running after the activity has begun finishing.
     */
    private void showVipPromptDialog() {
        if (isFinishing()) return;
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.vip_prompt_dialog, null);
        TextView messageView = customView.findViewById(R.id.vip_prompt_message);
        Button addButton = customView.findViewById(R.id.vip_prompt_add_button);
        Button skipButton = customView.findViewById(R.id.vip_prompt_skip_button);
        messageView.setText(orderDB.getLocalizedString(R.string.vip_prompt_message));
        addButton.setText(orderDB.getLocalizedString(R.string.vip_prompt_add));
        skipButton.setText(orderDB.getLocalizedString(R.string.vip_prompt_skip));
        // A clickable full-screen view is added over the content to shade it and absorb touches
        // while the prompt is up. The dismiss listener removes it from whatever parent it ended up
        // in.
        View dimView = new View(this);
        dimView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dimView.setBackgroundColor(Color.parseColor("#80000000"));
        dimView.setClickable(true);
        PopupWindow dialog = new PopupWindow(customView, 966, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        dialog.setElevation(0f);
        dialog.setOutsideTouchable(false);
        // Add takes the same path as a manual tap on the scan button, including its one-coupon
        // check.
        addButton.setOnClickListener(v -> {
            dialog.dismiss();
            scanCodeButton.performClick();
        });
        skipButton.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(() -> {
            if (dimView.getParent() instanceof ViewGroup) {
                ((ViewGroup) dimView.getParent()).removeView(dimView);
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        getWindow().addContentView(dimView, params);
        dialog.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the applied-discount message once per coupon, guarded by showRedeemed. For a "$" type
     * with value 5 the message starts "$5", and for a "%" type with value 10 it starts "10%". The
     * product name uses Name2 when the language is "zh" and Name1 otherwise. Any other type leaves
     * the message empty but still shows the dialog.
     */
    private void showRedeemOK()
    {
        if(OrderDB.coupon == null) return;

        if(OrderDB.coupon.showRedeemed) return;

        OrderDB.coupon.showRedeemed = true;
        if(OrderDB.coupon.type.equals("product"))
        {
            String msg = "";
            if(OrderDB.coupon.discountValueType.equals("$")){
                msg = OrderDB.coupon.discountValueType + OrderDB.coupon.discountValue + " " + getResources().getString(R.string.promotion_apply_item_on) + " " + (OrderDB.language.equals("zh")?OrderDB.coupon.menuProduct.Name2:OrderDB.coupon.menuProduct.Name1);
            }
            else if(OrderDB.coupon.discountValueType.equals("%")){
                msg = OrderDB.coupon.discountValue + OrderDB.coupon.discountValueType + " " + getResources().getString(R.string.promotion_apply_item_on) + " " + (OrderDB.language.equals("zh")?OrderDB.coupon.menuProduct.Name2:OrderDB.coupon.menuProduct.Name1);
            }
            MsgBox.showDialog(CartActivity.this, 1, msg , getResources().getString(R.string.promotion_apply),  getResources().getString(R.string.promotion_apply_item));
        }
        else if(OrderDB.coupon.type.equals("order"))
        {
            String msg = "";
            if(OrderDB.coupon.discountValueType.equals("$")){
                msg = OrderDB.coupon.discountValueType + OrderDB.coupon.discountValue + " " + getResources().getString(R.string.promotion_apply_order_on);
            }
            else if(OrderDB.coupon.discountValueType.equals("%")){
                msg = OrderDB.coupon.discountValue + OrderDB.coupon.discountValueType + " " + getResources().getString(R.string.promotion_apply_order_on);
            }
            MsgBox.showDialog(CartActivity.this, 1, msg , getResources().getString(R.string.promotion_apply),  getResources().getString(R.string.promotion_apply_order));
        }




    }

    /**
     * With both a coupon and a VIP held, the button is hidden and disabled and its text is left
     * unchanged. Otherwise the label asks for whichever one is still missing.
     */
    private void showScanInfo(){
        scanCodeButton.setVisibility((OrderDB.coupon != null && OrderDB.vip != null)?View.GONE:View.VISIBLE);
        scanCodeButton.setEnabled( OrderDB.coupon == null || OrderDB.vip == null);
        if(OrderDB.coupon == null && OrderDB.vip == null)
            scanCodeButtonText.setText(R.string.DoYouHaveCouponVIP);
        else if(OrderDB.coupon == null)
            scanCodeButtonText.setText(R.string.DoYouHaveCoupon);
        else if(OrderDB.vip == null)
            scanCodeButtonText.setText(R.string.DoYouHaveVIP);
    }

    /**
     * Reads only values that OrderDB has already computed. The discount line adds three discount
     * fields: for example, 1.5, 2 and 0 show as "-$3.50".
     */
    private void refreshTotalAmount()
    {
        totalItemTextView.setText(String.valueOf(OrderDB.totalItems));
        discountTextView.setText(String.format("-$%.2f", OrderDB.subTotalDiscount + OrderDB.dollarDiscount + OrderDB.itemsTotalDiscount));
        for (TotalCodeDB.TotalCode code : OrderDB.totals)
        {
            String money = "$" + DECIMAL_FORMAT.format(code.Amount);
            // Among OrderDB.totals, the "sub_total" code fills the subtotal and the "total_2" code
            // fills both the total and the pay button text.
            if(code.Code.equals("sub_total"))
                subTotalTextView.setText(money);

            if(code.Code.equals("total_2"))
            {
                totalTextView.setText(money);
                TextView payButtonText= payButton.findViewById(R.id.payButtonText);
                payButtonText.setText(getResources().getString(R.string.Pay) + " " + money);
            }

        }
        taxFeeTextView.setText("$" + DECIMAL_FORMAT.format(OrderDB.taxAmount + OrderDB.feeAmount));
        GridLayout gridLayout = findViewById(R.id.cartTotalLayout);

        int rowId = 1; // Row identifier (0-indexed)
        int columnCount = gridLayout.getColumnCount();

        // Hides every cell in the grid's second row unless a coupon is held. With 2 columns, that
        // row is children 2 and 3 (rowId times columnCount plus i).
        for (int i = 0; i < columnCount; i++) {
            View view = gridLayout.getChildAt(rowId * columnCount + i);
            view.setVisibility(OrderDB.coupon == null? View.GONE:View.VISIBLE);
        }

        showScanInfo();
        if(OrderDB.coupon != null) {
            couponDelButton.setText(OrderDB.coupon.couponNumber);
        }
    }

    // ModifierPopupHelper.Host implementation
    @Override
    public OrderDB getOrderDB() { return orderDB; }

    @Override
    public void refreshCartTotals() {
        OrderDB.calculateTotal();
        refreshTotalAmount();
    }

    @Override
    public View getPopupAnchor() { return findViewById(android.R.id.content); }

    @Override
    public PopupWindow getPopupWindow() { return popupWindow; }

    @Override
    public View getPopupView() { return popupView; }

    @Override
    public ModifierAdapter getModifierAdapter() { return modifierAdapter; }

    @Override
    public RecyclerView getModifierRecyclerView() { return modifierGroupRecyclerView; }

    @Override
    public QuantityLayout getModifierQuantityLayout() { return modifierQuantityLayout; }

    @Override
    public Context getHostContext() { return context; }

    @Override
    public void onModifierListUpdated() { modifierAdapter.notifyDataSetChanged(); }

    @Override
    public void showModifierValidationError(String str) {
        try {
            JSONObject error = new JSONObject(str);
            MsgBox.showDialog(CartActivity.this, 1, error.getString("message"), error.getString("title"), "");
        } catch (Exception e) {
            MsgBox.showDialog(CartActivity.this, 1, str, getResources().getString(R.string.error), "");
        }
    }

}
