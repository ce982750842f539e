package com.hy.android.Printer;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

import escpos.SppPrinter;

/**
 * Stand-in of the printer library's BluetoothService (not served by any registry): it writes to
 * the printer link opened last; with none open, or a write that fails, the bytes are lost.
 */
public class BluetoothService {

    public BluetoothService(Context context, Handler handler) {
    }

    public void write(byte[] out) {
        if (SppPrinter.ultimo == null) return;
        try {
            SppPrinter.ultimo.getOutputStream().write(out);
        } catch (IOException e) {
            // lost, as said above
        }
    }
}
