/*
 * Runs the kiosk's payment step. It shows the configured payment types in a two-column grid, takes
 * the order total from the "total_2" entry of OrderDB.totals rounded to cents, and hands the
 * tapped type to one of four flows by its Type string. QR wallets and cards call the payment API
 * on worker threads and post results back with runOnUiThread, while the counter, VIP-wallet and
 * zero-amount flows make their calls on the UI thread. A flow that settles the order sends it with
 * sendOrderAndGetReceipt and prints the receipt through printReceipt, plus a kitchen ticket except
 * at the counter, then arms a 10-second countdown to LanguageActivity. If sending does not
 * succeed, the panel button becomes Retry, which repeats only the send and print steps and never
 * the charge.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.icu.text.DecimalFormat;
import android.icu.text.DecimalFormatSymbols;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.mirafen.app.pkkiosk.util.Printer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTypeActivity extends AutoCancelOrderActivity {

    private static final String TAG = "PaymentTypeActivity";
    /**
     * Formats with a US '.' separator whatever the device locale, so the string it produces can
     * always be read back by Double.parseDouble.
     */
    private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

    /**
     * Application context, used for the adapter and for every intent this screen starts.
     */
    private Context context;
    /**
     * Created by startCountDownGotoNewOrderAfterFinish and null until a flow finishes, so onStart
     * and onStop leave it alone before then.
     */
    private CountDownTimer countDownTimer;
    /**
     * Type picked last in the grid. It is static, so worker threads in setQRCode and the polling
     * loop read the same value the click handler stored.
     */
    private static PaymentDB.Payment paymentType = null;
    /**
     * Together with LOOP_SLEEP, this caps QR polling at 30 passes of at least 2 seconds each,
     * about one minute plus request time.
     */
    private static final Integer LOOP_TIMES = 30;
    private static final Integer LOOP_SLEEP = 2000; // 2 seconds
    /**
     * Order total rounded to cents and used as the amount of every charge. Being static, it keeps
     * its last value between instances, and onCreate overwrites it only when a total_2 entry
     * exists.
     */
    private static double total = 0.;
    /** Set while a QR code's payment state is polled; leaving the QR panel or the screen ends it. */
    private volatile boolean qrPolling = false;

    /**
     * Builds the grid and the click routing. The action bar is hidden when the theme provides one;
     * the NullPointerException from a theme without one is only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            this.getSupportActionBar().hide();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        setContentView(R.layout.activity_payment_type);

        context = this.getApplicationContext();

        // Grid order follows this list, and click positions index back into the same list.
        List<PaymentDB.Payment> paymentTypeList = LocalDB.getPaymentDB().getList();

        // Only the first entry coded total_2 is used. For example, Amount 12.3456 formats to
        // "12.35" and parses to 12.35, and 0.004 becomes 0.0, which is why later checks can
        // compare total with 0 exactly.
        for (TotalCodeDB.TotalCode totalCode : OrderDB.totals) {
            if (totalCode.Code.equals("total_2")) {
                total = Double.parseDouble(DECIMAL_FORMAT.format(totalCode.Amount));
                break;
            }
        }

        RecyclerView itemListView = findViewById(R.id.paymentTypeRecyclerView);
        PaymentTypeAdapter paymentTypeAdapter = new PaymentTypeAdapter(context, paymentTypeList);
        // Two columns, scrolling vertically, not reversed.
        GridLayoutManager paymentTypeLayout = new GridLayoutManager(PaymentTypeActivity.this, 2, GridLayoutManager.VERTICAL, false);
        itemListView.setLayoutManager(paymentTypeLayout);
        itemListView.setAdapter(paymentTypeAdapter);

        // Each tap first calls resetTimer, as every button handler here does, then stores the
        // chosen type in the static paymentType.
        paymentTypeAdapter.setOnItemClickListener(new PaymentTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                resetTimer();
                paymentType = paymentTypeList.get(position);
                Log.d(TAG, "Payment selected: " + paymentType.Name1);
                // Routing is by the Type string. Any value not listed falls through to counterPay,
                // and a null Type would make the switch throw NullPointerException.
                switch (paymentType.Type){
                    case "AliPay":
                    case "WeChatPay":
                        qrcodePay();
                        break;
                    case "CreditCard":
                    case "Debit":
                        cardPay();
                        break;
                    case "VIPCredit":
                        vipCredit();
                        break;
                    default:
                        counterPay();
                        break;
                }
            }
        });

        // Back returns to CartActivity without calling any order method, and finishes this screen
        // so it is not left on the back stack.
        Button backButton = findViewById(R.id.paymentTypeBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent page = new Intent(context, CartActivity.class);
                startActivity(page);
                PaymentTypeActivity.this.finish();
            }
        });

        // Cancel abandons the payment step and starts over at the language screen.
        Button cancelButton = findViewById(R.id.paymentTypeCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToNewOrder();
            }
        });
    }

    /**
     * Starts a QR wallet payment. A zero total is settled at once by zeroAmountPay. Otherwise the
     * QR panel replaces the grid with a loading image, the order goes to the Box, and setQRCode
     * runs on a new thread so its API calls stay off the UI thread.
     */
    private void qrcodePay() {
        if (total == 0) {
            zeroAmountPay();
            return;
        }

        final boolean isAli = paymentType.Type.equals("AliPay");

        // The QR panel hides the grid and title; the back handler below restores both along with
        // the white background.
        findViewById(R.id.paymentTypeSelectPanel).setVisibility(View.GONE);
        findViewById(R.id.paymentTypePayByQRCode).setVisibility(View.VISIBLE);
        findViewById(R.id.paymentTypeTitleSection).setVisibility(View.GONE);
        findViewById(R.id.paymentTypeLayout).setBackgroundResource(R.color.background);

        final TextView messageView = findViewById(R.id.paymentTypePayByQRCodeText);
        messageView.setText(getResources().getString(isAli ? R.string.Please_Scan_Alipay : R.string.Please_Scan_Wechatpay));

        ImageView paymentTypePayByQRCodeImage = findViewById(R.id.paymentTypePayByQRCodeImage);
        paymentTypePayByQRCodeImage.setImageResource(R.drawable.qrcode_loading);

        // The back handler clears qrPolling, which makes the polling loop stop at its next check,
        // then shows the type grid again.
        final Button paymentTypePayByQRCodeButton = findViewById(R.id.paymentTypePayByQRCodeButton);
        paymentTypePayByQRCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTimer();
                qrPolling = false;
                findViewById(R.id.paymentTypePayByQRCode).setVisibility(View.GONE);
                findViewById(R.id.paymentTypeSelectPanel).setVisibility(View.VISIBLE);
                findViewById(R.id.paymentTypeLayout).setBackgroundResource(R.color.white);
                findViewById(R.id.paymentTypeTitleSection).setVisibility(View.VISIBLE);
            }
        });

        LocalDB.getOrderDB().sentOrderToBox(); // Send order to Box at this step

        // Set before the thread starts, so the polling loop created later inside setQRCode sees it
        // true unless the user has already gone back.
        qrPolling = true;
        new Thread(new Runnable() {
            public void run() {
                setQRCode();
            }
        }).start();
    }

    /**
     * Runs on a worker thread. It asks the API for a QR code for total with the chosen wallet
     * method, draws it on the UI thread, then starts a second thread that polls the payment state.
     * A non-zero status shows the returned message, and unparsable JSON or a missing field shows
     * Transaction_Exception.
     */
    private void setQRCode() {
        final boolean isAli = paymentType.Type.equals("AliPay");

        // Views are only looked up here; every change to them goes through runOnUiThread, because
        // this method runs off the UI thread.
        final TextView messageView = findViewById(R.id.paymentTypePayByQRCodeText);

        final Button paymentTypePayByQRCodeButton = findViewById(R.id.paymentTypePayByQRCodeButton);

        // The method is fixed once per call, and the same value is passed to every state poll for
        // this QR code.
        Integer method = isAli ? API.SNAPPAY_METHOD_ALIPAY : API.SNAPPAY_METHOD_WECHATPAY;
        String response = API.snapPayQRCode(total, method);

        try {
            JSONObject rt = new JSONObject(response);
            int status = rt.getInt("status");
            // Status 0 means a QR code was issued: id identifies the transaction for the state
            // polls, and qrcode is the text to encode.
            if (status == 0) {
                String id = rt.getString("id");
                String qrcode = rt.getString("qrcode");

                // The bitmap is built and set on the UI thread; generateQRCode returns null if
                // encoding fails.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ((ImageView)findViewById(R.id.paymentTypePayByQRCodeImage)).setImageBitmap(generateQRCode(qrcode));
                    }
                });

                // Polling gets its own thread so this worker can end; id and method are captured
                // for every call.
                new Thread(new Runnable() {
                    public void run() {
                        // Polls the payment state at most LOOP_TIMES times, while qrPolling is set.
                        // Each pass ends on SUCCESS, on CLOSE, or after the last attempt. Any other
                        // state, a non-zero status or a JSON error just waits LOOP_SLEEP and tries
                        // again.
                        for (int i = 0; i < LOOP_TIMES && qrPolling; i++) {
                            // Each state call blocks this thread, and the sleep comes after it, so
                            // one pass lasts the request time plus LOOP_SLEEP.
                            String responseState = API.snapPayState(id, method);
                            try {
                                JSONObject rtState = new JSONObject(responseState);
                                int statusState = rtState.getInt("status");
                                if (statusState == 0) {
                                    String state = rtState.getString("state");
                                    if ("SUCCESS".equals(state)) {
                                        // Payment Done
                                        String paymentInfo = rtState.getString("payment_info");
                                        // Records the wallet payment with amount and paid both
                                        // equal to total and no tips. A SUCCESS without
                                        // payment_info throws before this line, so the pass ends
                                        // in the catch and the next pass polls again instead of
                                        // recording.
                                        LocalDB.getOrderDB().addPayment(paymentType, "Confirmed", total, total, 0, 0, paymentInfo, 0, "", 0, "");
                                        // A status of 1 means the payment is recorded but the
                                        // order was not delivered. Any other status is treated as
                                        // delivered, and its id is printed.
                                        Map<String, Object> ret = LocalDB.getOrderDB().sendOrderAndGetReceipt();
                                        if ((int)ret.get("status") == 1) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    messageView.setText(getResources().getString(R.string.Payment_Done_But) + "\n" +SettingDB.KioskPrintInfo);
                                                    paymentTypePayByQRCodeButton.setText(getResources().getString(R.string.Retry));
                                                    paymentTypePayByQRCodeButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            resetTimer();
                                                            // Retry repeats only the send, not the charge. On
                                                            // status 0 it prints the customer receipt and
                                                            // kitchen ticket, then offers Close and starts the
                                                            // countdown; any other status leaves Retry in place
                                                            // for another try.
                                                            Map<String, Object> ret = LocalDB.getOrderDB().sendOrderAndGetReceipt();
                                                            if ((int)ret.get("status") == 0) {
                                                                printReceipt((String)ret.get("id"));
                                                                ret = LocalDB.getOrderDB().sendOrderToKitchenAndPrintData();
                                                                printReceipt((String)ret.get("id"));
                                                                messageView.setText(getResources().getString(R.string.Payment_Done)+ "\n" +SettingDB.KioskPrintInfo);
                                                                paymentTypePayByQRCodeButton.setText(getResources().getString(R.string.Close));
                                                                paymentTypePayByQRCodeButton.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View view) {
                                                                        resetTimer();
                                                                        goToNewOrder();
                                                                    }
                                                                });
                                                                startCountDownGotoNewOrderAfterFinish();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                            // Leaves the loop once the payment is recorded; if the
                                            // state stayed SUCCESS, another pass would call
                                            // addPayment a second time.
                                            break; // Important!
                                        }else {
                                            // Both prints start from this polling thread before
                                            // the UI update is posted. printReceipt fetches the
                                            // image synchronously and prints on yet another
                                            // thread.
                                            printReceipt((String)ret.get("id"));
                                            ret = LocalDB.getOrderDB().sendOrderToKitchenAndPrintData();
                                            printReceipt((String)ret.get("id"));
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    messageView.setText(getResources().getString(R.string.Payment_Done)+ "\n" +SettingDB.KioskPrintInfo);
                                                    paymentTypePayByQRCodeButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            resetTimer();
                                                            goToNewOrder();
                                                        }
                                                    });
                                                    startCountDownGotoNewOrderAfterFinish();
                                                }
                                            });
                                            break; // Important!
                                        }                                      
                                    } else if ("CLOSE".equals(state)) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                messageView.setText(getResources().getString(R.string.Transaction_Closed));
                                            }
                                        });
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                // sleep for next loop
                                Thread.sleep(LOOP_SLEEP);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Checked after the sleep, so the timeout text appears only after all
                            // 30 passes ran with no final state while qrPolling stayed set.
                            // Clearing qrPolling ends the loop with no message.
                            if (i == LOOP_TIMES - 1) { // timeout
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        messageView.setText(getResources().getString(R.string.Transaction_Timeout));
                                    }
                                });
                                break;
                            }
                        }
                    }
                }).start();
            } else {
                // A missing message field throws here and is handled by the outer catch.
                String msg = rt.getString("message");
                runOnUiThread(new Runnable() {
                    public void run() {
                        messageView.setText(msg);
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    messageView.setText(getResources().getString(R.string.Transaction_Exception));
                }
            });
        }
    }

    /**
     * Charges total on the card terminal through API.globalPayment on a worker thread; a zero
     * total goes to zeroAmountPay instead. The panel button leads back to the type grid but stays
     * disabled until the terminal call answers.
     */
    private void cardPay() {
        if (total == 0) {
            zeroAmountPay();
            return;
        }

        findViewById(R.id.paymentTypeSelectPanel).setVisibility(View.GONE);
        findViewById(R.id.paymentTypeTitleSection).setVisibility(View.GONE);
        findViewById(R.id.paymentTypePayByCard).setVisibility(View.VISIBLE);
        findViewById(R.id.paymentTypeLayout).setBackgroundResource(R.color.background);

        final TextView messageView = findViewById(R.id.paymentTypePayByCardText);
        messageView.setText(getResources().getString(R.string.Please_Pay_Machine));

        final Button paymentTypePayByCardButton = findViewById(R.id.paymentTypePayByCardButton);
        paymentTypePayByCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTimer();
                findViewById(R.id.paymentTypePayByCard).setVisibility(View.GONE);
                findViewById(R.id.paymentTypeSelectPanel).setVisibility(View.VISIBLE);
                findViewById(R.id.paymentTypeLayout).setBackgroundResource(R.color.white);
                findViewById(R.id.paymentTypeTitleSection).setVisibility(View.VISIBLE);
            }
        });
        paymentTypePayByCardButton.setEnabled(false);

        new Thread(new Runnable() {
            public void run() {

                String response = API.globalPayment(total, "1");

                try {
                    JSONObject rt = new JSONObject(response);
                    int status = rt.getInt("status");
                    if (status == 0) {
                        // Tips arrive as a string and are added to paid only. For example, total
                        // 20.00 with tips "3.00" records amount 20.00 and paid 23.00.
                        double tips = Double.valueOf(rt.getString("tips"));
                        double paid = tips + total;
                        LocalDB.getOrderDB().addPayment(paymentType, "Confirmed", total, paid, 0, 0, rt.getString("payment_info"), 0, "", tips, "");
                        Map<String, Object> ret = LocalDB.getOrderDB().sendOrderAndGetReceipt();
                        // Status 1 means the card was charged but the order did not go through.
                        // The button becomes Retry, which resends and prints without charging the
                        // card again.
                        if ((int)ret.get("status") == 1) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    messageView.setText(getResources().getString(R.string.Payment_Done_But) + "\n" +SettingDB.KioskPrintInfo);
                                    paymentTypePayByCardButton.setText(getResources().getString(R.string.Retry));
                                    paymentTypePayByCardButton.setEnabled(true);
                                    paymentTypePayByCardButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            resetTimer();
                                            Map<String, Object> ret = LocalDB.getOrderDB().sendOrderAndGetReceipt();
                                            if ((int)ret.get("status") == 0) {
                                                printReceipt((String)ret.get("id"));
                                                ret = LocalDB.getOrderDB().sendOrderToKitchenAndPrintData();
                                                printReceipt((String)ret.get("id"));
                                                messageView.setText(getResources().getString(R.string.Payment_Done)+ "\n" +SettingDB.KioskPrintInfo);
                                                paymentTypePayByCardButton.setText(getResources().getString(R.string.Close));
                                                paymentTypePayByCardButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        resetTimer();
                                                        goToNewOrder();
                                                    }
                                                });
                                                startCountDownGotoNewOrderAfterFinish();
                                            }
                                        }
                                    });
                                }
                            });
                        }else {
                            // The success text and countdown are posted first, while the receipt
                            // and kitchen prints continue on this worker thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    messageView.setText(getResources().getString(R.string.Payment_Done)+ "\n" +SettingDB.KioskPrintInfo);
                                    paymentTypePayByCardButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            resetTimer();
                                            goToNewOrder();
                                        }
                                    });
                                    paymentTypePayByCardButton.setEnabled(true);
                                    startCountDownGotoNewOrderAfterFinish();
                                }
                            });
                            printReceipt((String)ret.get("id"));
                            ret = LocalDB.getOrderDB().sendOrderToKitchenAndPrintData();
                            printReceipt((String)ret.get("id"));
                        }
                    } else {
                        // A refused charge shows the terminal's message and re-enables the button,
                        // which still leads back to the type grid for another attempt.
                        final String errMsg = rt.getString("message");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                messageView.setText(errMsg);
                                paymentTypePayByCardButton.setEnabled(true);
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            messageView.setText(getResources().getString(R.string.Transaction_Exception));
                            paymentTypePayByCardButton.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Pay-at-counter records no payment: it only sends the order and prints a receipt for the
     * customer to take to the counter. It never calls sendOrderToKitchenAndPrintData, and the send
     * runs on the UI thread inside the click.
     */
    private void counterPay() {
        findViewById(R.id.paymentTypeSelectPanel).setVisibility(View.GONE);
        findViewById(R.id.paymentTypePayAtCounter).setVisibility(View.VISIBLE);
        findViewById(R.id.paymentTypeTitleSection).setVisibility(View.GONE);
        findViewById(R.id.paymentTypeLayout).setBackgroundResource(R.color.background);

        final TextView messageView = findViewById(R.id.paymentTypePayAtCounterText);
        final Button button = findViewById(R.id.paymentTypePayAtCounterButton);

        Map<String, Object> ret = LocalDB.getOrderDB().sendOrderAndGetReceipt();
        // Status 1 shows the send's own message and a Retry that repeats the send. Once that
        // returns 0, the receipt is printed and Close plus the countdown are offered.
        if ((int)ret.get("status") == 1) {
            messageView.setText((String)ret.get("message"));
            button.setText(getResources().getString(R.string.Retry));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetTimer();
                    Map<String, Object>ret = LocalDB.getOrderDB().sendOrderAndGetReceipt();
                    if ((int)ret.get("status") == 0) {
                        printReceipt((String)ret.get("id"));
                        messageView.setText(getResources().getString(R.string.Please_Pay_Counter) + "\n" +SettingDB.KioskPrintInfo);
                        button.setText(getResources().getString(R.string.Close));
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                resetTimer();
                                goToNewOrder();
                            }
                        });
                        startCountDownGotoNewOrderAfterFinish();
                    }
                }
            });
        } else {
            printReceipt((String)ret.get("id"));
            messageView.setText(getResources().getString(R.string.Please_Pay_Counter) + "\n" + SettingDB.KioskPrintInfo);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetTimer();
                    goToNewOrder();
                }
            });
            startCountDownGotoNewOrderAfterFinish();
        }
    }

    /**
     * Pays from a VIP eWallet. A zero total goes to zeroAmountPay, a missing VIP is first looked
     * up from the entered card code, and the wallet is charged only when its balance covers total.
     * Every call here runs on the UI thread, so the runOnUiThread blocks below run at once.
     */
    private void vipCredit() {
        if (total == 0.) {
            zeroAmountPay();
            return;
        }
        // Without an active VIP, the card code is read from the dialog's input. Only input
        // containing "MiraFen:Card:" is checked with eWalletCheckVIP.
        if (OrderDB.vip == null) {
            // No active VIP user
            QRCodeDialog.showCustomInputDialog(PaymentTypeActivity.this, "");
            QRCodeDialog.closeDialog();
            if(QRCodeDialog.inputText.contains("MiraFen:Card:")){
                VIP vip = new VIP();
                // error[0] starts as "0" and is the text shown for a system error, so it holds
                // whatever eWalletCheckVIP leaves there.
                String error[] = {"0", ""};
                int ret = vip.eWalletCheckVIP(QRCodeDialog.inputText, error);
                if (ret != 0) {
                    String title;
                    String msg2;
                    // A result of 1 means the card code was not accepted; any other non-zero
                    // result is a system error shown with error[0].
                    if (ret == 1) {
                        title = getResources().getString(R.string.error_qrcode);
                        msg2 = getResources().getString(R.string.error_qrcode_info);
                    } else {
                        title = getResources().getString(R.string.error_system);
                        msg2 = error[0];
                    }
                    MsgBox.showDialog(this, 0, title, getResources().getString(R.string.error), msg2);
                    return;
                }
                // With a VIP now set, the recursive call skips the lookup and goes on to the
                // balance check, so recursion is one level deep.
                OrderDB.vip = vip;
                vipCredit(); // recursive to finish the VIP payment
                return;
            }
            // Input without the card prefix is refused with the same invalid-code message as a
            // result of 1.
            MsgBox.showDialog(this, 0, getResources().getString(R.string.error_qrcode), getResources().getString(R.string.error), getResources().getString(R.string.error_qrcode_info));
            return;
        }
        // The comparison is strict, so a balance equal to total is enough. For example, total
        // 25.00 against balance 25.00 proceeds, while total 25.01 is refused and the balance is
        // shown.
        if (total > OrderDB.vip.balance) {
            MsgBox.showDialog(this, 0, getResources().getString(R.string.BalanceInsufficient), getResources().getString(R.string.error), getResources().getString(R.string.Balance) + " " + "$" + String.valueOf(OrderDB.vip.balance));
            return;
        }

        findViewById(R.id.paymentTypeSelectPanel).setVisibility(View.GONE);
        findViewById(R.id.paymentTypePayAtCounter).setVisibility(View.VISIBLE);
        findViewById(R.id.paymentTypeTitleSection).setVisibility(View.GONE);
        findViewById(R.id.paymentTypeLayout).setBackgroundResource(R.color.background);

        final TextView messageView = findViewById(R.id.paymentTypePayAtCounterText);
        // The done text is set before the charge; the error and exception paths below replace it.
        messageView.setText(getResources().getString(R.string.Payment_Done) + "\n" + SettingDB.KioskPrintInfo);

        final Button button = findViewById(R.id.paymentTypePayAtCounterButton);

        // Until the charge is done, the panel's button goes back to the payment types.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTimer();
                findViewById(R.id.paymentTypePayAtCounter).setVisibility(View.GONE);
                findViewById(R.id.paymentTypeSelectPanel).setVisibility(View.VISIBLE);
                findViewById(R.id.paymentTypeLayout).setBackgroundResource(R.color.white);
                findViewById(R.id.paymentTypeTitleSection).setVisibility(View.VISIBLE);
            }
        });
        // Disabled while the charge runs; the success, refusal and JSON-failure paths below each
        // enable it again.
        button.setEnabled(false);

        // The transaction number is created only while empty and then kept, so a repeated attempt
        // for this order sends the same number to eWalletVipPay.
        if (OrderDB.TransactionNo.isEmpty()) {
            OrderDB.TransactionNo = OrderDB.generateOrderNumber();
        }

        String response = API.eWalletVipPay(OrderDB.vip.vipID, total, OrderDB.TransactionNo);

        try {
            JSONObject rt = new JSONObject(response);
            int status = rt.getInt("status");
            if (status == 0) {
                // The new balance, points and points amount from the response replace the cached
                // VIP values, so a later balance check sees the charged balance.
                OrderDB.vip.balance = rt.getJSONObject("data").getDouble("Balance");
                OrderDB.vip.points = rt.getJSONObject("data").getDouble("Points");
                OrderDB.vip.pointsAmount = rt.getJSONObject("data").getDouble("PointsAmount");
                double tips = 0.;
                double paid = tips + total;
                // Payment info is "eWallet:" plus the response's RefNo. Tips are always zero here,
                // so paid equals total.
                LocalDB.getOrderDB().addPayment(paymentType, "Confirmed", total, paid, 0, 0, "eWallet:" + rt.getJSONObject("data").getString("RefNo"), 0, "", tips, "");
                Map<String, Object> ret = LocalDB.getOrderDB().sendOrderAndGetReceipt();
                button.setEnabled(true);
                if ((int)ret.get("status") == 0) {
                    printReceipt((String)ret.get("id"));
                    ret = LocalDB.getOrderDB().sendOrderToKitchenAndPrintData();
                    // The kitchen ticket is printed only when that send returns status 0.
                    if ((int)ret.get("status") == 0) {
                        printReceipt((String)ret.get("id"));
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            resetTimer();
                            goToNewOrder();
                        }
                    });
                    startCountDownGotoNewOrderAfterFinish();
                } else {
                    // The wallet is already charged, so Retry only sends the order again.
                    messageView.setText(getResources().getString(R.string.Payment_Done_But) + "\n" + SettingDB.KioskPrintInfo);
                    button.setText(getResources().getString(R.string.Retry));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            resetTimer();
                            Map<String, Object> ret = LocalDB.getOrderDB().sendOrderAndGetReceipt();
                            if ((int)ret.get("status") == 0) {
                                printReceipt((String)ret.get("id"));
                                ret = LocalDB.getOrderDB().sendOrderToKitchenAndPrintData();
                                printReceipt((String)ret.get("id"));
                                messageView.setText(getResources().getString(R.string.Payment_Done) + "\n" + SettingDB.KioskPrintInfo);
                                button.setText(getResources().getString(R.string.Close));
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        resetTimer();
                                        goToNewOrder();
                                    }
                                });
                                startCountDownGotoNewOrderAfterFinish();
                            }
                        }
                    });
                }
            } else {
                // A refused charge shows the API message; the re-enabled button still leads back
                // to the type grid.
                final String errMsg = rt.getString("message");
                runOnUiThread(new Runnable() {
                    public void run() {
                        messageView.setText(errMsg);
                        button.setEnabled(true);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    messageView.setText(getResources().getString(R.string.Transaction_Exception));
                    button.setEnabled(true);
                }
            });
        }
    }

    /**
     * Settles a zero total without any charge. It records a payment with no payment type and total
     * as both amount and paid, sends the order on the UI thread, and turns the reused counter
     * panel's button into Retry when sending returns 1.
     */
    private void zeroAmountPay() {
        findViewById(R.id.paymentTypeSelectPanel).setVisibility(View.GONE);
        findViewById(R.id.paymentTypePayAtCounter).setVisibility(View.VISIBLE);
        findViewById(R.id.paymentTypeTitleSection).setVisibility(View.GONE);
        findViewById(R.id.paymentTypeLayout).setBackgroundResource(R.color.background);

        final TextView messageView = findViewById(R.id.paymentTypePayAtCounterText);
        messageView.setText(getResources().getString(R.string.Payment_Done) + "\n" + SettingDB.KioskPrintInfo);

        final Button button = findViewById(R.id.paymentTypePayAtCounterButton);

        double tips = 0;
        double paid = tips + total;
        LocalDB.getOrderDB().addPayment(null, "Confirmed", total, paid, 0, 0, "", 0, "", tips, "");
        Map<String, Object> ret = LocalDB.getOrderDB().sendOrderAndGetReceipt();
        if ((int)ret.get("status") == 1) {
            messageView.setText((String)ret.get("message"));
            button.setText(getResources().getString(R.string.Retry));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetTimer();
                    Map<String, Object> ret = LocalDB.getOrderDB().sendOrderAndGetReceipt();
                    if ((int)ret.get("status") == 0) {
                        printReceipt((String)ret.get("id"));
                        messageView.setText(getResources().getString(R.string.Payment_Done) + "\n" +SettingDB.KioskPrintInfo);
                        button.setText(getResources().getString(R.string.Close));
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                resetTimer();
                                goToNewOrder();
                            }
                        });
                        // The kitchen send follows the customer receipt, and its ticket is printed
                        // only on status 0.
                        ret = LocalDB.getOrderDB().sendOrderToKitchenAndPrintData();
                        if ((int)ret.get("status") == 0) {
                            printReceipt((String)ret.get("id"));
                        }
                        startCountDownGotoNewOrderAfterFinish();
                    }
                }
            });
        } else {
            printReceipt((String)ret.get("id"));
            ret = LocalDB.getOrderDB().sendOrderToKitchenAndPrintData();
            if ((int)ret.get("status") == 0) {
                printReceipt((String)ret.get("id"));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetTimer();
                    goToNewOrder();
                }
            });
            startCountDownGotoNewOrderAfterFinish();
        }
    }

    /**
     * Starts the next customer at LanguageActivity and finishes this screen.
     */
    private void goToNewOrder() {
        Intent page = new Intent(context, LanguageActivity.class);
        startActivity(page);
        this.finish();
    }

    // QRcode image generator
    private Bitmap generateQRCode(String data) {
        // Encodes data as an 800 by 800 QR matrix and paints it pixel by pixel, black for set
        // modules and white otherwise; RGB_565 is enough because only those two colours are
        // written. The size is read back from the matrix rather than assumed. A WriterException is
        // logged and null is returned.
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(data, BarcodeFormat.QR_CODE, 800, 800);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            return bitmap;
        } catch (WriterException e) {
            Log.e(TAG, "generateQRCode exception"+e.toString());
            e.printStackTrace();
        }

        return null;
    }



    /**
     * Fetches the receipt image for order id on the caller's thread, then prints it on a new
     * thread, falling back to API.printAtBox when Printer.printImage returns non-zero. Returns
     * false when no image came back (non-zero status or bad JSON); true only means printing was
     * started.
     */
    private boolean printReceipt(String id) {
        String responseState = API.getImageReceipt(id);
        String data = null;
        try {
            JSONObject rt = new JSONObject(responseState);
            int status = rt.getInt("status");
            if (status == 0) {
                // Only the first element of data is printed.
                JSONArray datas = rt.getJSONArray("data");
                data = datas.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, e.toString());
        }

        if (data == null) {
            return false;
        }

        final String base64Data = data;

        new Thread(new Runnable() {
            public void run() {
                // Strings shorter than 10 characters are skipped without printing, after the
                // method has already returned true.
                if (base64Data != null && base64Data.length() >= 10) {
                    // Image

                    int ret = Printer.printImage(base64Data);
                    if (ret != 0) {
                        // Local printing failed, print at the Box instead
                        API.printAtBox(id);
                    }
                }
            }
        }).start();

        return true;
    }

    /**
     * Shows OrderDB.totalAmount, not the rounded total field that this local TextView name
     * shadows; %.2f follows the device locale. A countdown cancelled in onStop restarts here from
     * its full 10 seconds.
     */
    @Override
    protected void onStart(){
        super.onStart();
        // Display total amount
        TextView total = findViewById(R.id.paymentTotalAmount);
        total.setText(String.format("$%.2f",OrderDB.totalAmount));
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the polling loop at its next check so it does not outlive the screen; a pass that
        // is already sleeping finishes first.
        qrPolling = false;
        super.onDestroy();
    }

    @Override
    protected void onStop(){
        // Pairs with onStart, so the automatic new-order countdown pauses while the screen is not
        // visible.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onStop();
    }

    /**
     * Arms one 10-second countdown that ends in goToNewOrder. A second call cancels and restarts
     * the same timer from 10 seconds, so two timers never run at once; ticks are ignored.
     */
    private void startCountDownGotoNewOrderAfterFinish() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.start();
            return;
        }

        countDownTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                goToNewOrder();
            }
        };
        countDownTimer.start();
    }
}
