/* Stand-in for the Sunmi printer SDK's exception (see PrinterSdk). */
package com.sunmi.printerx;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
