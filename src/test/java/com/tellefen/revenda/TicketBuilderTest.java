/*
 * Renders tickets with TicketBuilder under Robolectric and checks where ink lands, by counting
 * dark pixels inside rectangles and comparing them with text widths measured by a Paint at the
 * same size. The row height h is taken from a one-row ticket minus 10 pixels, and every expected
 * height is written as rows times h plus 10. Further tests cover wrapping, blank rows, alignment,
 * scaling with the target width, and AppInterface.createContrast.
 */
package com.tellefen.revenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import revenda.sorteplay.app.AppInterface;

@RunWith(RobolectricTestRunner.class)
public class TicketBuilderTest {

    /** Dark pixels inside [x0, x1) x [y0, y1). */
    static int escuros(Bitmap b, int x0, int y0, int x1, int y1) {
        // The bounds are clamped to the bitmap, so rectangles that run past its edges count only
        // the pixels that exist; a pixel counts as dark when its red channel is below 128.
        int n = 0;
        for (int y = Math.max(0, y0); y < Math.min(y1, b.getHeight()); y++)
            for (int x = Math.max(0, x0); x < Math.min(x1, b.getWidth()); x++)
                if (Color.red(b.getPixel(x, y)) < 128) n++;
        return n;
    }

    static TicketBuilder texto(TicketBuilder b, String s, TicketItemAlign align, boolean dropLine) {
        // Every item uses the default typeface at size 26, the same size largura measures with.
        return b.text(s, Typeface.DEFAULT, align, 26f, dropLine);
    }

    static Bitmap ticket(String s, int largura) {
        // The two trailing zeros passed to build are the same in every test here, so only the
        // width varies.
        return texto(new TicketBuilder(), s, TicketItemAlign.Left, true).build(largura, 0, 0);
    }

    static int largura(String texto, float tamanho) {
        Paint paint = new Paint();
        paint.setTextSize(tamanho);
        // Rounded up, so a rectangle ending at this width covers the whole string.
        return (int) Math.ceil(paint.measureText(texto));
    }

    @Test
    public void rendersItsTextOnTheTicket() {
        Bitmap b = ticket("TESTE", 381);
        int w = largura("TESTE", 26f);
        assertEquals(381, b.getWidth());
        assertTrue(w > 40);
        assertTrue(escuros(b, 0, 0, w / 2, 40) > 20);
        assertTrue(escuros(b, w / 2, 0, w, 40) > 20);
        // Starts 2 pixels past the measured width to leave room for antialiasing.
        assertEquals(0, escuros(b, w + 2, 0, 381, b.getHeight()));
    }

    @Test
    public void wrapsLongTextOnceItPasses370Pixels() {
        String longo = "0123456789012345678901234567890123456789";
        // corte ends as the first prefix length whose width exceeds 370, so the rest of the
        // string, of width resto, is what lands on the second row.
        int corte = 1;
        while (largura(longo.substring(0, corte), 26f) <= 370) corte++;
        int resto = largura(longo.substring(corte), 26f);
        Bitmap b = ticket(longo, 381);
        // Height of one row, from a string short enough to stay on a single row.
        int h = ticket("0123", 381).getHeight() - 10;
        assertEquals(2 * h + 10, b.getHeight());
        // The first row is filled almost to the right edge of 381 pixels.
        assertTrue(escuros(b, 360, 0, 381, h) > 0);
        assertTrue(escuros(b, resto - 10, h, resto, 2 * h) > 0);
        assertEquals(0, escuros(b, resto + 2, h, 381, 2 * h + 10));
        // Even with dropLine false, the overflow still produces a second row.
        Bitmap mesmaLinha = texto(new TicketBuilder(), longo, TicketItemAlign.Left, false).build(381, 0, 0);
        assertEquals(2 * h + 10, mesmaLinha.getHeight());
        assertTrue(escuros(mesmaLinha, resto - 10, h, resto, 2 * h) > 0);
    }

