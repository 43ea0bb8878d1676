/*
 * Keeps the kiosk's single current order in static state and turns it into the JSON order sent to
 * the server. Each cart line is a Product that prices itself from its base price, selected
 * modifiers, item discount and taxes into its own list of total codes. The static calculateTotal
 * then sums every line's codes into the order totals and applies the order discount. Combo choices
 * become separate child lines whose referenceItemID holds the parent line's uniqueID, so they
 * follow the parent's quantity, show under it and are removed with it. initOrder must run first to
 * create the lists, and the send methods assign TransactionNo on the first send and build the
 * payload with getOrderData.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.icu.text.DecimalFormat;
import android.icu.text.DecimalFormatSymbols;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ca.mirafen.app.pkkiosk.ModifierDB.Item;
import ca.mirafen.app.pkkiosk.ModifierDB.Modifier;
import ca.mirafen.app.pkkiosk.TotalCodeDB.TotalCode;
import ca.mirafen.app.pkkiosk.util.Constant;
import ca.mirafen.app.pkkiosk.util.LocaleHelper;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost all order state is static, so every OrderDB instance and every Product line reads and
 * writes the same order. An instance only adds the Context used to look up localized strings.
 */
public class OrderDB {
    private static final String TAG = "OrderDB";
    /**
     * Format-then-parse rounds to cents, e.g. 3.14159 becomes 3.14. The format always uses '.' as
     * the decimal separator, whatever the default locale, so the round trip holds.
     */
    private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat( "#0.00", new DecimalFormatSymbols( Locale.US ) );
    /**
     * Rounds each computed tax to six decimals before it is stored or added to totals, for example
     * 1.4040000000000001 becomes 1.404. Cents rounding happens later, when totals are reported.
     */
    private static DecimalFormat ITEMTAXDECIMAL_FORMAT = new DecimalFormat( "#0.000000", new DecimalFormatSymbols( Locale.US ) );

    // -------------------------------------------------------------------------
    // Language
    public  static final String ENGLISH = "en";
    public  static final String CHINESE = "zh";
    /**
     * Shared by all instances and lines. The display and validation methods read it to choose
     * between the Name1 and Name2 text of products, modifiers and groups.
     */
    public static String language = ENGLISH;

    // -------------------------------------------------------------------------
    // OrderType
    public static final String DINE_IN = "Dine";
    public static final String TAKEOUT = "Takeout";

    public static String ewalletFormData = "";

    // -------------------------------------------------------------------------
    // Order
    public synchronized void setOrderType(String type) {
        orderType = type;
    }

    /**
     * Also saves the choice to storage when storage is available, so the constructor can restore
     * it on the next start.
     */
    public synchronized void setLanguage(String lang) {
        language = lang;
        if (Storage.func != null) {
            Storage.func.saveStorage(Constant.Storage_App_Language, lang);
        }
    }

    public String getLanguage() {
        return language;
    }


    /**
     * Passes the order's chosen language to LocaleHelper, so strings follow the kiosk language
     * setting and not only the Context.
     */
    public String getLocalizedString(int resId) {
        return LocaleHelper.getString(context, language, resId);
    }

    /**
     * One non-zero tax applied to a line. ItemTaxAmount is already rounded to six decimals, and
     * taxOntax carries the tax's InTax value.
     */
    class ProductTax {
        public String  TaxID;
        public String  TaxName;
        public String  TaxType;
        public Double  ItemTaxAmount;
        public int     taxOntax = 0;

        public ProductTax      ( String TaxID, String TaxName, String TaxType, Double ItemTaxAmount, int taxOntax) {
            this.TaxID = TaxID;
            this.TaxName = TaxName;
            this.TaxType = TaxType;
            this.ItemTaxAmount = ItemTaxAmount;
            this.taxOntax = taxOntax;
        }
    }
    /**
     * Both values are set only when getOrderData runs with isUpdate 0, which is the first send of
     * a transaction. Later updates reuse them, so CreateDateTime stays fixed.
     */
    public static  String initDateTime;
    public static  Long   initTimestamp;

    /**
     * One tender applied to the order. Building one is also the accounting step, because the
     * constructor adds its amount to the order's paidAmount.
     */
    class Payment {
        public JSONObject json;
        public String  id;
        public String  ComputerName;
        public String  Type;
        public String  Method;
        public Double  CheckAmount;
        public Double  PaymentAmount;
        public Double  Due;
        public Double  Surcharge;
        public Double  ChangeAmount;
        public Double  PennyRounding;
        public Double  Points;
        public String  Status;
        public String  DateTime;
        public String  StatusDateTime;
        public String  PaymentGateway;
        public String  Remarks;
        public Double  Tips;
        public String  CustomerCard;

        public Payment( PaymentDB.Payment pay,
                        String OptionType,
                        double Amount,
                        double paid,
                        double surcharge,
                        double point,
                        String gateway,
                        double pennyRound,
                        String notes, double tips,
                        String customerCart
                        )
        {
            Date currentDate = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = dateFormat.format(currentDate);
            json = new JSONObject();

            id = UUID.randomUUID().toString();
            ComputerName = Storage.func.readStorage(Constant.Storage_Terminal_ID, "");
            Type = "Payment";

            // A null payment method is recorded with the method name "FreePay".
            if (pay == null) { Method = "FreePay"; }
            else { Method = pay.ID; }

            CheckAmount = Amount;
            // Updates the shared paidAmount as soon as the payment is built, then works out what
            // is still owed. Example: totalAmount 20.00, earlier payments 5.00 and Amount 10.00
            // give paidAmount 15.00 and Due 5.00. removePayment subtracts CheckAmount again.
            paidAmount = paidAmount + Amount;
            Due = totalAmount - paidAmount;
            Due = Double.parseDouble(OrderDB.DECIMAL_FORMAT.format(Due));
            PaymentAmount = paid;
            ChangeAmount = 0.0;
            Surcharge = surcharge;
            Points = point;
            Status = OptionType;
            DateTime = formattedDate;
            StatusDateTime = formattedDate;
            PaymentGateway = gateway;
            PennyRounding = pennyRound;
            Remarks = notes;
            Tips = tips;
            CustomerCard = customerCart;

            // The JSON carries neither id nor the DateTime string. id stays on the object so
            // removePayment can find it.
            try {
                json.put("ComputerName", ComputerName);
                json.put("Type", Type);
                json.put("Method", Method);
                json.put("CheckAmount", CheckAmount);
                json.put("Due", Due);
                json.put("PaymentAmount", PaymentAmount);
                json.put("ChangeAmount", ChangeAmount);
                json.put("Surcharge", Surcharge);
                json.put("Points", Points);
                json.put("Status", Status);
                // Sent as whole Unix seconds, unlike the formatted text kept in the StatusDateTime
                // field.
                json.put("StatusDateTime", (int) (currentDate.getTime() / 1000L));
                json.put("PaymentGateway", PaymentGateway);
                json.put("PennyRounding", PennyRounding);
                json.put("Remarks", Remarks);
                json.put("Tips", Tips);
                json.put("CustomerCard", CustomerCard);
            } catch (JSONException e) {
                // A JSON failure is only logged. The payment still exists and paidAmount has
                // already changed.
                e.printStackTrace();
            }
        }
    }

