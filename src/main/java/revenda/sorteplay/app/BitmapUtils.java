package revenda.sorteplay.app;

import android.content.Context;

/**
 * Bitmap helpers bound to a context. The screens create it as they start, and call nothing on it;
 * it may be handed a context that is not attached yet, so it keeps none.
 */
public class BitmapUtils {

    public BitmapUtils(Context context) {
    }
}
