package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment methods from the box, limited to those enabled for the kiosk.
 */
public class PaymentDB extends CommonDB {
    private static final String TAG = "PaymentDB";
    public final static String TYPE_CREDIT_CARD = "CreditCard";
    public final static String TYPE_CASH = "Cash";
    public final static String TYPE_WECHAT = "WeChatPay";
    public final static String TYPE_VIPCredit = "VIPCredit";
    public final static String TYPE_ALIPAY = "AliPay";
    public final static String TYPE_DEBIT = "Debit";

    class Payment {
        String ID;
        String Name1;
        String Name2;
        String Type;
        Bitmap image;

        /**
         * On a missing key the remaining fields stay null, and the payment is still added.
         */
        public Payment(JSONObject payment) {
            try {
                this.ID = payment.getString("ID");
                this.Name1 = payment.getString("Name1");
                this.Name2 = payment.getString("Name2");
                this.Type = payment.getString("Type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static String lastError;
    static List<Payment> list = new ArrayList<Payment>();

    public PaymentDB(Context context) {
        super(String.valueOf(R.string.Payment_File), context);
    }

    /**
     * Convert a json format data to module memory format, keeping only the
     * payments enabled for the kiosk.
     * @param rtData json returned by the box
     *
     * @return false, when the status is not ok, the data is too short or the json is invalid.
     */
    @Override
    public synchronized boolean buildData(String rtData) {
        try {
            JSONObject rt = new JSONObject(rtData);
            int status = rt.getInt("status");
            if (status == 0) {
                // The stamp is taken before the length check, so the next sync uses it even when
                // the data is rejected.
                sync = rt.getString("stamp");
                String dataStr = rt.getString("data");
                // The data text is checked first. Anything under 10 characters, such as "[]",
                // counts as no data and leaves the current list unchanged.
                if (dataStr.length() < 10) {
                    return false;
                }

                JSONArray data = rt.getJSONArray("data");

                // Cleared in place, so adapters holding this same list see the new contents after
                // they are notified.
                list.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    // The key is read with this exact spelling. Only the value 1 keeps a payment.
                    int KioskEnabled = obj.getInt("KiosKEnabled");
                    if (KioskEnabled == 1) {
                        Payment payment = new Payment(obj);
                        list.add(payment);
                    }
                }
                return true;
            } else {
                // The message is stored only for a non-zero status. JSON errors leave lastError
                // unchanged.
                lastError = rt.getString("message");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<Payment> getList() {
        return list;
    }

    @Override
    public String checkDependency() {
        return "";
    }

    @Override
    public boolean hasData() {
        return list != null && list.size() > 0;
    }

    /**
     * 1. try to get sync data
     * 2. on an empty response, report whether data is already loaded
     *
     * @return true when data was received or is already loaded
     */
    @Override
    public boolean getFromBox() {
        String jsonData = API.getPayment(sync);
        if (jsonData.isEmpty()) {
            // An empty reply is not a failure when data from an earlier sync is already loaded.
            return hasData();
        }

        if (buildData(jsonData)) {
            saveData(jsonData);
        }
        return true;
    }
}
