/*
 * Robolectric tests of the first-start setup screen: each test builds MainActivity with no stored
 * device ID, takes the SetupActivity it starts, and drives its views through the base class's tap
 * and idle helpers. Assertions read back both the widgets and the values the screen writes to
 * Storage, PasswordDB and the activity that follows. The base class's box field is the server
 * whose printers extend the spinner list and which answers the connection test, so stopping it
 * shortens the list to the built-in entries.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import ca.mirafen.app.pkkiosk.util.Constant;

import com.google.android.material.textfield.TextInputEditText;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SetupTest extends KioskTestBase {

    /**
     * Builds MainActivity through to the resumed state and returns what next() yields, which
     * callers take as SetupActivity; this relies on no device ID being stored yet, the case
     * StartTest shows opens setup.
     */
    private SetupActivity firstStart() {
        Robolectric.buildActivity(MainActivity.class).setup();
        return next();
    }

    /**
     * Reads each adapter item through toString, so the whole list, including its blank first
     * entry, can be compared to a list of strings in one assertion; an empty adapter gives an
     * empty list.
     */
    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    @Test
    public void setupShowsAndStoresTheSettings() {
        SetupActivity setup = firstStart();

        // A device ID is already stored once setup shows; 36 characters matches the hyphenated
        // text form of a UUID, and the same value must be the one displayed.
        String deviceId = Storage.func.readStorage(Constant.Storage_Device_ID);
        assertEquals(36, deviceId.length());
        assertEquals(deviceId, ((TextView) setup.findViewById(R.id.setupDeviceIDDescTextView)).getText().toString());
        // The default server address is the loopback address, where the Box server listens.
        assertEquals("127.0.0.1", ((TextView) setup.findViewById(R.id.setupServerURLInput)).getText().toString());
        // The blank first entry stands for no printer; the last two names come from the Box, since
        // without it only the first three are listed.
        assertEquals(Arrays.asList("", "CSN-Printer", "Sunmi-Printer", "Kitchen", "Front Counter"),
                items(setup.findViewById(R.id.setupSelectPrinterSpinner)));

        Spinner printers = setup.findViewById(R.id.setupSelectPrinterSpinner);
        // Spinner reports a selection change through a posted callback, so the stored printer is
        // only checked after idle(); index 2 is Sunmi-Printer in the list above.
        printers.setSelection(2);
        idle();
        assertEquals("Sunmi-Printer", Storage.func.readStorage(Constant.Storage_Selected_Printer));
        // Toggling the skip-language switch stores "1" at once, without pressing save.
        tap(setup.findViewById(R.id.setupSkipLanguageSwitch));
        assertEquals("1", Storage.func.readStorage(Constant.Storage_language));

        TextView result = setup.findViewById(R.id.setBoxTestViewText);
        TextInputEditText port = setup.findViewById(R.id.setupServerPortInput);
        String goodPort = port.getText().toString();
        // Port 1 is expected to have no listener, so the test reports Can't find BoxApp; putting
        // back the prefilled port then reaches the Box and reports Test OK.
        port.setText("1");
        tap(setup.findViewById(R.id.setupBoxTestButton));
        assertEquals("Can't find BoxApp", result.getText().toString());
        port.setText(goodPort);
        tap(setup.findViewById(R.id.setupBoxTestButton));
        assertEquals("Test OK", result.getText().toString());

        ((TextView) setup.findViewById(R.id.setupNewPasswordInput)).setText("1234");
        ((TextView) setup.findViewById(R.id.setupConfirmPasswordInput)).setText("1243");
        // A confirmation that differs (1234 against 1243) must block saving: the message turns red
        // and the activity stays open.
        tap(setup.findViewById(R.id.setSaveButton));
        assertEquals("Password and confirm password do not match", result.getText().toString());
        assertEquals(Color.RED, result.getCurrentTextColor());
        assertFalse(setup.isFinishing());

        ((TextView) setup.findViewById(R.id.setupConfirmPasswordInput)).setText("1234");
        // With matching passwords the save finishes setup, stores the password and the tested
        // port, and opens the language screen.
        tap(setup.findViewById(R.id.setSaveButton));
        assertTrue(setup.isFinishing());
        assertEquals("1234", PasswordDB.kiosk_pass);
        assertEquals(goodPort, Storage.func.readStorage(Constant.Storage_Server_Port));
        LanguageActivity language = next();
        assertTrue(language.findViewById(R.id.startButton).isShown());
    }

    @Test
    public void theBuiltInPrintersAreListedWithoutTheBox() {
        // Stopping the Box before startup leaves only the blank, CSN and Sunmi entries.
        box.stop();
        SetupActivity setup = firstStart();
        assertEquals(Arrays.asList("", "CSN-Printer", "Sunmi-Printer"), items(setup.findViewById(R.id.setupSelectPrinterSpinner)));
    }

    /** A Box that takes the connection and never answers; the test's timeout interrupts a wait with none. */
    @Test(timeout = 20000)
    public void testSaysCantFindBoxAppWhenTheBoxNeverAnswers() throws Exception {
        SetupActivity setup = firstStart();
        // A backlog of one on a free loopback port lets the connection be queued by the system
        // while nothing ever reads or replies, so the test button has to give up on its own.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ((TextView) setup.findViewById(R.id.setupServerPortInput)).setText(String.valueOf(silent.getLocalPort()));
            long start = System.currentTimeMillis();
            tap(setup.findViewById(R.id.setupBoxTestButton));
            // The button's own timeout must end the wait within 15 seconds, well inside the 20
            // second limit on the test.
            assertTrue(System.currentTimeMillis() - start < 15000);
            assertEquals("Can't find BoxApp", text(setup.findViewById(R.id.setBoxTestViewText)));
        }
    }

    @Test
    public void printerButtonShowsTheUsbPrinterFound() {
        attachUsbPrinter();
        SetupActivity setup = firstStart();
        Spinner printers = setup.findViewById(R.id.setupSelectPrinterSpinner);
        // Selecting index 1, CSN-Printer, makes the printer button report the attached USB device
        // by its vendor and product IDs and then open it.
        printers.setSelection(1);
        idle();

        tap(setup.findViewById(R.id.setupPrinterButton));
        assertEquals("\n VID:0483 PID:5720\nConnecting printer...\nPrinter opened",
                ((TextView) setup.findViewById(R.id.setupPrinterInfoTextView)).getText().toString());
    }
}
