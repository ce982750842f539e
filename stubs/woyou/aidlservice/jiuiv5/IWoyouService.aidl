// Stand-in of the inner printer's service interface (a device's service, not served by any registry):
// only the calls the app makes.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import woyou.aidlservice.jiuiv5.ICallback;

interface IWoyouService {
    void setAlignment(int alignment, in ICallback callback);
    void printText(String text, in ICallback callback);
    void printTextWithFont(String text, String typeface, float fontsize, in ICallback callback);
    void printBitmap(in Bitmap bitmap, in ICallback callback);
    void lineWrap(int n, in ICallback callback);
}
