/*
 * Stand-in for the Sunmi printer SDK, which no registry serves: the device's built-in printer,
 * with only the members the kiosk calls. What it prints is written as a PNG into the folder named
 * by the system property "printer.out" (default target/printer-out).
 */
package com.sunmi.printerx;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PrinterSdk {
    private static final PrinterSdk INSTANCE = new PrinterSdk();

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    /** Hands the listener the device's one printer. */
    public void getPrinter(Context context, PrinterListen listen) throws SdkException {
        Printer printer = new Printer();
        listen.onDefPrinter(printer);
        listen.onPrinters(Collections.singletonList(printer));
    }

    public static class Printer {
        public void printBitmap(Bitmap bitmap) throws SdkException {
            File folder = new File(System.getProperty("printer.out", "target/printer-out"));
            folder.mkdirs();
            File file = new File(folder, "sunmi-" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new SdkException(e.toString());
            }
        }
    }
}
