package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Handler;

import com.printer.sdk.exception.ParameterErrorException;
import com.printer.sdk.exception.PrinterPortNullException;
import com.printer.sdk.exception.WriteException;

import java.io.IOException;

import escpos.SppPrinter;

/**
 * Stand-in of the TIII printers' SDK (not served by any registry): an SPP link whose outcome goes
 * to the handler (101 connected, 102 failed, 103 a write failed), pictures as ESC/POS raster bytes
 * and the TSPL label settings as TSPL commands.
 */
public class PrinterInstance {

    private final BluetoothDevice device;
    private final Handler handler;
    private BluetoothSocket socket;

    private PrinterInstance(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        return new PrinterInstance(device, handler);
    }

    public boolean openConnection() {
        try {
            socket = SppPrinter.open(device);
            handler.obtainMessage(101).sendToTarget();
            return true;
        } catch (IOException e) {
            handler.obtainMessage(102).sendToTarget();
            return false;
        }
    }

    public void printImage(Bitmap bitmap, PrinterConstants.PAlign align, int left, boolean compress) {
        write(SppPrinter.raster(bitmap, bitmap.getWidth()));
    }

    /** Command 13 is the alignment (ESC a n), the one the app sets before a QR code. */
    public void setPrinter(int command, int value) {
        if (command == 13) write(new byte[]{0x1B, 'a', (byte) value});
    }

    public void setGAPTSPL(int width, int offset)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        write(("GAP " + width + " mm," + offset + " mm\r\n").getBytes());
    }

    /** Commands 3, 4 and 5 are the speed, the density and the label offset in dots. */
    public void setPrinterTSPL(int command, int value)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        String[] comandos = {"SPEED ", "DENSITY ", "OFFSET "};
        if (command >= 3 && command <= 5) write((comandos[command - 3] + value + "\r\n").getBytes());
    }

    private void write(byte[] data) {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            handler.obtainMessage(103).sendToTarget();
        }
    }
}
