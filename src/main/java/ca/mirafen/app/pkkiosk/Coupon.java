/*
 * Validates a scanned coupon code with the e-wallet server, copies the reply into this object's
 * public fields, and later redeems or cancels the coupon using those fields. eWalletCheckCoupon
 * must run first. It sets id, couponNumber, mode and, for product coupons, menuProduct, and
 * eWalletRedeemCoupon sends these. Redeem then stores refNo, which eWalletRedeemCouponCancel
 * sends. Every method answers with an int code where 0 is success, and puts server or exception
 * text in message[0], so callers must pass an array with at least one slot.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Coupon {
    private final static String TAG = "Coupon";
    boolean showRedeemed = false;
    public String id;
    public String refNo;
    public String mode = "";
    public String type;
    public String ewalletFormData = "";
    public double minSpend = 0;
    MenuDB.Product menuProduct;
    OrderDB.Product RedeemedItem;
    public String name1;
    public String name2;
    public String promoWording;
    public String promoWording2;
    public Float discountValue;
    public String discountValueType;
    /**
     * Set to "Tuan" plus the coupon id only on the Tuan path and left empty otherwise; the cancel
     * method checks it to skip the server call.
     */
    public String ByType = "";
    public String couponNumber;
    /**
     * Returns 1 when none of the three markers is present or the scan does not split into four
     * fields, 2 outside the date window, 3 for a used value of "3" or "4", 4 when no product is
     * found, 5 when the product choice is "0", 6 when minSpend exceeds OrderDB.subTotalAmount, 99
     * with the server message, 98 on any exception, otherwise 0.
     */
    public int eWalletCheckCoupon(Context context, String scanData, String[] message) {
            // contains, not startsWith, so the marker may appear anywhere in the scanned text.
            if (!scanData.contains("MiraFen:Coupon:") && !scanData.contains("MiraFen:ItemCoupon:") && !scanData.contains("MiraFen:Tuan:")) {
                return 1;
            }

            // Exactly four fields are required. For example, "MiraFen:Tuan:A:B" gives parts[2] "A"
            // and parts[3] "B"; parts[3] is always the coupon number.
            String[] parts = scanData.split(":");
            if (parts.length != 4)
                return 1;


            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateTime;
            Date currentDate = new Date();
            // Stored before any server call, so couponNumber keeps this value even when a later
            // check fails.
            couponNumber = parts[3];
            String ret;

        if (scanData.contains("MiraFen:Tuan:")) {
            ret = API.eWalletCheckCouponTuan(couponNumber, parts[2]);
            try {
                JSONObject rt = new JSONObject(ret);
                if (rt.getInt("status") != 0) {
                    message[0] = rt.getString("message");
                    return 99;
                }
                JSONObject coupon = rt.getJSONObject("data");
                this.id = coupon.getString("id");
                this.mode = "Tuan";
                // A discountType holding the character 1 anywhere gives "%"; any other value gives
                // "$".
                this.discountValueType = coupon.getString("discountType").contains("1") ? "%" : "$";
                this.discountValue = (float) coupon.getDouble("discountValue");
                this.minSpend = coupon.getDouble("minAmount");
                // Tuan coupons are always order-level, so menuProduct is not set on this path.
                this.type = "order";
                this.name1 = "Tuanzhang";
                this.name2 = "\u5718\u9577";
                // The fields assigned above stay set when 6 is returned.
                if (minSpend > OrderDB.subTotalAmount)
                    return 6;
                // The field order is reversed from the scan: "MiraFen:Tuan:A:B" gives
                // "OW:TUAN:B:A".
                this.ewalletFormData = "OW:TUAN:" + parts[3] + ":" + parts[2];
                ByType = "Tuan" + this.id;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, e.toString());
                message[0] = e.toString();
                return 98;
            }
        } else {


            ret = API.eWalletCheckCoupon(couponNumber);
            try {
                JSONObject rt = new JSONObject(ret);
                if (rt.getInt("status") != 0) {
                    message[0] = rt.getString("message");
                    return 99;
                }
                JSONObject coupon = rt.getJSONObject("data").getJSONObject("coupon");
                // Checked before the dates, so a used coupon reports 3 even when it is also
                // expired.
                if (coupon.getString("used").equals("3") || coupon.getString("used").equals("4")) {
                    return 3;
                }

                String s1 = coupon.getString("availableDate");    // check if coupon is started
                if (s1.trim().length() > 0) {
                    // The start date is padded to 00:00:00 and the expiry to 23:59:59, so both
                    // boundary days count in full. A blank date skips that bound, and a date that
                    // fails to parse ends in the catch with 98.
                    dateTime = dateFormat.parse(coupon.getString("availableDate") + " 00:00:00");
                    if (currentDate.before(dateTime)) {
                        return 2;
                    }
                }

                String s2 = coupon.getString("expireDate");    // check if coupon is expired
                if (s2.trim().length() > 0) {
                    dateTime = dateFormat.parse(coupon.getString("expireDate") + " 23:59:59");
                    if (currentDate.after(dateTime)) {
                        return 2;
                    }
                }

                this.minSpend = coupon.getDouble("minSpend");
                this.mode = coupon.getString("mode");
                this.id = coupon.getString("id");
                this.name1 = coupon.getString("name");
                this.name2 = coupon.getString("name2");
                this.promoWording = coupon.getString("promoWording");
                this.promoWording2 = coupon.getString("promoWording2");
                // amount is read as text and parsed, so a non-numeric value throws and returns 98.
                this.discountValue = Float.parseFloat(coupon.getString("amount"));
                // Both flags are substring tests on the same types string, so one value can select
                // product and percentage together.
                this.type = coupon.getString("types").contains("product") ? "product" : "order";
                this.discountValueType = coupon.getString("types").contains("percentage") ? "%" : "$";

                // For product coupons the minimum spend is checked before any product lookup.
                if (minSpend > OrderDB.subTotalAmount)
                    return 6;
                if (type.equals("product")) {
                    JSONArray JaProducts = coupon.getJSONArray("productList");
                    // Drops products missing from the menu. The i-- re-checks the slot that the
                    // removal shifted into: with [A,B,C] and B missing, i=1 removes B, then i
                    // returns to 1 and tests C.
                    if (SettingDB.CouponInMenu.equals("Enable")) {
                        for (int i=0; i< JaProducts.length();i++) {
                            if (MenuDB.getProductByID(((JSONObject) JaProducts.get(i)).getInt("ID")) == null) {
                                JaProducts.remove(i);
                                i--;
                            }
                        }
                    }
                    // One remaining product is taken directly, several go through
                    // ProductSelectDialog, and none returns 4.
                    if (JaProducts.length() ==1) {
                        menuProduct = MenuDB.getProductByID(((JSONObject) JaProducts.get(0)).getInt("ID"));
                    }else if (JaProducts.length() > 1) {
                        ProductSelectDialog.showCustomInputDialog(context, JaProducts);

                        // The choice is read from ProductSelectDialog.selectedProduct right after
                        // the dialog call; "0" returns 5.
                        if (ProductSelectDialog.selectedProduct.equals("0") ) {
                            return 5;
                        }
                        menuProduct = MenuDB.getProductByID(Integer.parseInt(ProductSelectDialog.selectedProduct));
                    } else {
                        return 4;
                    }

                    // Covers an id that MenuDB cannot resolve, which can happen when the menu
                    // filter above is off.
                    if (menuProduct == null) {
                        return 4;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, e.toString());
                message[0] = e.toString();
                return 98;
            }
        }

        return 0;
    }

    /**
     * An order coupon has no menuProduct and is redeemed with product id "0". Server failure
     * returns -99 and an exception returns 98.
     */
    public int eWalletRedeemCoupon(String TransactionNo, String[] message) {
        // refNo is stored before the server call, so it is set even when redeeming fails.
        refNo = TransactionNo;
        String ret = API.eWalletRedeemCoupon(id, couponNumber, TransactionNo, mode, menuProduct == null ? "0" : Integer.toString(menuProduct.productIDn));
        try {
            JSONObject rt = new JSONObject(ret);
            if (rt.getInt("status") != 0) {
                message[0] = rt.getString("message");
                return -99;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.toString());
            message[0] = e.toString();
            return 98;
        }
        return 0;
    }

    public int eWalletRedeemCouponCancel(String[] message) {
        // Tuan coupons return success without any server call.
        if (ByType.contains("Tuan"))
            return 0;
        String ret = API.eWalletRedeemCouponCancel(id, couponNumber, refNo, mode);
        try {
            JSONObject rt = new JSONObject(ret);
            if (rt.getInt("status") != 0) {
                message[0] = rt.getString("message");
                return -99;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.toString());
            message[0] = e.toString();
            return 98;
        }
        return 0;
    }
}
