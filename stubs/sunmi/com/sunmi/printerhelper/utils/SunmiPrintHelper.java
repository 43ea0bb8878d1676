/*
 * Stand-in for the Sunmi print helper: the printer service it binds is the device's, and the
 * stand-in printer of PrinterSdk needs none, so binding does nothing.
 */
package com.sunmi.printerhelper.utils;

import android.content.Context;

public class SunmiPrintHelper {
    private static final SunmiPrintHelper INSTANCE = new SunmiPrintHelper();

    public static SunmiPrintHelper getInstance() {
        return INSTANCE;
    }

    public void initSunmiPrinterService(Context context) {
    }
}
