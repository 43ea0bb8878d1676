/*
 * Pays at the counter and checks which local printer receives the receipt. The printer.out
 * property redirects local printer output into a temporary folder, and the single file written
 * there is decoded as an image. When the local printer prints, the box prints nothing; when it
 * cannot, the box prints instead.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrintingTest extends KioskTestBase {
    @Rule
    public TemporaryFolder paper = new TemporaryFolder();

    @Before
    public void printInto() {
        System.setProperty("printer.out", paper.getRoot().getPath());
    }

    @After
    public void printNoMore() {
        // Cleared after each test so that the output folder does not carry over into other tests.
        System.clearProperty("printer.out");
    }

    /** Pays at the counter and returns the one receipt printed locally. */
    private Bitmap printedReceipt() throws Exception {
        tapItem(payForFries().findViewById(R.id.paymentTypeRecyclerView), 0);
        await(() -> receipt() != null);
        return receipt();
    }

    /**
     * Returns null until exactly one file exists, because decoding an empty array yields no
     * bitmap. A read error also gives null, so await simply polls again.
     */
    private Bitmap receipt() {
        try {
            File[] printed = paper.getRoot().listFiles();
            byte[] png = printed.length == 1 ? Files.readAllBytes(printed[0].toPath()) : new byte[0];
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    public void receiptGoesToTheCsnUsbPrinter() throws Exception {
        prefs().putString("SelectedPrinter", "CSN-Printer").commit();
        attachUsbPrinter();

        // The receipt is expected to be 576 pixels wide, and the file name's prefix shows which
        // printer wrote it.
        assertEquals(576, printedReceipt().getWidth());
        assertTrue(paper.getRoot().listFiles()[0].getName().startsWith("csn-"));
        assertTrue(box.printedAtBox.isEmpty());
    }

    @Test
    public void receiptGoesToTheSunmiPrinter() throws Exception {
        prefs().putString("SelectedPrinter", "Sunmi-Printer").commit();

        assertEquals(576, printedReceipt().getWidth());
        assertTrue(paper.getRoot().listFiles()[0].getName().startsWith("sunmi-"));
        assertTrue(box.printedAtBox.isEmpty());
    }

    @Test
    public void theBoxPrintsWhenTheLocalPrinterFails() {
        // Without attachUsbPrinter() the selected USB printer cannot print, so the box prints
        // instead and the folder stays empty.
        prefs().putString("SelectedPrinter", "CSN-Printer").commit();
        tapItem(payForFries().findViewById(R.id.paymentTypeRecyclerView), 0);

        await(() -> box.printedAtBox.size() == 1);
        assertEquals(0, paper.getRoot().list().length);
    }
}
