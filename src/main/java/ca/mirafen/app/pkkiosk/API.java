/*
 * Sends JSON POST requests to a server whose host and port come from local storage, and blocks the
 * calling thread until a pooled worker finishes each request. Every public helper starts from
 * createBoxAPI's device id and token, adds its own fields and hands the body to call. call builds
 * one API instance with a fresh lock and submits it to the shared pool. It then waits until run
 * sets done, and returns either the response body or a JSON error with status 99. run does the
 * HTTP work through postRequest and stores the body or the exception text before notifying the
 * lock.
 */
package ca.mirafen.app.pkkiosk;

import android.util.Log;

import ca.mirafen.app.pkkiosk.util.Constant;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although this extends Thread, call never starts it; it only submits it to the executor as a
 * Runnable, and each instance carries exactly one request.
 */
public class API extends Thread {
    private static final String TAG = "API";
    /**
     * Milliseconds, applied to both the connect and the read timeout by postRequest.
     */
    public static final Integer DEFAULT_TIME_OUT = 5000;

    /**
     * 180000 ms is three minutes; only globalPayment uses it, on either of its two gateway
     * endpoints.
     */
    public static final Integer GLOBALPAYMENT_TIME_OUT = 180000;

    /**
     * Sent as "method" by the snapPay helpers.
     */
    public static final Integer SNAPPAY_METHOD_ALIPAY = 1;
    public static final Integer SNAPPAY_METHOD_WECHATPAY = 2;

    /**
     * Shared by all calls; the cached pool reuses idle threads and creates new ones when all are
     * busy, so concurrent calls run in parallel.
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Monitor the caller waits on; when it is null, run finishes without notifying anyone.
     */
    Object lock = null;
    /**
     * call sets this after construction and before submitting the task; it must be non-null by
     * then because postRequest unboxes it into int.
     */
    Integer timeout;

    String api;
    String Request;
    String Url;

    /**
     * Both are written on the worker thread and read by the caller only after it has seen done
     * under the same lock, so the caller sees the values. An empty ExceptionString is how call
     * tells success from failure.
     */
    private String Response = "";
    private String ExceptionString = "";

    // Set under the lock once the request has finished, so a caller never waits for a missed notify
    private boolean done = false;

    API(String api, String Request, Object lock)
    {
        this.api = api;
        this.Request = Request;
        this.lock = lock;

        // Host and port are re-read on every request, so changes to the stored settings apply to
        // the next call.
        String ServerURL = Storage.func.readStorage(Constant.Storage_Server_URL, "192.168.2.200");
        String ServerPort = Storage.func.readStorage(Constant.Storage_Server_Port, "8090");

        // Any port shorter than four characters is replaced and saved back; for example "80"
        // becomes "8090", while "12345" passes unchanged.
        if(ServerPort.length() < 4) {
            Log.d(TAG,"Port error: " + ServerPort + " ; Force to 8090");

            ServerPort = "8090";
            Storage.func.saveStorage(Constant.Storage_Server_Port,"8090");
        }

        // The trailing slash lets the api paths, such as "api/menu", be appended directly.
        Url = "http://"+ServerURL+":"+ServerPort + "/";
    }

    @Override
    public void run() {
        try {
            Log.d(TAG, "postRequest ==>> URL:" + Url + " API:" + api);

            // Only IOException is recorded; on that failure Response keeps its initial empty
            // value.
            Response = postRequest(Url + api, Request, timeout);
        } catch (IOException e) {
            e.printStackTrace();

            ExceptionString = e.toString();
        }

        // Setting done inside the same monitor as notify means a caller that has not yet started
        // waiting still sees done and never blocks.
        if(lock != null) {
            synchronized (lock) {
                done = true;
                lock.notify();
            }
        }
    }

    private String postRequest(String urlString, String postData, Integer timeout) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The read timeout limits each blocking read, not the whole exchange.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");