    /**
     * One cart row: a root item, or a combo child tied to a root through referenceItemID and
     * comboSlotItemIDn. Its amounts are recomputed from scratch by calculateTotal whenever
     * quantity, modifiers or discounts change.
     */
    class Product {
        MenuDB.Product product;
        double         SalePrice;                //Sale Price
        int            Quantity;
        double         Discount;
        double         Subtotal;
        double         Total;                    //after tax
        double         Tax;
        double         Fee;
        double         modifierAmount;
        /**
         * This line's share of a percent order discount, reported per item in the payload. It is
         * not subtracted from Total, because the order-level discount is applied in the static
         * calculateTotal.
         */
        double         OrderDiscountAmount;
        List<TaxDB.Tax> taxes;
        List<ModifierDB.Modifier> modifiers;
        /**
         * Selected modifier items in the order they were chosen. This includes combo slot items,
         * whose price is carried by the child product line and not by modifierAmount.
         */
        ArrayList<ModifierDB.Item> modifierItems = new ArrayList<ModifierDB.Item>();
        public Coupon  ItemCoupon;
        double         ItemDiscountAmount = 0.00;
        double         ItemDiscountValue = 0.00;
        String         ItemDiscountType = "$";
        String         ItemDiscountName1 = "";
        String         ItemDiscountName2 = "";
        public boolean ModifierAdded = true;
        List<ProductTax> taxList;
        /**
         * Line-level total codes filled by calculateTotal: taxes by code, plus sub_total and
         * total. The static calculateTotal adds them into the order totals by code.
         */
        List<TotalCodeDB.TotalCode> totals;
        public String referenceItemID  = null;   // "-1" for root item
        public int    comboSlotItemIDn = 0;  // 附属combo商品时，所属combo的item id
        /**
         * Random per line, so two lines of the same menu product stay distinct. Child lines store
         * this value in referenceItemID.
         */
        String uniqueID = UUID.randomUUID().toString();

        /**
         * Null, empty or "-1" all mark a top-level line. Any other value is the parent line's
         * uniqueID.
         */
        public boolean isRootItem() {
            return referenceItemID == null || referenceItemID.isEmpty()|| "-1".equals(referenceItemID);
        }

        /**
         * Loads the product's modifier groups sorted by SortOrder and its taxes. setQuantity then
         * runs the first price calculation. modifiers stays null when the product has no
         * modifiers, which is why several methods check it for null.
         */
        Product( MenuDB.Product myProduct, int Qty)  //get modifier here.
        {
            TaxDB      taxDB      = LocalDB.getTaxDB();
            product  = myProduct;
            SalePrice = myProduct.Price;

            if (myProduct.hasModifier()) {
                ModifierDB modifierDB = LocalDB.getModifierDB();
                modifiers     = modifierDB.getModifier( myProduct.Modifiers);
                modifiers.sort(Comparator.comparingInt(m -> m.SortOrder));
            }

            modifierItems = new ArrayList<>();

            taxes     = taxDB.getProductTaxes(myProduct.TaxTypeIDn);
            modifierAmount = 0.00;
            setQuantity( Qty );

        }


        /**
         * Runs at the start of every calculateTotal. It fetches the total code list again and
         * zeroes this line's amounts, so each calculation starts fresh instead of adding onto the
         * previous one.
         */
        public void initAmount() {
            TotalCodeDB totalCodeDB = LocalDB.getTotalCodeDB();
            totals = totalCodeDB.getTotalCode();
            Discount = 0;
            Subtotal = 0.0;
            Total    = 0.0;
            Tax      = 0.0;
            Fee      = 0.0;
            OrderDiscountAmount = 0.0;
        }

        /**
         * Appends the item and, for a priced item, reprices the line by calling setQuantity with
         * the unchanged quantity. Combo slot items return right after the append: their price
         * lives on the child line, and no group limit is enforced for them here.
         */
        public void addModifierItem(ModifierDB.Item item) {
            modifierItems.add(item);

            if (item.isCombo) {
                return;
            }
            
            if (item.Price != 0) {
                int Qty = this.Quantity;
                this.modifierAmount += item.Price;
                this.setQuantity( Qty );
            }

            // 更新SelectedMin/Max生效, 如果当前modifier是某个item所属的, 并且maxSelect > 0, 将前一个同组的"选中" item去掉
            Modifier mod = null;
            // Finds the group that contains this item by IDn. There is no break, so if several
            // groups hold the same IDn, the last one wins.
            for ( Modifier m : this.modifiers) {
                for (Item i : m.itemList) {
                    if (i.IDn == item.IDn) {
                        mod = m;
                    }
                }
            }

            // The count reads isSelected flags, which this method does not set for the new item.
            // The caller must mark it selected first, or the limit check misses it.
            if (mod != null && mod.MaxSelectedItems > 0) {
                int selectedItems = 0;
                for (Item i : mod.itemList) {
                    if (i.isSelected) {
                        selectedItems++;
                    }
                }

                // Example: a group with MaxSelectedItems 1 has A selected, and B is added already
                // marked selected. The count is 2, so A, the first other selected item, is removed
                // from modifierItems, deselected, and its price is taken off through
                // removeModifierItem.
                if (selectedItems > mod.MaxSelectedItems) {
                    ModifierDB.Item findTheItem = null;
                    for (Item i : mod.itemList) {
                        if (i.isSelected && i.IDn != item.IDn) {
                            findTheItem = i;
                            break;
                        }
                    }

                    if (findTheItem != null) {
                        for (int i = 0; i < this.modifierItems.size(); i++) {
                            if (this.modifierItems.get( i ).IDn == findTheItem.IDn ) {
                                this.removeModifierItem( i );
                                findTheItem.isSelected = false;
                                break;
                            }
                        }
                    }

                    return;
                }
            }
        }

        /**
         * Takes the item out by its position in modifierItems. It does not change the item's
         * isSelected flag unless the item is a combo slot.
         */
        public void removeModifierItem(int index) {
            ModifierDB.Item item = this.modifierItems.get( index );
            this.modifierItems.remove( index );
            
            // For a combo slot, the attached child line is dropped from the order through
            // removeComboForSlot. modifierAmount is left alone because the slot price was never
            // added to it.
            if (item.isCombo) {
                item.isSelected = false;
                LocalDB.getOrderDB().removeComboForSlot(this, item.IDn);
                return;
            }
            
            if (item.Price != 0) {
                int Qty = this.Quantity;
                modifierAmount -= item.Price;
                setQuantity(Qty);
            }



        }

        /**
         * Rebuilds modifierAmount from scratch as the sum of non-combo item prices. Use it after
         * modifierItems is replaced in bulk, where the add and remove bookkeeping did not run.
         */
        public void refreshModifierAmount() {
            if (this.modifierItems == null) {
                this.modifierAmount = 0.0;
                return;
            }
            this.modifierAmount = this.modifierItems.stream()
                    .filter(item -> !item.isCombo)
                    .mapToDouble(item -> item.Price)
                    .sum();
        }

        /** 主套餐数量变化时的数量同步 兼加菜comobo主商品 */
        public void syncComboChildrenQuantity() {
            // Gives every child line that points at this root the root's quantity. Each child's
            // setQuantity reprices that child and the order, and returns at once from its own sync
            // call because children are not roots.
            if (!this.isRootItem() || products == null) return;
            for (Product child : products) {
                if (this.uniqueID.equals(child.referenceItemID)) {
                    child.setQuantity(this.Quantity);
                }
            }
        }

        /**
         * Checks the modifier rules of the child line behind each selected combo slot and returns
         * the first child error as JSON text, or "" if every child passes or has no line.
         */
        public String checkComboChildrenModifiers() {
            if (this.modifierItems == null) return "";
            for (ModifierDB.Item slot : this.modifierItems) {
                if (!slot.isCombo || !slot.isSelected) continue;
                Product combo = LocalDB.getOrderDB().findComboForSlot(this.uniqueID, slot.IDn);
                if (combo == null) continue;
                String err = combo.checkProductModifier();
                if (!err.isEmpty()) return err;
            }
            return "";
        }

        /**
         * Joins the names of all selected items, combo slots included, with " / ". It uses Name2
         * when the language is "zh" and Name1 otherwise. An empty selection gives "".
         */
        public String getModifierItemString() {
            String selectedItems = "";
            for (int i = 0; i < modifierItems.size(); i++) {
                ModifierDB.Item tmpItem = modifierItems.get( i );

                if (selectedItems.isEmpty()) {
                    if (language.equals( CHINESE )) {
                        selectedItems = tmpItem.Name2;
                    } else {
                        selectedItems = tmpItem.Name1;
                    }
                } else {
                    if (language.equals( CHINESE )) {
                        selectedItems = selectedItems + " / " + tmpItem.Name2;
                    } else {
                        selectedItems = selectedItems + " / " + tmpItem.Name1;
                    }
                }
            }

            return selectedItems;

        }