    @Test
    public void dropLineAddsBlankRows() {
        int h = ticket("A", 381).getHeight() - 10;
        Bitmap b = texto(texto(new TicketBuilder(), "A", TicketItemAlign.Left, true).dropLine(1), "B", TicketItemAlign.Left, true).build(381, 0, 0);
        // "A", the dropLine(1), then "B" give four rows: B lands on the fourth, and rows two and
        // three stay blank.
        assertEquals(4 * h + 10, b.getHeight());
        assertEquals(0, escuros(b, 0, h + 8, 381, 3 * h));
        assertTrue(escuros(b, 0, 3 * h, 381, 4 * h) > 20);
    }

    @Test
    public void keepsTheRowAfterDropLineFalseAndStartsRowsForCenterAndRight() {
        int w = largura("AB", 26f);
        Bitmap mesmaLinha = texto(texto(new TicketBuilder(), "AB", TicketItemAlign.Left, false),
                "CD", TicketItemAlign.Left, true).build(381, 0, 0);
        // Two rows: "AB" and "CD" share the first row, and dropLine true after CD adds the second.
        int h = (mesmaLinha.getHeight() - 10) / 2;
        assertTrue(escuros(mesmaLinha, w, 0, 2 * w + 2, h) > 20);
        assertEquals(0, escuros(mesmaLinha, 0, h + 8, 381, mesmaLinha.getHeight()));

        Bitmap colunas = texto(texto(texto(new TicketBuilder(), "AB", TicketItemAlign.Left, false),
                "CD", TicketItemAlign.Right, true), "EF", TicketItemAlign.Center, true).build(381, 0, 0);
        // After AB with dropLine false, a Right item does not join the first row; nothing is drawn
        // there past AB.
        assertEquals(0, escuros(colunas, w + 2, 0, 381, h - 2));
        // CD sits flush against the right edge on row two.
        assertTrue(escuros(colunas, 381 - w, h, 381, 2 * h) > 20);
        assertEquals(0, escuros(colunas, 0, h, 381 - w - 2, 2 * h - 2));
        // EF is centred on row three, spanning (381 - w) / 2 to (381 + w) / 2.
        assertTrue(escuros(colunas, (381 - w) / 2, 2 * h, (381 + w) / 2 + 1, 3 * h) > 20);
        // A Center or Right item that comes first still starts on the top row, without an empty
        // row above it.
        for (TicketItemAlign primeiro : new TicketItemAlign[]{TicketItemAlign.Center, TicketItemAlign.Right}) {
            Bitmap so = texto(new TicketBuilder(), "AB", primeiro, true).build(381, 0, 0);
            assertTrue(escuros(so, 0, 0, 381, h) > 20);
        }
    }

    @Test
    public void scalesTheLayoutFrom381Pixels() {
        Bitmap normal = ticket("TESTE", 381);
        Bitmap dobro = ticket("TESTE", 762);
        // Doubling the width to 762 doubles the height, so the layout scales by 762 / 381 = 2.
        assertEquals(2 * normal.getHeight(), dobro.getHeight());
        int w = largura("TESTE", 26f);
        assertTrue(escuros(dobro, w + 4, 0, 2 * w - 4, dobro.getHeight()) > 20);
        // Text stretched by the same factor stops at about 2w.
        assertEquals(0, escuros(dobro, 2 * w + 4, 0, 762, dobro.getHeight()));
    }

    @Test
    public void createContrastStretchesEachColourAndKeepsAlpha() {
        Bitmap src = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.argb(255, 100, 150, 200));
        // The expected values fit each channel moving about four times its distance from 128: 100
        // gives 17 and 150 gives 217, while 200 overshoots and is clamped to 255. The tolerance of
        // 1 absorbs rounding.
        int pixel = AppInterface.createContrast(src, 100).getPixel(0, 0);
        assertEquals(255, Color.alpha(pixel));
        assertEquals(17, Color.red(pixel), 1);
        assertEquals(217, Color.green(pixel), 1);
        assertEquals(255, Color.blue(pixel));
    }
}
