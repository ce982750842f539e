package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the inner printer's service (a device, not rebuilt): it keeps, in order, the texts
 * and pictures it is asked to print. The start binds it the way the device would.
 */
public class WoyouService extends IWoyouService.Stub {

    public final List<Object> impresso = Collections.synchronizedList(new ArrayList<Object>());

    @Override
    public void setAlignment(int alignment, ICallback callback) {
        // where a line sits does not change what is kept
    }

    @Override
    public void printText(String text, ICallback callback) {
        impresso.add(text);
    }

    @Override
    public void printTextWithFont(String text, String typeface, float fontsize, ICallback callback) {
        impresso.add(text);
    }

    @Override
    public void printBitmap(Bitmap bitmap, ICallback callback) {
        impresso.add(bitmap);
    }

    @Override
    public void lineWrap(int n, ICallback callback) {
        impresso.add(new String(new char[n]).replace('\0', '\n'));
    }
}
