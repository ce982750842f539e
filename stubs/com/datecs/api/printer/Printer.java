package com.datecs.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import escpos.SppPrinter;

/**
 * Stand-in of the DPP-350 printer's API (not served by any registry), over the Bluetooth socket's
 * streams: ESC/POS commands, pictures as raster bytes (the stand-in neither compresses nor
 * dithers), and the status byte the printer answers.
 */
public class Printer {

    private final InputStream in;
    private final OutputStream out;

    public Printer(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void reset() throws IOException {
        out.write(new byte[]{0x1B, '@'});
    }

    public void printCompressedImage(int[] argb, int width, int height, int align, boolean dither) throws IOException {
        out.write(new byte[]{0x1B, 'a', (byte) align});
        out.write(SppPrinter.raster(argb, width, height));
    }

    public void flush() throws IOException {
        out.flush();
    }

    /** DLE EOT 1; the answer is 0 when the printer is ready. */
    public int getStatus() throws IOException {
        out.write(new byte[]{0x10, 0x04, 0x01});
        out.flush();
        return in.read();
    }
}