        /**
         * Replaces the selection with defaults. For each group that needs a minimum, is not of
         * type Combo, and while AutoModifier is "Enable", the first items that are not sold out
         * are picked until the minimum is reached. Every other group has all its items deselected.
         * modifierAmount is not updated here, so callers follow with refreshModifierAmount.
         */
        public void setDefaultProductModifier() {
            if (modifiers == null) return;
            modifierItems = new ArrayList<>();

            for ( Modifier modifier : modifiers ) {
                if ( modifier.MinSelectedItems > 0 && !modifier.Type.equals( "Combo" ) && SettingDB.AutoModifier.equals( "Enable" ) ) {
                    int itemCount = 0;
                    for ( int i = 0; i < modifier.itemList.size(); i++ ) {
                        // Example: MinSelectedItems 2 and items [sold out, A, B, C] select A and
                        // B. With fewer available items than the minimum, every available item is
                        // picked and validation later reports the group.
                        if ( modifier.itemList.get( i ).Soldout == 0) {
                            modifier.itemList.get( i ).isSelected = true;
                            modifierItems.add(modifier.itemList.get(i));
                            itemCount++;
                            if (itemCount >= modifier.MinSelectedItems) {
                                break;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < modifier.itemList.size(); i++) {
                        modifier.itemList.get( i ).isSelected = false;
                    }
                }
            }
        }

        /**
         * Counts the selected items in each group in order and stops at the first group below its
         * minimum or above its maximum. It returns JSON text with a localized title and the group
         * name, or "" if nothing is wrong. A limit of 0 means no limit.
         */
        public String checkProductModifier() {
            if (modifiers == null) return "";
            JSONObject err = null;

            for ( Modifier m : modifiers) {
                int tmpCount = 0;

                for (Item i : m.itemList) {
                    if (i.isSelected) {
                        tmpCount++;
                    }
                }

                if ( m.MinSelectedItems > 0 && tmpCount < m.MinSelectedItems) {
                    // Only "en" gets Name1 here, and every other language gets Name2.
                    if (ENGLISH.equals(language)) {
                        try {
                            err = new JSONObject();
                            err.put("title", getLocalizedString(R.string.Too_Few));
                            err.put("message", m.Name1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            err = new JSONObject();
                            err.put("title", getLocalizedString(R.string.Too_Few));
                            err.put("message", m.Name2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                if ( m.MaxSelectedItems > 0 && tmpCount > m.MaxSelectedItems) {
                    if (ENGLISH.equals(language)) {
                        try {
                            err = new JSONObject();
                            err.put("title", getLocalizedString(R.string.Too_Many));
                            err.put("message", m.Name1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            err = new JSONObject();
                            err.put("title", getLocalizedString(R.string.Too_Many));
                            err.put("message", m.Name2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }

            // A combo child's error is returned before this line's own group error. A line without
            // modifiers returns "" earlier, so its combo children are not checked.
            String comboErr = checkComboChildrenModifiers();
            if (!comboErr.isEmpty()) return comboErr;
            return err != null ? err.toString() : "";  //return error JSON string.
        }

        /**
         * Raises a quantity below the product's MinQty to MinQty, for example a request for 1 with
         * MinQty 2 stores 2. The stored quantity is returned. Children are synced before the line
         * and the order are repriced, so the order total sees the children's new amounts.
         */
        public int setQuantity( int quantity) {
            this.Quantity = product.MinQty > quantity ? product.MinQty : quantity;
            this.syncComboChildrenQuantity();
            this.calculateTotal();
            OrderDB.calculateTotal();
            return this.Quantity;
        }

        public int getQuantity() {
            return Quantity;
        }

        /**
         * 购物车明细展示的行金额：根品项含其下子项（Combo选中product、加菜Combo商品）的小计之和；单品项仅本身小计。
         * 不含 order 级折扣，避免重复叠加。
         */
        public double getCartDisplaySubtotal() {
            // Only a root adds its children's subtotals. Example: a root at 8.50 with children at
            // 2.00 and 1.25 shows 11.75. A child line returns its own subtotal.
            double total = this.Subtotal;
            if (!this.isRootItem() || products == null) return total;
            for (Product child : products) {
                if (this.uniqueID.equals(child.referenceItemID)) {
                    total = total + child.Subtotal;
                }
            }
            return Double.parseDouble(DECIMAL_FORMAT.format(total));
        }


        /**
         * Builds the cart label: the names of non-combo modifiers, then for a root each child
         * line's name, with the child's own modifiers in parentheses. Example: "Large / Coke (No
         * Ice)". Names use Name2 for "zh", and an empty result is "".
         */
        public String getModifierStr() {
            List<String> names = new ArrayList<>();
            if (this.modifierItems != null) {
                for (ModifierDB.Item item : this.modifierItems) {
                    if (item.isCombo) continue;
                    names.add(language.equals( "zh")
                            ? item.Name2
                            : item.Name1);
                }
            }
            if (products != null && this.isRootItem()) {
                for (Product child : products) {
                    if (!this.uniqueID.equals(child.referenceItemID)) continue;
                    String childName = language.equals("zh")
                            ? child.product.Name2
                            : child.product.Name1;
                    String childMods = child.getModifierStr();
                    if (childMods.isEmpty()) {
                        names.add(childName);
                    } else {
                        names.add(childName + " (" + childMods + ")");
                    }
                }
            }

            return String.join(" / ", names);
        }





        /**
         * Only stores the discount. Type "%" treats value as a percent of the line, "$" as a fixed
         * amount off the whole line, and any other type applies nothing. Both the line and the
         * order are then repriced.
         */
        public void setDiscount( String Type, float value, String Name1, String Name2 )
        {
            this.ItemDiscountValue = value;
            this.ItemDiscountType  = Type;
            this.ItemDiscountName1 = Name1;
            this.ItemDiscountName2 = Name2;

            calculateTotal();
            OrderDB.calculateTotal();
        }

        /**
         * An empty ItemDiscountType matches neither discount branch in calculateTotal, so the line
         * is priced without an item discount.
         */
        public void clearDiscount() {
            this.SalePrice         = product.Price;
            this.ItemDiscountAmount = 0.00;
            this.ItemDiscountValue = 0.00;
            this.ItemDiscountType  = "";
            this.ItemDiscountName1 = "";
            this.ItemDiscountName2 = "";

            calculateTotal();
            OrderDB.calculateTotal();
        }

        /**
         * Prices the line in order: item discount, subtotal clamped at zero, this line's share of
         * a percent order discount, then each tax. Taxes are added to Total, Tax and the matching
         * total code. The line's sub_total and total codes are set last, and Total is returned.
         */
        public double calculateTotal()
        {
            initAmount();

            if (this.ItemDiscountType.equals("%")) {
                // Example: price 5.00, modifiers 1.00, quantity 2 and 10% give an item discount of
                // 6.00 × 2 × 10 × 0.01 = 1.20.
                this.ItemDiscountAmount = Double.parseDouble( DECIMAL_FORMAT.format( (this.product.Price + modifierAmount) * this.Quantity * this.ItemDiscountValue * 0.01 ) );
                this.SalePrice          = Double.parseDouble( DECIMAL_FORMAT.format( (this.product.Price * this.Quantity - this.ItemDiscountAmount) / this.Quantity ) );
            }
            else if (this.ItemDiscountType.equals("$")) {
                // A dollar discount is rounded to cents and taken off the line as a whole, not per
                // unit. Example: value 3 on a 12.00 line leaves 9.00.
                this.ItemDiscountAmount = Double.parseDouble( DECIMAL_FORMAT.format( this.ItemDiscountValue ) );
                this.SalePrice          = (this.product.Price + modifierAmount) * this.Quantity - this.ItemDiscountAmount;
            }

            this.Subtotal = (this.product.Price + modifierAmount) * this.Quantity - this.ItemDiscountAmount;
            // Clamps an oversized discount. Example: 20.00 off a 12.00 line gives subtotal 0 and
            // lowers ItemDiscountAmount to 12.00, so the reported discount never exceeds the line.
            if ( this.Subtotal < 0) {
                this.Subtotal = 0.0;
                this.ItemDiscountAmount = (this.product.Price + modifierAmount) * this.Quantity;
            }
            
            this.Subtotal = Double.parseDouble(DECIMAL_FORMAT.format(this.Subtotal));

            this.Total           = this.Subtotal;

            if (OrderDB.DiscountType.equals("%")) {
                // 因为订单折扣是计算在Product里面的, 所以要注意计算正确.
                OrderDiscountAmount = Double.parseDouble(DECIMAL_FORMAT.format(this.Subtotal * OrderDB.DiscountValue / 100.0));
            }

            taxList = new ArrayList<>();
            for ( int i = 0; i < taxes.size(); i++) {
                TaxDB.Tax tax     = taxes.get(i);
                String    Code    = tax.TaxType;
                Double Value       = 0.0;

                if (tax.ValueType.equals("%")) {
                    // Discount was reset to 0 by initAmount, so the factor is 1 and the tax is
                    // TaxValue percent of the subtotal. Example: 13 on 10.80 gives 1.404000.
                    Value =  (tax.TaxValue * (this.Subtotal * ( 100 - this.Discount) * 0.01)) / 100;
                } else if (tax.ValueType.equals("$")) {
                    // A dollar tax is a fixed amount per unit, so 0.25 with quantity 3 adds 0.75.
                    Value = tax.TaxValue * this.Quantity;
                }

                Double roundedTax = Double.parseDouble(ITEMTAXDECIMAL_FORMAT.format(Value));
                
                // Zero taxes are skipped, so they appear neither in taxList nor in the totals.
                if (roundedTax != 0.0) {
                    this.taxList.add( new ProductTax(tax.ID, tax.TaxName, tax.TaxType, roundedTax, tax.InTax ));

                    for (int j = 0; j < this.totals.size(); j++) {
                        TotalCodeDB.TotalCode totalCode = this.totals.get(j);

                        // Adds the tax to the first total code whose Code equals the tax's
                        // TaxType. A tax with no matching code still counts toward Total and Tax.
                        if (Code.equals( totalCode.Code)) {
                            totalCode.Amount += roundedTax;
                            break;
                        }
                    }

                    this.Total = this.Total + roundedTax;
                    this.Tax   = this.Tax + roundedTax;
                }

            }

            for (int j = 0; j < this.totals.size(); j++) {
                TotalCodeDB.TotalCode totalCode = this.totals.get(j);
                // These overwrite, not add to, the line's sub_total and total codes. The total
                // code includes this line's taxes.
                if (totalCode.Code.equals( "sub_total")) {
                    totalCode.Amount = this.Subtotal;
                }
                if (totalCode.Code.equals( "total")) {
                    totalCode.Amount = this.Total;
                }
            }
            return this.Total;
        }

    }



    /**
     * Order-wide state, shared by every OrderDB instance and every Product line. initOrder resets
     * most of it, and the static calculateTotal rebuilds the derived amounts.
     */
    public static List<TotalCodeDB.TotalCode> totals;
    public static      VIP                            vip;
    public static      boolean                        vipPromptShown = false;
    /**
     * Sum of CheckAmount over the current payments. It is changed only by the Payment constructor
     * and removePayment, and is reset by initOrder.
     */
    public static      double                         paidAmount;
    public static      double                         totalAmount;
    public static      Coupon                         coupon;
    public static      ArrayList<Payment>             payments;
    public static      int                            totalItems;
    /**
     * Flat list holding roots and combo children together. A child follows its parent in display
     * and counting only through referenceItemID.
     */
    public static      ArrayList<Product>             products;
    public static      String                         orderType;
    public static      double                         subTotalAmount;
    public static      double                         subTotalDiscount;
    public static      double                         subTotalItemsCount;
    public static      double                         pennyRounding;
    /**
     * "%" or "$" for an order discount, "" for none. It is read both by the static calculateTotal
     * and by each line's calculateTotal.
     */
    public static      String                         DiscountType = "";
    public static      double                         DiscountValue = 0.00;
    public static      String                         DiscountName1 = "";
    public static      String                         DiscountName2 = "";
    public static      String                         DiscountByType = "";
    public static      double                         itemsTotalDiscount = 0.0;

    /**
     * Sent as-is in every item's Receipted field.
     */
    public static      int                            Receipted = 0;


    public static      double                         taxAmount;
    public static      double                         feeAmount;

    public static      String                         LocationID;
    public static      String                         TransactionNo;
    public static      double                         dollarDiscount;


    /**
     * Cart summary views. changeCartCount does nothing until setItemCountTextView has provided
     * them.
     */
    public static TextView itemCountTextView;
    public static TextView cartTotalTextView;
    public static TextView cartDiscountTextView;

    Context context;

    /**
     * Restores the saved language when storage is available and the stored value is not empty.
     * Otherwise the current static language stays.
     */
    public OrderDB( Context context)
    {
        this.context = context;
        if (Storage.func != null) {
            String stored = Storage.func.readStorage(Constant.Storage_App_Language, ENGLISH);
            if (stored != null && !stored.isEmpty()) {
                language = stored;
            }
        }
    }

    /**
     * Must run before lines or payments are added, because it creates the lists that those methods
     * append to without null checks.
     */
    public void initOrder() {
        Log.d(TAG, "initOrder");

        TotalCodeDB totalCodeDB = LocalDB.getTotalCodeDB();
        products       = new ArrayList<Product>();
        totals         = totalCodeDB.getTotalCode();
        payments       = new ArrayList<Payment>();
        totalItems     = 0;
        totalAmount    = 0.0;
        subTotalAmount = 0.0;
        paidAmount     = 0.0;
        pennyRounding  = 0.0;
        coupon         = null;
        vip            = null;
        vipPromptShown = false;
        itemsTotalDiscount = 0.0;

        // Runs once the lists and totals exist, so the cart views refresh to an empty order.
        changeCartCount();
        LocationID         = SettingDB.LOCATION_ID;
        TransactionNo      = "";
        subTotalItemsCount = 0.0;
        dollarDiscount     = 0.0;
        subTotalDiscount   = 0.0;
        DiscountValue      = 0.00;
        DiscountType       = "";
    }

    /**
     * The line is added to the order before defaults are applied. When the product has modifiers,
     * the default selection is made, modifierAmount rebuilt and both the line and the order
     * repriced, so the returned line already includes its defaults.
     */
    public Product addProduct(MenuDB.Product myProduct, int Quantity)
    {
        Product p = new Product(myProduct, Quantity);
        products.add(p);
        calculateTotal();
        changeCartCount();

        if (myProduct.hasModifier()) {
            p.setDefaultProductModifier();
            p.refreshModifierAmount();
            p.calculateTotal();
            calculateTotal();
            changeCartCount();
        }

        return p;
    }

    /** 在 products 中按 referenceItemID + comboSlotItemIDn 查找 combo 附属 product。 */
    public Product findComboForSlot(String parentUniqueID, int slotItemIDn) {
        // Returns the first line whose parent id and slot IDn both match, or null when none
        // matches or the list does not exist yet.
        if (products == null || parentUniqueID == null) return null;
        for (Product p : products) {
            if (parentUniqueID.equals(p.referenceItemID) && p.comboSlotItemIDn == slotItemIDn) {
                return p;
            }
        }
        return null;
    }

    /** 从 products 中移除所有 parent.uniqueID 的 combo 附属 product，并清空 parent 的 isCombo modifier item。 */
    public void removeAllComboChildren(Product parent) {
        if (products == null || parent == null) return;
        // Walks backwards so removing an element does not shift the next one past the loop.
        for (int i = products.size() - 1; i >= 0; i--) {
            if (parent.uniqueID.equals(products.get(i).referenceItemID)) {
                products.remove(i);
            }
        }
        // Drops every combo slot item from the parent and deselects it, keeps the other items in
        // order, then rebuilds modifierAmount from what is left.
        if (parent.modifierItems != null) {
            ArrayList<ModifierDB.Item> kept = new ArrayList<>();
            for (ModifierDB.Item item : parent.modifierItems) {
                if (!item.isCombo) {
                    kept.add(item);
                } else {
                    item.isSelected = false;
                }
            }
            parent.modifierItems = kept;
        }
        parent.refreshModifierAmount();
        calculateTotal();
        changeCartCount();
    }

    /** 从 products 中移除 parent 下特定 comboSlotItemIDn 的 combo 附属 product。 */
    public void removeComboForSlot(Product parent, int slotItemIDn) {
        // Removes every child for that slot but leaves the parent's modifierItems alone.
        // removeModifierItem has already taken the slot item out before calling this.
        if (products == null || parent == null) return;
        for (int i = products.size() - 1; i >= 0; i--) {
            Product p = products.get(i);
            if (parent.uniqueID.equals(p.referenceItemID) && p.comboSlotItemIDn == slotItemIDn) {
                products.remove(i);
            }
        }
        calculateTotal();
        changeCartCount();
    }

    /** 为 combo 类 modifier item 创建并添加一个 combo 附属商品。 */
    public Product addComboProduct(Product parent, ModifierDB.Item comboSlot) {
        MenuDB menuDB = LocalDB.getMenuDB();
        // The menu product is built with the slot's price, so the child line is priced at the slot
        // price rather than the product's usual price.
        MenuDB.Product menuProduct = menuDB.createComboMenuProduct(comboSlot.ProductIDn, comboSlot.Price);
        if (menuProduct == null) {
            Log.w(TAG, "addComboProduct: unknown ProductIDn " + comboSlot.ProductIDn);
            return null;
        }

        Product p = new Product(menuProduct, parent.Quantity);    // Product 非 static inner class, 实例化需通过外层 OrderDB
        // The child starts at the parent's quantity, and syncComboChildrenQuantity keeps it in
        // step afterwards.
        p.referenceItemID  = parent.uniqueID;
        p.comboSlotItemIDn = comboSlot.IDn;
        products.add(p);

        if (menuProduct.hasModifier()) {
            p.setDefaultProductModifier();
            p.refreshModifierAmount();
            p.calculateTotal();
        }

        calculateTotal();
        changeCartCount();
        return p;
    }

    /**
     * Root products only, in products list order.
     */
    public static ArrayList<Product> getRootProducts() {
        ArrayList<Product> roots = new ArrayList<>();
        if (products == null) return roots;
        for (Product p : products) {
            if (p.isRootItem()) roots.add(p);
        }
        return roots;
    }

    /**
     * Index of {@code product} among root rows only; -1 if {@code product} is an attachment.
     */
    public static int indexOfRootProduct(Product product) {
        return getRootProducts().indexOf(product);
    }

    /**
     * Removes the line and every line that names it as parent, so deleting a combo root also
     * deletes its children. If nothing matches, it logs and leaves the totals as they were.
     */
    public void removeProduct(Product myProduct)
    {
        boolean findIt = false;

        for ( int i = products.size() - 1; i >= 0; i--) {
            Product theProduct = products.get(i);

            if ( theProduct.uniqueID.equals( myProduct.uniqueID ) || myProduct.uniqueID.equals( theProduct.referenceItemID )) {
                findIt = true;
                products.remove( i );
                continue;
            }
        }

        if (!findIt) {
            Log.w(TAG, "removeProduct: can't find product. " + myProduct.toString());
            return;
        }
        calculateTotal();
        changeCartCount();
    }

    /**
     * Checks the local tables in a fixed order and stops at the first empty one with a toast, so
     * at most one missing table is reported per call.
     */
    public boolean checkDependency()
    {
        Log.d(TAG, "checkDependency ...");

        CategoryDB categoryDB = LocalDB.getCategoryDB();
        if (!categoryDB.hasData()) {
            MainActivity.showToast( "No Category Data");
            Log.d(TAG, "No Category Data");
            return false;
        }

        ProductDB productDB = LocalDB.getProductDB();
        if (!productDB.hasData()) {
            MainActivity.showToast( "No Product Data");
            Log.d(TAG, "No Product Data");
            return false;
        }

        MenuDB menuDB      = LocalDB.getMenuDB();
        if (!menuDB.hasData()) {
            MainActivity.showToast( "No Menu Data");
            Log.d(TAG, "No Menu Data");
            return false;
        }

        TaxDB taxDB        = LocalDB.getTaxDB();
        if (!taxDB.hasData()) {
            MainActivity.showToast( "No Tax Data");
            Log.d(TAG, "No Tax Data");
            return false;
        }

        ModifierDB modifierDB = LocalDB.getModifierDB();
        if (!modifierDB.hasData()) {
            MainActivity.showToast( "No Modifier Data");
            Log.d(TAG, "No Modifier Data");
            return false;
        }

        TableDB tableDB    = LocalDB.getTableDB();
        if (!tableDB.hasData()) {
            MainActivity.showToast( "No Table Data");
            Log.d(TAG, "No Table Data");
            return false;
        }

        TotalCodeDB totalCodeDB = LocalDB.getTotalCodeDB();
        if (!totalCodeDB.hasData()) {
            MainActivity.showToast( "No TotalCode Data");
            Log.d(TAG, "No TotalCode Data");
            return false;
        }

        PaymentDB paymentDB = LocalDB.getPaymentDB();
        if (!paymentDB.hasData()) {
            MainActivity.showToast( "No Payment Data");
            Log.d(TAG, "No Payment Data");
            return false;
        }

        Log.d(TAG, "checkDependency OK");
        return true;
    }


    /**
     * Builds the full payload from the current static state: one entry per line (roots and combo
     * children), order coupon, ewallet, discount, totals, header fields and payments. isUpdate 0
     * also stamps the creation time. A JSON error stops filling and returns what was built so far.
     */
    public JSONObject getOrderData(int isUpdate) {
        JSONObject order = new JSONObject();
        try {
            Date currentDate = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Long timestamp = System.currentTimeMillis() / 1000;
            String formattedDate = dateFormat.format(currentDate);

            if (isUpdate == 0) {
                OrderDB.initTimestamp = timestamp;
                OrderDB.initDateTime  = formattedDate;
            }

            JSONArray items = new JSONArray();
            for (Product product : products) {
                JSONObject item = new JSONObject();



                double ModifierAmount = 0.0;
                String ModifierString = "";

                double tax_total = 0.00;
                JSONArray taxes = new JSONArray();
                for (ProductTax tax : product.taxList) {
                    JSONObject t = new JSONObject();
                    t.put("TransactionNo"       , TransactionNo);
                    t.put("TransactionItemIDn"  , product.product.IDn);
                    t.put("TaxID"               , tax.TaxID);
                    t.put("TaxName"             , tax.TaxName);
                    t.put("TaxType"             , tax.TaxType);
                    t.put("ItemTaxAmount"       , tax.ItemTaxAmount);
                    
                    t.put("taxOntax"            , tax.taxOntax);
                    t.put("UnixTimestamp"       , timestamp);

                    taxes.put(t);
                    // Each tax is rounded to cents before summing. Example: 0.651 and 0.327 give
                    // 0.65 + 0.33 = 0.98.
                    tax_total = tax_total + Double.parseDouble(DECIMAL_FORMAT.format(tax.ItemTaxAmount));
                }

                JSONArray SelectedCombo   = new JSONArray();
                // A root lists each of its child lines here, numbered by comboSort from 0. The
                // children are also sent as their own items with Type "Combo-Product".
                if (product.isRootItem() && products != null) {
                    int comboSort = 0;
                    for (Product comboChild : products) {
                        if (!product.uniqueID.equals(comboChild.referenceItemID)) continue;

                        ModifierDB.Item slotItem = null;
                        for (ModifierDB.Item mi : product.modifierItems) {
                            if (mi.IDn == comboChild.comboSlotItemIDn) { slotItem = mi; break; }
                        }

                        JSONObject c = new JSONObject();
                        // Slot details come from the parent's matching modifier item when it is
                        // found. Otherwise they come from the child line itself, using its
                        // SalePrice.
                        if (slotItem != null) {
                            c.put( "ID",    slotItem.IDn );
                            c.put( "Name1", slotItem.Name1 );
                            c.put( "Name2", slotItem.Name2 );
                            c.put( "Price", slotItem.Price );
                        } else {
                            c.put( "ID",    comboChild.comboSlotItemIDn );
                            c.put( "Name1", comboChild.product.Name1 );
                            c.put( "Name2", comboChild.product.Name2 );
                            c.put( "Price", comboChild.SalePrice );
                        }
                        c.put( "ProductIDn",  comboChild.product.productIDn );
                        c.put( "Type",        "Combo" );
                        c.put( "seq",         "0" );
                        c.put( "SortOrder",   Integer.toString( comboSort++ ) );
                        c.put( "Status",      "1" );
                        c.put( "RobotLv",     "" );
                        c.put( "showname",    "" );
                        c.put( "Qty",         comboChild.Quantity );
                        c.put( "Total",       Double.parseDouble( DECIMAL_FORMAT.format( comboChild.Subtotal ) ) );
                        SelectedCombo.put(c);
                    }
                }

                JSONArray SelectedModifiers = new JSONArray();
                // SortOrder is the item's index in modifierItems. Skipped combo items leave gaps,
                // for example 0 and 2.
                for (int i = 0; i < product.modifierItems.size(); i++) {
                    ModifierDB.Item tmpItem = product.modifierItems.get( i );
                    if (tmpItem.isCombo) continue;   // combo 项走 SelectedCombo

                    JSONObject m    = new JSONObject();

                    m.put("IDn"                 , tmpItem.IDn);
                    m.put("ID"                  , tmpItem.IDn);
                    m.put("ModifierGroupIDn"    , tmpItem.ModifierGroupIDn);
                    m.put("ModifierGroupID"     , tmpItem.ModifierGroupIDn);
                    m.put("Price"               , tmpItem.Price);
                    m.put("ProductIDn"          , tmpItem.ProductIDn);
                    m.put("Type"                , "Item");
                    m.put("seq"                 , "0");
                    m.put("SortOrder"           , Integer.toString(i));
                    m.put("Status"              , "1");
                    m.put("RobotLv"             , "");
                    m.put("showname"            , "");
                    m.put("Qty"                 , product.Quantity);
                    m.put("Total"               , Double.parseDouble(DECIMAL_FORMAT.format(tmpItem.Price * product.Quantity)));
                    m.put("Name1"               , tmpItem.Name1);
                    m.put("Name2"               , tmpItem.Name2);
                    m.put("ReferenceItemID"     , product.uniqueID);   // mod 引用它所修饰的 product 点餐 id
                    // JSONObject.put replaces an existing key, so each modifier is sent with Type
                    // "mod", not "Item".
                    m.put("Type"                , "mod");
                    m.put("com"                 , false);
                    m.put("SubTotal"            , tmpItem.Price * product.Quantity);

                    SelectedModifiers.put(m);
                    ModifierAmount += (tmpItem.Price) * product.Quantity;
                    // Builds one "0,<IDn>;" entry per modifier, for example "0,12;0,15;".
                    ModifierString = ModifierString + "0," + Integer.toString(tmpItem.IDn) + ";";
                }



                if (product.ItemCoupon != null) {
                    item.put("ItemCoupon", new JSONObject().put("couponNumber", product.ItemCoupon.couponNumber));
                }

                item.put("NoDiscount"           , 0);
                item.put("OrderDiscountType"    , "%");
                item.put("OrderDiscountValue"   , 0);
                item.put("QtyConfirmed"         , 1);
                item.put("OrderDiscountAmount"  , product.OrderDiscountAmount);
                item.put("TaxExempt"            , 0);
                item.put("Taxes",                taxes);
                item.put("TaxTypeIDn",          product.product.TaxTypeIDn);
                item.put("SelectedModifiers",  SelectedModifiers);
                item.put("SelectedCombo",     SelectedCombo);
                item.put("ItemTaxTotalAmount"   , DECIMAL_FORMAT.format(tax_total));
                item.put("ModifierAmount"       , Double.parseDouble(DECIMAL_FORMAT.format(ModifierAmount)));
                item.put("ModifierString"       , ModifierString);
                item.put("TransactionNo"        , TransactionNo);
                item.put("Type"                 , "Item");
                item.put("ProductIDn"           , product.product.IDn);
                item.put("UnitPrice"            , product.SalePrice);
                item.put("SalePrice"            , product.SalePrice);
                item.put("Qty"                  , product.Quantity);
                item.put("MinQty"               , product.product.MinQty);
                item.put("Name1"                , product.product.Name1);
                item.put("Name2"                , product.product.Name2);

                item.put("TransactionType"      , "Sale");
                item.put("Status"               , "Active");
                item.put("IsTakeOut"            , !orderType.equals(DINE_IN));
                item.put("id"                   , product.uniqueID);
                item.put("K"                    , "");
                item.put("OnHold"               , false);
                item.put("Receipted"            , OrderDB.Receipted);


                // These calls replace the earlier Type and set the parent link: -1 for a root, and
                // the parent's uniqueID for a child.
                if (product.isRootItem()) {
                    item.put("ReferenceItemID", -1);
                    item.put("Type", "Item");
                } else {
                    item.put("ReferenceItemID", product.referenceItemID);
                    item.put("Type", "Combo-Product");
                }

                item.put("Qty"                  , product.Quantity);
                item.put("ItemSubTotal"         , product.Subtotal);
                item.put("Discounted"           , 0);
                
                item.put("ItemDiscountAmount"   , product.ItemDiscountAmount);
                item.put("ItemDiscountValue"    , product.ItemDiscountValue);
                item.put("ItemDiscountType"     , product.ItemDiscountType);
                item.put("ItemDiscountName1"    , product.ItemDiscountName1);
                item.put("ItemDiscountName2"    , product.ItemDiscountName2);

                item.put("PriceOverrideFlag"    , 0);
                item.put("UnixTimestamp"        , timestamp);

                item.put("ItemNote"             , "");
                
                item.put("Deleted", "0");
                item.put("DeletedPrinted"       , "0");

                item.put("PriceGroup"           , product.product.PriceGroup);

                items.put(item);
            }

            if (coupon != null) {
                // An order-level coupon number is sent only when the coupon's type is "order" and
                // its mode does not contain "Tuan".
                if ( !coupon.type.equals("order") || coupon.mode.contains("Tuan")) ;

                else order.put("Coupon", new JSONObject().put("couponNumber", coupon.couponNumber));
            }

            if (vip != null) {
                JSONObject ewallet = new JSONObject();
                ewallet.put( "VipID"            , vip.vipID);
                ewallet.put( "CardNo"           , vip.vipNo);
                ewallet.put( "Name"             , vip.name);
                ewallet.put( "Email"            , vip.email);
                ewallet.put( "Phone"            , vip.phone);
                ewallet.put( "Balance"          , vip.balance);
                ewallet.put( "Points"           , vip.points);
                ewallet.put( "PointsAmount"     , vip.pointsAmount);
                order.put( "ewallet", ewallet);
            }

            order.put("items", items);

            JSONObject joOrderDiscountRecord = new JSONObject();
            joOrderDiscountRecord.put("Name1"       , "");
            joOrderDiscountRecord.put("Name2"       , "");
            joOrderDiscountRecord.put("Type"        , DiscountType);
            joOrderDiscountRecord.put("Value"       , DiscountValue);
            joOrderDiscountRecord.put("isTips"      , false);
            joOrderDiscountRecord.put("ByType"      , DiscountByType);
            order.put("OrderDiscountRecord"         , joOrderDiscountRecord);
            // The ewallet form data is attached only for a coupon whose ByType contains "Tuan".
            if (coupon != null && coupon.ByType.contains("Tuan")) {
                order.put("ewalletFormData", OrderDB.coupon.ewalletFormData);
            }

            JSONArray orderTotals = new JSONArray();
            // Reports every order total code with its amount rounded to cents, as left by the last
            // run of the static calculateTotal.
            for (TotalCode tt : totals) {
                JSONObject t = new JSONObject();
                t.put("Name1", tt.Name1);
                t.put("Name2", tt.Name2);
                t.put("TransactionNo", TransactionNo);
                t.put("Code", tt.Code);
                t.put("Amount", Double.parseDouble(DECIMAL_FORMAT.format(tt.Amount)));
                t.put("SortOrder", tt.SortOrder);
                t.put("UnixTimestamp", timestamp);
                orderTotals.put(t);
            }
            order.put("totals", orderTotals);

            order.put("TransactionNo" , TransactionNo);
            order.put("Type"          , "Sale");
            order.put("OrderNote"     , "From Kiosk");
            order.put("Kiosk"         , "");
            order.put("StoreName"     , LocationID);
            order.put("StationNo"     , Storage.func.readStorage(Constant.Storage_Station_No, "09") );
            order.put("ComputerName"  , Storage.func.readStorage(Constant.Storage_Terminal_ID, "") );

            // Status is 1 when payments plus penny rounding cover the total as charged (in cents),
            // with 0.001 slack for floating error. Example: total 10.02, paid 10.00 and rounding 0.02 give 1.
            if (Double.parseDouble(DECIMAL_FORMAT.format(totalAmount)) <= paidAmount + pennyRounding + 0.001) {
                order.put("Status"    , 1);
            } else {
                order.put("Status"    , 0);
            }
            

            order.put("changed"    , 1);
            order.put("updatecnt"  , 1);
            order.put("synccnt"    , 1);

            JSONObject orderDiscount = new JSONObject();
            orderDiscount.put("Type"          , DiscountType);
            orderDiscount.put("Value"         , String.valueOf(DiscountValue));
            order.put("OrderDiscount"         , orderDiscount);

            order.put("Gratuity"              , 0);
            order.put("GratuityTax"           , 0);
            order.put("GratuityRate"          , 0);
            order.put("GratuityTaxIDn"        , 0);

            order.put("ReferenceTransactionNo", "");

            order.put("TableIDn"              , (LocalDB.getTableDB()).getTableIDn());
            order.put("ToGo"                  , orderType.equals(DINE_IN) ? 0 : 1);

            order.put("Printed_1"             , 0);
            order.put("Printed_2"             , 0);
            order.put("Printed_3"             , 0);

            order.put("TotalAmount"           , Double.parseDouble(DECIMAL_FORMAT.format(totalAmount)));
            order.put("TotalItemCount"        , totalItems);
            order.put("SubTotalDiscount"      , String.valueOf(subTotalDiscount));
            order.put("DollarDiscount"        , String.valueOf(dollarDiscount));

            order.put("AllTaxTotalAmount"     , Double.parseDouble(DECIMAL_FORMAT.format(taxAmount)));
            order.put("SubTotalAmount"        , String.valueOf(subTotalAmount));
            order.put("ItemTotalCost"         , 0);
            order.put("ItemDiscountTotalAmount" , itemsTotalDiscount);
            // A new random id is created on every call, so repeated sends of the same transaction
            // carry different ids.
            order.put("id"                    , UUID.randomUUID());

            order.put("reloadFlag"            , false);
            order.put("ReloadBalance"         , 0.0);
            order.put("ReloadPoint"           , 0.0);
            order.put("ExtraPoint"            , 0.0);
            order.put("reloadProductIDn"      , 0);

            LocalDB.getMenuDB();
            order.put("MenuIDn"               , MenuDB.getMenuIDn());

            order.put("TableType2"            , orderType);

            order.put("Cashier"               , "Kiosk");
            order.put("UserIDn"               , 3);
            order.put("CustomerIDn"           , 0);

            order.put("UnixTimestamp"         , timestamp);
            order.put("StatusDateTime"        , formattedDate);
            order.put("CreateDateTime"        , initDateTime);

            order.put("Tips"                  , 0);
            order.put("CustomerCount"         , 0);
            order.put("DeliveryType"          , 0);
            order.put("DeliveryTime"          , "");
            order.put("DeliveryFee"           , 0);

            JSONArray pays = new JSONArray();
            for (Payment pay : payments) {
                pays.put(pay.json);
            }
            order.put("payments", pays);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return order;
    }

    /**
     * Adds up the quantity of the root lines for the given product. Combo children are not
     * counted.
     */
    public int getProductCounter(MenuDB.Product product) {
        int counter = 0;
        for (Product oProduct : products) {
            if ( !oProduct.isRootItem() ) continue;
            if (oProduct.product.productIDn == product.productIDn) {
                counter += oProduct.Quantity;
            }
        }

        return counter;
    }


    /**
     * Set by the send and cancel methods: "" when the call succeeded, otherwise the server
     * message, "No return data" or a parse error.
     */
    public String lastError;

    /**
     * The first call assigns a new TransactionNo and sends with update flag 0, and later calls
     * resend as updates. The return value is non-empty only when the reply is empty. A server or
     * parse error returns "" and is reported only in lastError.
     */
    public String sentOrderToBox() {
        lastError = "";

        int is_update = 1;
        if (TransactionNo.isEmpty()) {
            TransactionNo = generateOrderNumber();
            is_update = 0;
        }

        JSONObject Order = this.getOrderData(is_update);

        Log.d(TAG, "Send Order:" + Order.toString());
        String data = API.sendOrder(is_update, Order);
        if (data.isEmpty()) {
            lastError = "No return data";
            return lastError;
        }

        Log.d(TAG, "sentOrderToBox R :" + TransactionNo + "; " + data);

        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");

            if (status != 0) {
                lastError = rt.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            lastError = e.getMessage();
        }

        return "";

    }

    /**
     * Numbers and sends the order like sentOrderToBox and asks the server for receipt data. It
     * returns status 0 with the print data id, or status 1 with a message. An empty or non-JSON
     * reply fails to parse and becomes status 1.
     */
    public Map<String, Object> sendOrderAndGetReceipt() {
        lastError = "";

        int is_update = 1;
        if (TransactionNo.isEmpty()) {
            TransactionNo = generateOrderNumber();
            is_update = 0;
        }

        JSONObject Order = this.getOrderData(is_update);
        Map<String, Object> ret = new HashMap<>();

        Log.d(TAG, "sendOrderAndGetReceipt:" + Order.toString());

        // Having at least one payment marks the order as paid for the server call and gates the
        // ewallet follow-ups below.
        boolean isPaid = payments != null && !payments.isEmpty();

        String data = API.sendOrderReceipt(Order, isPaid);
        Log.d(OrderDB.TAG, "sendOrderAndGetReceipt R :" + TransactionNo + "; " + data);

        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");

            if (status == 0) {
                ret.put("status", 0);
                ret.put("id", rt.getString("print_data_id"));

                // An ewallet upload happens only after a paid order succeeds and a member is
                // attached, or the coupon carries ewallet form data.
                if (isPaid) {
                    if (vip != null) {
                        API.eWalletUploadOrder(TransactionNo);
                    } else if (coupon != null && coupon.ewalletFormData != null && coupon.ewalletFormData.length() > 0) {
                        API.eWalletUploadOrder(TransactionNo);
                    }
                }

                // The coupon balance update applies only to non-"Tuan" order coupons, and sends
                // the subtotal and the dollar discount.
                if (isPaid && coupon != null && !coupon.ByType.contains("Tuan") && coupon.type.equals("order")) {
                    API.eWalletCopuonUpdate(coupon.couponNumber, subTotalAmount, dollarDiscount);
                }
            } else {
                ret.put("status", 1);
                ret.put("message", rt.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret.put("status", 1);
            ret.put("message", e.getMessage());
        }

        return ret;

    }



    /**
     * Returns an empty map, with no status key, when the order has no TransactionNo yet or no
     * payment. Callers must handle that case separately from the status 0 and 1 results.
     */
    public Map<String, Object> sendOrderToKitchenAndPrintData() {
        lastError = "";

        int is_update = 1;
        Map<String, Object> ret = new HashMap<>();
        if (TransactionNo.isEmpty()) {
            return ret;
        }

        JSONObject Order = this.getOrderData(is_update);

        Log.d(TAG, "sendOrderAndGetReceipt:" + Order.toString());

        boolean isPaid = payments != null && !payments.isEmpty();
        if (!isPaid) {
            return ret;
        }

        String data = API.sendKitchen(2, Order);
        Log.d(OrderDB.TAG, "sendKitchen R :" + TransactionNo + "; " + data);

        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");

            if (status == 0) {
                ret.put("status", 0);
                ret.put("id", rt.getString("print_data_id"));
            } else {
                ret.put("status", 1);
                ret.put("message", rt.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret.put("status", 1);
            ret.put("message", e.getMessage());
        }

        return ret;

    }


    /**
     * Always sends as an update of the current TransactionNo. It uses the same return and
     * lastError convention as sentOrderToBox.
     */
    public String cancelOrderToBox() {
        lastError = "";

        JSONObject Order = this.getOrderData(1);


        String data = API.cancelOrder(Order);
        if (data.isEmpty()) {
            lastError = "No return data";
            return lastError;
        }

        Log.d(TAG, "cancelOrderToBox:" + TransactionNo + "; " + data);


        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");

            if (status != 0) {
                lastError = rt.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            lastError = e.getMessage();
        }

        return "";
    }


    /**
     * Records the payment, which also updates paidAmount, and returns its id for removePayment.
     */
    public String addPayment( PaymentDB.Payment payment,
                              String optionType,
                              double Amount,
                              double paid,
                              double surcharge,
                              double point,
                              String gateway,
                              double pennyRound,
                              String notes,
                              double tips,
                              String customerCart) {

        Payment one = new Payment(payment, optionType, Amount, paid, surcharge, point, gateway, pennyRound, notes, tips, customerCart);
        payments.add(one);
        return one.id;
    }

    public boolean removePayment(String id) {
        // Removes the first match only, and its amount from paidAmount; returns false when the id
        // is unknown.
        for (int i = 0; i < payments.size(); i++ ) {
            if (payments.get( i ).id.equals(id)) {
                paidAmount = paidAmount - payments.get( i ).CheckAmount;
                payments.remove( i );
                return true;
            }
        }
        return false;
    }

    /**
     * Joins LocationID, "0", the station number and the local time as yyMMddHHmmss, after the
     * century digits are dropped. Numbers are distinct only down to the second for a given
     * station.
     */
    public static String generateOrderNumber()
    {
        String stationNo                = Storage.func.readStorage(Constant.Storage_Station_No, "09");
        DateTimeFormatter dtf           = DateTimeFormatter.ofPattern( "yyyyMMddHHmmss");
        LocalDateTime     now           = LocalDateTime.now();
        String            dateTime      = dtf.format( now );
        return LocationID + "0" + stationNo + dateTime.substring(2);
    }

    /**
     * Reprices the order before showing it. The total shown is subTotalAmount, and the discount
     * label appears only when the order, dollar and item discounts add up to more than zero.
     */
    public void changeCartCount()
    {
        if (itemCountTextView == null) return;

        calculateTotal();

        this.itemCountTextView.setText("(" + Integer.toString(this.totalItems) + ") items");
        this.cartTotalTextView.setText(String.format( "$%.2f", subTotalAmount));
        if (this.subTotalDiscount + this.dollarDiscount + this.itemsTotalDiscount > 0) {
            this.cartDiscountTextView.setVisibility(View.VISIBLE);
            this.cartDiscountTextView.setText(getLocalizedString(R.string.discounted_text) + String.format("$%.2f",this.subTotalDiscount+ this.dollarDiscount + itemsTotalDiscount));
        } else {
            this.cartDiscountTextView.setVisibility(View.GONE);
        }

    }

    /**
     * Takes the cart views and refreshes them at once, so they match the current order.
     */
    public void setItemCountTextView(TextView cartView, TextView totalView, TextView discountView)
    {
        itemCountTextView   = cartView;
        cartTotalTextView   = totalView;
        cartDiscountTextView = discountView;
        changeCartCount();
    }
    /**
     * Indexes total codes by Code. If two entries share a Code, the later one wins.
     */
    private static Map<String, TotalCode> makeTotalCodeMap( List<TotalCode> codeList )
    {
        Map<String, TotalCode> codeMap = new HashMap<>();
        for ( TotalCode code : codeList) {
            codeMap.put( code.Code, code );
        }
        return codeMap;
    }

    /**
     * Removes the order coupon and discount, and each line's coupon and item discount. Every line
     * and the order are then repriced, so the totals no longer include any discount.
     */
    public static void clearCoupon()
    {
        coupon         = null;
        DiscountType   = "";
        DiscountValue  = 0.0;
        for (int i = 0; i < products.size(); i++) {
            products.get(i).ItemCoupon = null;
            products.get(i).clearDiscount();
            products.get(i).calculateTotal();
        }
        calculateTotal();
    }


    /**
     * Lines are repriced before the order so each OrderDiscountAmount reflects the new discount.
     * Type "%" takes a percent of the taxed total minus tax, "$" takes a fixed amount.
     */
    public static void setOrderDiscount(String Type, float value, String Name1, String Name2, String discountByType, String ewalletFormData)
    {
        DiscountName1  = Name1;
        DiscountName2  = Name2;
        DiscountByType = discountByType;
        DiscountType   = Type;
        DiscountValue  = value;

        for (int i = 0; i < products.size(); i++) {
            products.get(i).calculateTotal();
        }
        calculateTotal();
    }

    /**
     * Rebuilds the order totals from the lines' current amounts. It does not reprice the lines, so
     * a line must run its own calculateTotal first. It expects the order totals to include the
     * sub_total, total, total_2, discount_a and discount_b codes.
     */
    public static void calculateTotal()
    {
        Log.d(TAG, "OrderDB.calculateTotal");

        if (totals != null) {
            for (TotalCode total : totals) {
                total.Amount = 0.0;
            }
        }

        totalItems         = 0;
        taxAmount          = 0.0;
        feeAmount          = 0.0;
        totalAmount        = 0.0;
        subTotalAmount     = 0.0;
        subTotalDiscount   = 0.0;
        itemsTotalDiscount = 0.0;

        if (products != null) {
            Map<String, TotalCode> codeMap = makeTotalCodeMap( totals );

            for (Product product : products) {

                if (product.totals != null) {
                    for (TotalCode productTotalCode : product.totals) {
                        TotalCode code = codeMap.get( productTotalCode.Code );
                        // Adds each line code's amount into the order code with the same Code.
                        code.Amount = code.Amount + productTotalCode.Amount;
                    }
                }

                // Only roots count toward the item count, so a combo with two children still
                // counts as its own quantity.
                if (product.isRootItem()) {
                    totalItems += product.Quantity;
                }
                taxAmount          += product.Tax;
                feeAmount          += product.Fee;
                itemsTotalDiscount += product.ItemDiscountAmount;
            }

            taxAmount = Double.parseDouble(DECIMAL_FORMAT.format(taxAmount));

            if (DiscountType.equals("%")) {
                // Example: total 22.60 including tax 2.60 at 10% gives a discount of 20.00 × 0.10
                // = 2.00, recorded as discount_b, and a total of 20.60.
                subTotalDiscount = Double.parseDouble(DECIMAL_FORMAT.format( (codeMap.get("total").Amount-taxAmount) * DiscountValue * 0.01));
                codeMap.get("total").Amount     = codeMap.get("total").Amount - subTotalDiscount;
                codeMap.get("discount_b").Amount = subTotalDiscount;
            }
            else if (DiscountType.equals("$")) {
                // The dollar discount is capped at the total. Example: 5 off 22.60 leaves 17.60,
                // while 5 off 3.00 takes 3.00 and leaves 0, recorded as discount_a.
                subTotalDiscount = codeMap.get("total").Amount - DiscountValue >= 0 ? DiscountValue : codeMap.get("total").Amount;
                codeMap.get("total").Amount     = codeMap.get("total").Amount - subTotalDiscount;
                codeMap.get("discount_a").Amount = subTotalDiscount;
            }
            // total_2, the amount after the order discount, becomes totalAmount, which payments
            // and the paid status are compared against.
            codeMap.get("total_2").Amount= codeMap.get("total").Amount;
            subTotalAmount                  = codeMap.get("sub_total").Amount;
            totalAmount                     = codeMap.get("total_2").Amount;
        }

    }


}
