package btmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

import escpos.SppPrinter;

/**
 * Stand-in of the Bluetooth printer library's Pos API (not served by any registry): one SPP link
 * at a time, pictures sent as ESC/POS raster bytes.
 */
public class Pos {

    private static BluetoothAdapter adapter;
    private static BluetoothSocket socket;

    public static void APP_Init(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static boolean POS_Open(String mac) {
        POS_Close();
        try {
            socket = SppPrinter.open(adapter.getRemoteDevice(mac));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            socket = null;
            return false;
        }
    }

    public static boolean POS_isConnected() {
        return socket != null && socket.isConnected();
    }

    public static void POS_Close() {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
            // the link is dropped either way
        }
        socket = null;
    }

    /** nScaleMode and nCompressMethod are the library's options; the stand-in sends plain raster. */
    public static void POS_PrintPicture(Bitmap bitmap, int nWidth, int nScaleMode, int nCompressMethod) {
        if (!POS_isConnected()) return;
        try {
            socket.getOutputStream().write(SppPrinter.raster(bitmap, nWidth));
            socket.getOutputStream().flush();
        } catch (IOException e) {
            POS_Close();
        }
    }
}
