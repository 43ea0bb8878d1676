/*
 * Sends a Base64 receipt image to the printer named in storage under the selected-printer key.
 * CSN-Printer goes to CSNPrinter, whose result is returned as it is. Sunmi-Printer decodes the
 * image and prints it through the selectPrinter handle. Any other name, a null handle, bad input
 * or an SDK error gives -1.
 */
package ca.mirafen.app.pkkiosk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import ca.mirafen.app.pkkiosk.Storage;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;

/**
 * Prints a receipt image on the printer chosen in Setup. 0 means printed; anything else means the
 * Box has to print it.
 */
public class Printer {
    private static final String TAG = "Printer";
    /**
     * While null, a Sunmi selection skips decoding and returns -1.
     */
    public static PrinterSdk.Printer selectPrinter;

    public static int printImage(String base64) {
        String printerName = Storage.func.readStorage(Constant.Storage_Selected_Printer);
        if (printerName.equals("CSN-Printer")) {
            return CSNPrinter.printImage(base64);
        }
        if (printerName.equals("Sunmi-Printer") && selectPrinter != null) {
            try {
                // trim drops surrounding whitespace or line breaks; Base64.decode throws
                // IllegalArgumentException for malformed input, which the catch below turns into
                // -1.
                byte[] bytes = Base64.decode(base64.trim(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // decodeByteArray returns null for bytes that are not an image, which also ends in
                // -1.
                if (bitmap != null) {
                    selectPrinter.printBitmap(bitmap);
                    return 0;
                }
            } catch (IllegalArgumentException | SdkException e) {
                Log.w(TAG, "printImage: " + e);
            }
        }
        return -1;
    }
}
