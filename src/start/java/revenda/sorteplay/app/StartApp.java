package revenda.sorteplay.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import woyou.aidlservice.jiuiv5.WoyouService;

/**
 * Starts the app under Robolectric, the Android host, from SplashActivity: binds the inner
 * printer's stand-in service the way the device would, runs the 3 s splash and tells what
 * PrinterActivity then shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The inner printer of this start: what the app prints on it stays here. */
    public static WoyouService impressoraInterna;
    public static SplashActivity splash;

    /** Binds the stand-in, shows the splash, waits its 3 s and opens what it started. */
    public static PrinterActivity iniciaApp() {
        impressoraInterna = new WoyouService();
        Intent servico = new Intent().setPackage("woyou.aidlservice.jiuiv5").setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                servico, new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService"), impressoraInterna);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent proxima = shadowOf(splash).getNextStartedActivity();
        PrinterActivity principal = Robolectric.buildActivity(PrinterActivity.class, proxima).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return principal;
    }

    @Test
    public void start() {
        PrinterActivity principal = iniciaApp();
        LinearLayout layout = splash.findViewById(R.id.linearLayout);
        Drawable imagem = ((ImageView) layout.getChildAt(0)).getDrawable();
        System.out.println("SplashActivity showed " + (imagem == null ? "nothing" : "splashsorteplay, "
                + imagem.getIntrinsicWidth() + "x" + imagem.getIntrinsicHeight() + " px")
                + (splash.isFinishing() ? ", and after 3 s finished, having opened " : ", still open, having opened ")
                + principal.getClass().getSimpleName());
        WebView web = (WebView) ((android.view.ViewGroup) principal.findViewById(android.R.id.content)).getChildAt(0);
        AppInterface android = (AppInterface) shadowOf(web).getJavascriptInterface("Android");
        System.out.println("PrinterActivity shows " + shadowOf(web).getLastLoadedUrl()
                + " with JavaScript " + (web.getSettings().getJavaScriptEnabled() ? "on" : "off")
                + "; the page's Android.getVersion() answers " + android.getVersion()
                + ", Android.impressoraConectada() " + android.impressoraConectada()
               );
    }
}
