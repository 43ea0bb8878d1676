/*
 * Runs the payment screen against a local BoxServer (box), which records sent orders by
 * transaction number, redeemed codes and the jobs printed at the box. Tests pick a method by its
 * row in the payment list, then check the panel shown, the order the box received with its Status,
 * and what was printed. Several tests stop and restart the box on the same port so that a send
 * fails first and succeeds on Retry.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import boxstandin.BoxServer;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class PaymentTest extends KioskTestBase {

    /**
     * Row positions in the six-row payment list.
     */
    private static final int CASH = 0, VISA = 1, ALIPAY = 3, VIP_CREDIT = 5;

    /**
     * The order the box received for the current transaction, or null when none arrived.
     */
    private JSONObject sentOrder() {
        return box.orders.get(OrderDB.TransactionNo);
    }

    private static void choose(PaymentTypeActivity payment, int position) {
        tapItem(payment.findViewById(R.id.paymentTypeRecyclerView), position);
    }

    @Test
    public void payAtCounterSendsTheOrderAndItsReceipt() throws Exception {
        PaymentTypeActivity payment = payForFries();
        // One Fries is 3.49 plus 0.4188 tax (5 % + 7 %), which is 3.9088, shown as $3.91.
        assertEquals("$3.91", text(payment.findViewById(R.id.paymentTotalAmount)));
        RecyclerView methods = payment.findViewById(R.id.paymentTypeRecyclerView);
        assertEquals(6, methods.getAdapter().getItemCount());
        assertEquals("Cash", text(item(methods, CASH).findViewById(R.id.paymentTypeItemNameTextView)));

        // Cash sends the order with Status 0 for table 9 with ToGo 0, while card and QR payments
        // lead to Status 1. The receipt is printed at the box on another thread, hence the await.
        choose(payment, CASH);
        assertTrue(payment.findViewById(R.id.paymentTypePayAtCounter).isShown());
        assertEquals("Please pay at the counter\nPlease take your receipt", text(payment.findViewById(R.id.paymentTypePayAtCounterText)));
        JSONObject order = sentOrder();
        assertEquals(0, order.getInt("Status"));
        assertEquals(9, order.getInt("TableIDn"));
        assertEquals(0, order.getInt("ToGo"));
        assertEquals("Fries", order.getJSONArray("items").getJSONObject(0).getString("Name1"));
        await(() -> box.printedAtBox.size() == 1);
        assertTrue(box.printedAtBox.get(0).contains("-receipt-"));
    }

    @Test
    public void aFailedSendOffersRetry() throws Exception {
        PaymentTypeActivity payment = payForFries();
        // Stopping the box makes the send fail and turns the button into Retry. A new server on
        // the same port lets Retry succeed, and the button then reads Close.
        int port = box.getPort();
        box.stop();
        choose(payment, CASH);
        Button button = payment.findViewById(R.id.paymentTypePayAtCounterButton);
        assertEquals("Retry", text(button));

        box = new BoxServer(port, new File("stubs/box/store.json"));
        tap(button);
        assertEquals("Close", text(button));
        assertEquals(0, sentOrder().getInt("Status"));
    }

    @Test
    public void cardPayRecordsThePaymentThenSendsKitchen() throws Exception {
        // Five Colas: 9.95 plus 12 % tax is 11.144, charged as $11.14.
        OrderActivity menu = openOrder();
        tapItem(menu.findViewById(R.id.categoryRecyclerView), 1);
        for (int i = 0; i < 5; i++) {
            tapItem(menu.findViewById(R.id.productRecyclerView), 0);
        }
        PaymentTypeActivity payment = checkout(menu);
        choose(payment, VISA);
        // Card payment leads to two jobs printed at the box, the second being the kitchen ticket,
        // and the order arrives as Status 1 with the payment recorded.
        await(() -> box.printedAtBox.size() == 2);

        JSONObject order = sentOrder();
        assertEquals(1, order.getInt("Status"));
        assertEquals(11.14, order.getDouble("TotalAmount"), 0.001);
        JSONObject paid = order.getJSONArray("payments").getJSONObject(0);
        assertEquals(11.14, paid.getDouble("PaymentAmount"), 0.001);
        assertTrue(paid.toString().contains("Approved $11.14 on PAX-1"));
        assertTrue(box.printedAtBox.get(1).contains("-kitchen-"));
        assertEquals("Payment done, thank you!\nPlease take your receipt", text(payment.findViewById(R.id.paymentTypePayByCardText)));

        // After 10 seconds of idle time the screen is expected to start the welcome screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(LanguageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void qrPayShowsTheCodeAndWaitsForThePayment() throws Exception {
        PaymentTypeActivity payment = payForFries();
        // The QR panel shows the code image and waits; the payment completes without further taps,
        // shown by two prints and Status 1.
        choose(payment, ALIPAY);
        assertTrue(payment.findViewById(R.id.paymentTypePayByQRCode).isShown());
        assertEquals("Please scan with Alipay", text(payment.findViewById(R.id.paymentTypePayByQRCodeText)));

        await(() -> box.printedAtBox.size() == 2);
        assertEquals(1, sentOrder().getInt("Status"));
        assertTrue(((ImageView) payment.findViewById(R.id.paymentTypePayByQRCodeImage)).getDrawable().getIntrinsicWidth() > 100);
        assertTrue(text(payment.findViewById(R.id.paymentTypePayByQRCodeText)).startsWith("Payment done"));
    }

    @Test
    public void vipCreditIsRefusedWhenShortAndChargedOtherwise() throws Exception {
        PaymentTypeActivity payment = payForFries();
        RecyclerView methods = payment.findViewById(R.id.paymentTypeRecyclerView);
        // Card 1002 is expected to lack the balance, so nothing is sent. vip is cleared before
        // scanning card 1001, whose balance after the 3.91 charge is expected to be 46.09.
        scan(item(methods, VIP_CREDIT), "MiraFen:Card:S1:1002");
        assertEquals("Balance is not enough", text(MsgBox.view.findViewById(R.id.title)));
        assertEquals(null, sentOrder());

        OrderDB.vip = null;
        scan(item(methods, VIP_CREDIT), "MiraFen:Card:S1:1001");
        assertEquals(46.09, OrderDB.vip.balance, 0.001);
        assertEquals(1, sentOrder().getInt("Status"));
    }

    @Test
    public void leavingTheQrPanelStopsWaitingForThePayment() throws Exception {
        PaymentTypeActivity payment = payForFries();
        // The QR panel's button goes back to method selection. Five seconds later no payment has
        // been recorded and the order is still Status 0.
        choose(payment, ALIPAY);
        await(() -> ((ImageView) payment.findViewById(R.id.paymentTypePayByQRCodeImage)).getDrawable().getIntrinsicWidth() > 100);
        tap(payment.findViewById(R.id.paymentTypePayByQRCodeButton));
        assertTrue(payment.findViewById(R.id.paymentTypeSelectPanel).isShown());

        Thread.sleep(5000);
        idle();
        assertTrue(OrderDB.payments.isEmpty());
        assertEquals(0, sentOrder().getInt("Status"));
    }

    @Test
    public void aVipChargeWhoseOrderIsNotSentOffersRetry() throws Exception {
        PaymentTypeActivity payment = payForFries();
        int port = box.getPort();
        box.stop();
        // box.out points at a plain file, so the restarted box is expected to fail to store the
        // order. The VIP charge still goes through (balance 46.09) and the screen offers Retry,
        // which succeeds once a normally started box is listening.
        System.setProperty("box.out", File.createTempFile("not-a-folder", "").getPath());
        box = new BoxServer(port, new File("stubs/box/store.json"));
        System.clearProperty("box.out");
        scan(item(payment.findViewById(R.id.paymentTypeRecyclerView), VIP_CREDIT), "MiraFen:Card:S1:1001");
        Button button = payment.findViewById(R.id.paymentTypePayAtCounterButton);
        assertEquals(46.09, OrderDB.vip.balance, 0.001);
        assertEquals("Retry", text(button));

        box.stop();
        box = new BoxServer(port, new File("stubs/box/store.json"));
        tap(button);
        assertEquals("Close", text(button));
        assertEquals(1, sentOrder().getInt("Status"));
    }

    @Test
    public void aFailedVipChargeLetsTheCustomerGoBack() throws Exception {
        OrderActivity order = openOrder();
        // The VIP card is attached from the order screen. With the box stopped, the charge fails
        // and the connection error is shown, and the button leads back to method selection.
        scan(order.findViewById(R.id.scanCode), "MiraFen:Card:S1:1001");
        tapItem(order.findViewById(R.id.productRecyclerView), 1);
        PaymentTypeActivity payment = checkout(order);
        box.stop();
        choose(payment, VIP_CREDIT);
        assertTrue(text(payment.findViewById(R.id.paymentTypePayAtCounterText)).contains("ConnectException"));

        tap(payment.findViewById(R.id.paymentTypePayAtCounterButton));
        assertTrue(payment.findViewById(R.id.paymentTypeSelectPanel).isShown());
    }

    @Test
    public void zeroTotalClosesTheOrderWithoutACharge() throws Exception {
        OrderActivity order = openOrder();
        // With coupon C900 applied, choosing card is expected to record a 0 payment under FreePay
        // and send the order with Status 1.
        scan(order.findViewById(R.id.scanCode), "MiraFen:Coupon:S1:C900");
        PaymentTypeActivity payment = checkout(order);

        choose(payment, VISA);
        JSONObject paid = sentOrder().getJSONArray("payments").getJSONObject(0);
        assertEquals(0, paid.getDouble("PaymentAmount"), 0.001);
        assertEquals("FreePay", paid.getString("Method"));
        assertEquals(1, sentOrder().getInt("Status"));
    }

    @Test
    public void backReturnsToCartAndCancelStartsANewOrder() {
        PaymentTypeActivity payment = payForFries();
        // Back starts the cart and hides the pay-at-counter panel; cancel starts the welcome
        // screen.
        tap(payment.findViewById(R.id.paymentTypeBackButton));
        assertEquals(CartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(payment.findViewById(R.id.paymentTypePayAtCounter).isShown());

        tap(payment.findViewById(R.id.paymentTypeCancelButton));
        assertEquals(LanguageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
