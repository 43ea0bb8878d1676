/*
 * Stand-in for the CSN printer SDK's USB port, which no registry serves. A port is open once
 * Android's UsbManager has opened the device.
 */
package com.csnprintersdk.csnio;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public class CSNUSBPrinting {
    UsbDeviceConnection connection;

    public boolean Open(UsbManager manager, UsbDevice device, Context context) {
        connection = manager.openDevice(device);
        return connection != null;
    }
}
