package revenda.sorteplay.app;

import android.content.Context;

/**
 * Bitmap helpers bound to a context. The screens create it as they start; it holds the context
 * only, since it may be handed one that is not attached yet.
 */
public class BitmapUtils {

    private final Context context;

    public BitmapUtils(Context context) {
        this.context = context;
    }
}
