/*
 * Shared harness for the kiosk's Robolectric tests. Before each test it starts a BoxServer on a
 * free local port and points the Server URL and Port settings at it. It also resets static state
 * in MainActivity, LocalDB, PasswordDB, MenuDB and OrderDB. After each test it stops the server
 * and interrupts any thread still running PkJobService code. The helpers walk the real screens:
 * launch builds MainActivity, runs its scheduled sync job and brings up the started activity. The
 * others chain next, tap and scan, and drain the main looper after every step so the screen has
 * reacted before the test looks.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import boxstandin.BoxServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the kiosk as the app joins it, against the Box stand-in on a free port of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class KioskTestBase {
    /**
     * Stored as the Device ID by launch before MainActivity is built.
     */
    static final String DEVICE_ID = "kiosk-test-device-0001";
    BoxServer box;
    Application app;

    @Before
    public void startBox() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        box = new BoxServer(port, new File("stubs/box/store.json"));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        prefs().putString("Server URL", "127.0.0.1").putString("Server Port", String.valueOf(port)).commit();
        // The field is private and static, so reflection sets it back to true before each test and
        // no test sees a value another left behind.
        Field firstTime = MainActivity.class.getDeclaredField("isFirstTime");
        firstTime.setAccessible(true);
        firstTime.set(null, true);
        // Clears other static state that survives between tests, so one test's menu, password or
        // language does not carry into the next.
        LocalDB.setOnLoadFinishListener(null);
        PasswordDB.pass = null;
        MenuDB.list.clear();
        OrderDB.language = OrderDB.ENGLISH;
    }

    @After
    public void stopBox() throws InterruptedException {
        box.stop();
        // Each thread whose stack holds a PkJobService frame is interrupted and given up to five
        // seconds to end, so a sync still running from this test does not reach into the next one.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(PkJobService.class.getName())) {
                    thread.interrupt();
                    thread.join(5000);
                    break;
                }
            }
        }
    }

    /**
     * Returns a new editor on each call; changes land only when the caller commits it.
     */
    android.content.SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("appSetting", Context.MODE_PRIVATE).edit();
    }

    /** Starts the app from its launcher with a stored Device ID and runs the sync job it schedules. */
    LanguageActivity launch() {
        prefs().putString("Device ID", DEVICE_ID).commit();
        // The scheduled sync runs before next, so what it fetched is in place when the started
        // screen is built.
        runScheduledJob(Robolectric.buildActivity(MainActivity.class).setup().get());
        return next();
    }

    /** From the start through Welcome (English) and Order type (Dine in) to Order. */
    OrderActivity openOrder() {
        return orderFrom(launch());
    }

    OrderActivity orderFrom(LanguageActivity welcome) {
        tap(welcome.findViewById(R.id.languageEnglishButton));
        // Each next brings up the activity the previous tap started, so the taps must succeed in
        // this order.
        tap(((OrderTypeActivity) next()).findViewById(R.id.dineInBtn));
        return next();
    }

    /** Attaches a USB receipt printer with its permission granted. */
    void attachUsbPrinter() {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Built with no configurations and a serial reader that always answers 1.
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 7, 1, 2, "CSN", "POS80", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // The true flag gives the app permission for the device up front, so no permission request
        // is needed.
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
    }

    /** Synced data, the menu of the hour and a new empty order, as Welcome leaves them. */
    OrderDB newOrder() {
        launch();
        // Picks the menu for the current time first, then loads its categories and resets the
        // order, as the javadoc says Welcome does.
        MenuDB.getCorrectMenuIDn();
        LocalDB.getMenuDB().getMenuCategories();
        OrderDB order = LocalDB.getOrderDB();
        order.initOrder();
        return order;
    }

    /**
     * Looks up an amount by code in the static OrderDB.totals; an absent code fails the test
     * instead of reading as zero.
     */
    static double total(String code) {
        for (TotalCodeDB.TotalCode total : OrderDB.totals) {
            if (total.Code.equals(code)) {
                return total.Amount;
            }
        }
        throw new AssertionError("no total code " + code);
    }

    /** Orders one Fries and opens Payment from the cart. */
    PaymentTypeActivity payForFries() {
        OrderActivity order = openOrder();
        // Position 1 of the product list is Fries.
        tapItem(order.findViewById(R.id.productRecyclerView), 1);
        return checkout(order);
    }

    /** Opens the cart of this order and taps Pay. */
    PaymentTypeActivity checkout(OrderActivity order) {
        tap(order.findViewById(R.id.shoppingCartButton));
        tap(((CartActivity) next()).findViewById(R.id.cartPayButton));
        return next();
    }

    /** Item itemPosition of modifier group groupPosition in a modifier popup. */
    static View modifierItem(View popup, int groupPosition, int itemPosition) {
        // item lays out each list before the lookup, so the group row and its item row are both
        // bound.
        View group = item(popup.findViewById(R.id.modifierRecyclerView), groupPosition);
        return item(group.findViewById(R.id.modifierItemRecyclerView), itemPosition);
    }

    /** Runs the job MainActivity scheduled, as JobScheduler would, and waits for its first sync. */
    void runScheduledJob(MainActivity main) {
        JobScheduler scheduler = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job must be scheduled under the ID read from R.integer.PkJobSchedule; the assertion
        // fails the test otherwise.
        JobInfo job = scheduler.getPendingJob(R.integer.PkJobSchedule);
        assertNotNull(job);
        // onStartJob returning true means the job keeps working on its own thread; await then
        // waits until that thread is asleep, which is taken as the end of its first sync.
        assertTrue(Robolectric.buildService(PkJobService.class).create().get().onStartJob(null));
        await(KioskTestBase::syncSleeping);
    }

    /**
     * True when some thread's top frame is a sleep method and its stack holds a PkJobService
     * frame; the length check skips stacks of two frames or fewer.
     */
    private static boolean syncSleeping() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stack = thread.getStackTrace();
            if (stack.length > 2 && stack[0].getMethodName().startsWith("sleep")) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().startsWith(PkJobService.class.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Brings up the activity the app started last. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next() {
        // getNextStartedActivity removes the intent it returns, so each call uses up one started
        // activity; the assertion fails when none is left.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        try {
            // The cast is unchecked, so a caller that assigns the result to another activity type
            // gets a ClassCastException at that assignment.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps the scan button and enters code in the scan dialog; then, each in the next dialog the
     * scan opens, runs thenInDialog.
     */
    static void scan(View scanButton, String code, Runnable... thenInDialog) throws Exception {
        // Posted before tapThrough, so the work is already queued when the scan dialog shows; the
        // code entry runs first, then each thenInDialog runnable in the order given.
        android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
        main.post(() -> {
            android.widget.EditText input = QRCodeDialog.dialog.findViewById(R.id.editTextInput);
            input.setText(code);
            // IME_ACTION_DONE submits the text as the keyboard's Done key would.
            input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        });
        for (Runnable input : thenInDialog) {
            main.post(input);
        }
        NestedLoop.tapThrough(scanButton);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View view) {
        // A view counts as tappable when shown, or when it has no parent view, as with a dialog's
        // or popup's root; performClick alone would also click a hidden control.
        assertTrue(view + " is not shown", view.isShown() || !(view.getParent() instanceof View));
        view.performClick();
        idle();
    }

    /** Lays out a list and taps its item at position. */
    static void tapItem(RecyclerView list, int position) {
        tap(item(list, position));
    }

    static View item(RecyclerView list, int position) {
        // Measuring at 1080 by 4000 px lets RecyclerView bind the rows tests ask for; a position
        // past that height has no holder and fails the assertion.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no item " + position, holder);
        return holder.itemView;
    }

    /** Runs the main looper until the condition holds, for work the app does on its own threads. */
    static void await(BooleanSupplier condition) {
        // Gives up after 20 seconds by the clock currentTimeMillis reads, polling every 20 ms and
        // draining the main looper between polls.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again instead of dropping it; the loop goes on polling.
                Thread.currentThread().interrupt();
            }
        }
        // A final drain runs work the other thread posted just before the condition turned true.
        idle();
    }

    static String text(View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    /**
     * Depth-first search from root for the first view of type whose text equals text; a null text
     * matches any view of the type, and with a non-null text only TextViews can match.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || (root instanceof android.widget.TextView
                && ((android.widget.TextView) root).getText().toString().equals(text)))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