        try {
            connection.setDoOutput(true);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            // The body is encoded as UTF-8 bytes, matching the JSON content type declared above.
            outputStream.write(postData.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();

            // This completes the request and blocks until the status line arrives, or until the
            // read timeout expires.
            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; for example a 500 throws "POST request failed with
            // response code: 500", which call turns into a status-99 reply.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Lines are concatenated without separators, and InputStreamReader decodes with
                // the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                return response.toString();
            } else {
                throw new IOException("POST request failed with response code: " + responseCode);
            }
        } catch (SocketTimeoutException e) {
            throw new IOException("POST request failed with SocketTimeoutException");
        }
    }

    /**
     * Uses the 5-second DEFAULT_TIME_OUT.
     */
    public static String call(String api, String Request)
    {
        return call(api, Request, DEFAULT_TIME_OUT);
    }

    public static String call(String api, String Request, Integer timeout)
    {
        // A fresh lock for each call means concurrent calls never wake each other.
        Object lock = new Object();
        API apiCall = new API(api, Request, lock);
        apiCall.timeout = timeout;

        // The task may finish before this thread takes the lock, and the done flag covers that
        // case.
        threadPool.execute(apiCall);

        synchronized (lock) {
            try {
                // The loop also absorbs spurious wakeups; wait releases the lock, so run can enter
                // its synchronized block.
                while (!apiCall.done) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A failure returns, for example, {"status":99,"message":"java.io.IOException: POST
        // request failed with SocketTimeoutException"} instead of throwing.
        if(apiCall.ExceptionString.length() > 0) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("status",99);
                jo.put("message", apiCall.ExceptionString);
            } catch (JSONException e) {

            }
            Log.d(TAG,"Response Error[" +jo.toString() + "]");
            return jo.toString();
        }

        Log.d(TAG,"Response[" +apiCall.Response + "]");

        return apiCall.Response;
    }

    public static String printers()
    {
        // Posts the same body to the same endpoint as getPrinters.
        return call("api/printers", createBoxAPI().toString());
    }

    /**
     * The caller's stamp is sent as-is; the other stamp-based getters follow the same pattern,
     * differing only in endpoint.
     */
    public static String getSettings(String stamp)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("stamp", stamp);
        } catch (JSONException e) {}
        return call("api/setting", JO.toString());
    }

    public static String getStoreImage()
    {
        JSONObject JO = createBoxAPI();
        try {
            // The type is fixed at 2 for this endpoint.
            JO.put("type", 2);
        } catch (JSONException e) {}
        return call("api/setting/store_image", JO.toString());
    }

    public static String getStaffs(String stamp)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("stamp", stamp);
        } catch (JSONException e) {}
        return call("api/staff", JO.toString());
    }

    public static String getDepartments(String stamp)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("stamp", stamp);
        } catch (JSONException e) {}
        return call("api/department", JO.toString());
    }

    public static String getCategories(String stamp)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("stamp", stamp);
        } catch (JSONException e) {}
        return call("api/category", JO.toString());
    }

    /**
     * The numeric id is sent as a JSON number under "category_id".
     */
    public static String getCategoryImage(int categoryIDn)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("category_id", categoryIDn);
        } catch (JSONException e) {}
        return call("api/category/image", JO.toString());
    }

    public static String getTax(String stamp)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("stamp", stamp);
        } catch (JSONException e) {}
        return call("api/tax", JO.toString());
    }

    public static String getModifier(String stamp)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("stamp", stamp);
        } catch (JSONException e) {
        }
        return call("api/modifier", JO.toString());
    }

    public static String getMenu(String stamp)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("stamp", stamp);
        } catch (JSONException e) {
        }
        return call("api/menu", JO.toString());
    }

    public static String getProduct(String stamp)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("stamp", stamp);
        } catch (JSONException e) {}
        return call("api/product", JO.toString());
    }

    public static String getProductImage(int productIDn)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("product_id", productIDn);
        } catch (JSONException e) {}
        return call("api/product/image", JO.toString());
    }

    public static String getTable(String stamp)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("stamp", stamp);
        } catch (JSONException e) {}
        return call("api/table", JO.toString());
    }


    public static String getPayment(String stamp)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("stamp", stamp);
        } catch (JSONException e) {}
        return call("api/paysetting", JO.toString());
    }

    public static String getTotalCode(String stamp)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("stamp", stamp);
        } catch (JSONException e) {}
        return call("api/totalcode", JO.toString());
    }


    public static String sendKitchen(int is_update, JSONObject Order)
    {

        // Both of these two stored printer names are sent as "Graphic Printer Service"; any other
        // name is sent unchanged.
        String printerName = Storage.func.readStorage(Constant.Storage_Selected_Printer, "CSN-Printer");

        if(printerName.equals("Sunmi-Printer")
                || printerName.equals("CSN-Printer")
        ) {
            printerName = "Graphic Printer Service";
        }

        JSONObject JO = createBoxAPI();
        try {
            // If the order lacks "TransactionNo", getString throws and the empty catch skips the
            // remaining puts. The request is still sent with only device_id and token.
            JO.put("transaction_no", Order.getString("TransactionNo"));
            JO.put("is_update", is_update);
            JO.put("summary", 0);

            JO.put("reprint",0);
            JO.put("printer_name", printerName);

            JO.put("order", Order);
        } catch (JSONException e) {}
        return call("api/transaction/kitchen", JO.toString());
    }

    public static String cancelOrder(JSONObject Order)
    {
        JSONObject JO = createBoxAPI();
        try {
            // As in sendKitchen, a missing "TransactionNo" leaves the body with only the device
            // fields.
            JO.put("transaction_no", Order.getString("TransactionNo"));
            JO.put("order", Order);
        } catch (JSONException e) {}
        return call("api/transaction/cancel", JO.toString());
    }


    public static String sendOrder(int is_update, JSONObject Order)
    {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("transaction_no", Order.getString("TransactionNo"));
            JO.put("is_update", is_update);

            JO.put("order", Order);
        } catch (JSONException e) {}
        return call("api/transaction/send", JO.toString());
    }

    public static String sendOrderReceipt(JSONObject Order, boolean isCheckout)
    {
        JSONObject JO = createBoxAPI();

        String printerName = Storage.func.readStorage(Constant.Storage_Selected_Printer, "CSN-Printer");

        // Same printer-name mapping as in sendKitchen.
        if(printerName.equals("Sunmi-Printer")
        || printerName.equals("CSN-Printer")
        ) {
            printerName = "Graphic Printer Service";
        }

        try {
            JO.put("transaction_no", Order.getString("TransactionNo"));
            // Checkout sends is_update 2 and type 3; otherwise it sends is_update 1 and type 2.
            JO.put("is_update", isCheckout ? 2:1);
            JO.put("printer_name", printerName);
            JO.put("type", isCheckout ? 3 : 2);
            JO.put("Reprint",0);

            JO.put("order", Order);
        } catch (JSONException e) {}
        return call("api/transaction/receipt", JO.toString());
    }

    public static String pair()
    {
        // An empty stored device ID returns the plain string "No" without contacting the server,
        // so callers must handle a non-JSON reply.
        String ID = Storage.func.readStorage(Constant.Storage_Device_ID);
        Log.d(TAG, "ID====>>> " + ID);

        if(ID.isEmpty()) return "No";

        JSONObject JO = createBoxAPI();
        try {
            // The station number is sent as "device_no", while createBoxAPI separately sends the
            // device ID as "device_id".
            JO.put("device_no", Storage.func.readStorage(Constant.Storage_Station_No));
            JO.put("ver", 1);
        } catch (JSONException e) {}
        return call("api/pair", JO.toString());
    }

    public static String globalPayment(double amount, String type)
    {
        JSONObject JO = createBoxAPI();

        String device_name = "";
        // device_name stays "" when there is no current pay machine, and the request is still
        // sent.
        PayMachineDB.PayMachine curMachine = LocalDB.getPayMachineDB().getCurPayMachine();
        if(curMachine != null) device_name = curMachine.id;

        String printerName = Storage.func.readStorage(Constant.Storage_Selected_Printer, "CSN-Printer");

        if(printerName.equals("Sunmi-Printer")
                || printerName.equals("CSN-Printer")
        ) {
            printerName = "Graphic Printer Service";
        }

        // The flag is sent as a string, "0" by default, not as a number.
        String MerchantCopy = Storage.func.readStorage(Constant.Storage_Print_Merchant_Copy, "0");

        try {
            JO.put("amount", amount);
            JO.put("type", type);
            JO.put("device_name", device_name);
            JO.put("printer_name", printerName);
            JO.put("merchant_copy", MerchantCopy);

        } catch (JSONException e) {}

        // Only the exact string "Clover" selects the Clover endpoint; any other value, including a
        // different case, goes to globalpayment. Both routes use the three-minute timeout.
        if(!SettingDB.PayGatewayType.equals("Clover")) {
            return call("api/payment/globalpayment", JO.toString(), GLOBALPAYMENT_TIME_OUT);
        }
        else {
            return call("api/payment/clover", JO.toString(), GLOBALPAYMENT_TIME_OUT);
        }
    }

    public static String getPayMachines() {
        JSONObject JO = createBoxAPI();
        return call("api/payment_devices", JO.toString());
    }

    public static String getPrinters() {
        JSONObject JO = createBoxAPI();
        return call("api/printers", JO.toString());
    }

    public static String snapPayQRCode(double amount, Integer method) {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("amount", amount);
            JO.put("method", method);
            // The transaction number comes from OrderDB's static field, so it must be set for the
            // current order before this is called.
            JO.put("transaction_no", OrderDB.TransactionNo);

        } catch (JSONException e) {}

        return call("api/payment/snappay/qrcode", JO.toString());
    }

    public static String snapPayState(String sn, Integer method) {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("method", method);
            // The sn argument is sent as "id", the same way snapPayCancel sends it.
            JO.put("id", sn);

        } catch (JSONException e) {}

        return call("api/payment/snappay/state", JO.toString());
    }

    public static String snapPayCancel(String sn, Integer method) {
        JSONObject JO = createBoxAPI();
        try {
            JO.put("method", method);
            JO.put("id", sn);

        } catch (JSONException e) {}

        return call("api/payment/snappay/cancel", JO.toString());
    }

    public static String getImageReceipt(String sn) {

        JSONObject JO = createBoxAPI();
        try {
            JO.put("print_data_id", sn);
            // The page width is fixed at 576 in the request.
            JO.put("page_width", 576);
        } catch (JSONException e) {}
        // This calls through the class name, which is the same static call with the default
        // timeout.
        return API.call("api/print/image", JO.toString());
    }

    /**
     * The transaction number and force flag are fixed literals; nothing from the caller is sent.
     */
    public static String unlockOrder() {

        JSONObject JO = createBoxAPI();
        try {
            JO.put("TransactionNo", "0");
            JO.put("ForceLock", 0);
        } catch (JSONException e) {}
        return call("api/order_lock", JO.toString());
    }

    public static String getSoldOut() {

        JSONObject JO = createBoxAPI();

        return call("api/get_soldout", JO.toString());
    }

    public static String getModiferSoldOut() {

        JSONObject JO = createBoxAPI();

        return call("api/get_modifier_soldout", JO.toString());
    }

    public static String printAtBox(String sn) {

        JSONObject JO = createBoxAPI();
        try {
            JO.put("print_data_id", sn);
        } catch (JSONException e) {}
        return API.call("api/print_data", JO.toString());
    }

    public static String eWalletCheckVIP(String VIP_NO) {

        JSONObject JO = createBoxAPI();
        try {
            JO.put("VipNo", VIP_NO);
            // InputType is always 0 here.
            JO.put("InputType", 0);
        } catch (JSONException e) {}
        return API.call("api/ewallet/get_vip", JO.toString());
    }

    /**
     * The amount is a double, so it is serialized as a JSON number that may carry floating-point
     * digits.
     */
    public static String eWalletVipPay(String VIP_ID, double amount, String OrderNo) {

        JSONObject JO = createBoxAPI();
        try {
            JO.put("VipID", VIP_ID);
            JO.put("Amount", amount);
            JO.put("OrderNo", OrderNo);

        } catch (JSONException e) {}
        return API.call("api/ewallet/vip_payment", JO.toString());
    }

    public static String eWalletUploadOrder(String OrderNo) {

        JSONObject JO = createBoxAPI();
        try {
            JO.put("TransactionNo", OrderNo);
        } catch (JSONException e) {}
        return API.call("api/ewallet/upload_order", JO.toString());
    }

    /**
     * The coupon number and both amounts are sent unchanged, with no rounding of the doubles.
     */
    public static String eWalletCopuonUpdate(String CouponNumber, double SubTotalAmount, double DollarDiscount) {

        JSONObject JO = createBoxAPI();
        try {
            JO.put("CouponNumber", CouponNumber);
            JO.put("SubTotalAmount", SubTotalAmount);
            JO.put("DollarDiscount", DollarDiscount);
        } catch (JSONException e) {}
        return API.call("api/ewallet/coupon_update", JO.toString());
    }

    public static String eWalletCheckCoupon(String CouponNumber) {

        JSONObject JO = createBoxAPI();
        try {
            JO.put("couponNumber", CouponNumber);
        } catch (JSONException e) {}
        return API.call("api/ewallet/get_coupon_by_number", JO.toString());
    }

    public static String eWalletCheckCouponTuan(String id, String merchant_id) {

        JSONObject JO = createBoxAPI();
        try {
            JO.put("id", id);
            JO.put("merchant_id", merchant_id);
        } catch (JSONException e) {}
        return API.call("api/ewallet/tuanzhang", JO.toString());
    }

    /**
     * All five arguments are strings and are put as JSON strings, including product_id.
     */
    public static String eWalletRedeemCoupon(String coupon_id, String CouponNumber, String RefNo, String mode, String product_id) {

        JSONObject JO = createBoxAPI();
        try {
            JO.put("couponNumber", CouponNumber);
            JO.put("coupon_id", coupon_id);
            JO.put("RefNo", RefNo);
            JO.put("mode", mode);
            JO.put("product_id", product_id);
        } catch (JSONException e) {}
        return API.call("api/ewallet/redeem_coupons", JO.toString());
    }

    public static String eWalletRedeemCouponCancel(String coupon_id, String CouponNumber, String RefNo, String mode) {

        JSONObject JO = createBoxAPI();
        try {
            JO.put("couponNumber", CouponNumber);
            JO.put("coupon_id", coupon_id);
            JO.put("RefNo", RefNo);
            JO.put("mode", mode);
        } catch (JSONException e) {}
        return API.call("api/ewallet/redeem_coupon_cancel", JO.toString());
    }

    /**
     * Every request helper starts from this object. The device ID and box token are read from
     * storage on each call, and only the ID is logged.
     */
    private static JSONObject createBoxAPI() {

        String ID = Storage.func.readStorage(Constant.Storage_Device_ID);
        String Token = Storage.func.readStorage(Constant.Storage_BoxToken);
        JSONObject JO = new JSONObject();
        try {
            JO.put("device_id", ID);
            JO.put("token", Token);

        } catch (JSONException e) {}

        Log.d(TAG, "createBoxAPI => deviceID["+ID+"]");
        return JO;
    }
}
