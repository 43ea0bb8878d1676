/*
 * Stand-in for the CSN printer SDK's ESC/POS printer, which no registry serves. It prints only
 * through a USB port that has been opened; otherwise its status query fails. A picture is written
 * as a PNG and text as a .txt file (at the cut) into the folder named by the system property
 * "printer.out" (default target/printer-out).
 */
package com.csnprintersdk.csnio;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CSNPOS {
    private CSNUSBPrinting port;
    private final StringBuilder text = new StringBuilder();

    public void Set(CSNUSBPrinting port) {
        this.port = port;
    }

    /** Status byte 0 (no fault) when the port is open; false when it is not. */
    public boolean POS_RTQueryStatus(byte[] status, int type, int timeout, int retries) {
        if (port == null || port.connection == null) {
            return false;
        }
        status[0] = 0;
        return true;
    }

    public void POS_Reset() {
        text.setLength(0);
    }

    public void POS_FeedLine() {
        text.append('\n');
    }

    public void POS_TextOut(String s, int x, int widthScale, int heightScale, int font, int style, int codePage) {
        text.append(s);
    }

    public void POS_PrintPicture(Bitmap bitmap, int width, int binaryMethod, int compressMethod) {
        try (FileOutputStream out = new FileOutputStream(newFile(".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void POS_FullCutPaper() {
        if (text.length() > 0) {
            try (FileOutputStream out = new FileOutputStream(newFile(".txt"))) {
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
            text.setLength(0);
        }
    }

    private static File newFile(String extension) {
        File folder = new File(System.getProperty("printer.out", "target/printer-out"));
        folder.mkdirs();
        return new File(folder, "csn-" + System.currentTimeMillis() + extension);
    }
}
