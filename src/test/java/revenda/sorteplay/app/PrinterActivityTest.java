/*
 * Drives the whole app under Robolectric: each test starts it through StartApp.iniciaApp, takes
 * the WebView from the content view, and gets the AppInterface registered as "Android". It then
 * calls that object the way the page would and checks the intents started, the JavaScript
 * evaluated back into the page, toasts, dialogs and files. Results of started activities are fed
 * back with receiveResult, and that path runs through PrinterActivity.onActivityResult. A local
 * HTTP server supplies download bodies for the PDF-sharing tests.
 */
package revenda.sorteplay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrinterActivityTest {

    PrinterActivity app;
    WebView web;
    AppInterface pagina;

    void inicia() {
        // The permissions are granted before the app starts, so every step of startup and each
        // page call runs with them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        app = StartApp.iniciaApp();
        web = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        // The same object the page reaches as window.Android.
        pagina = (AppInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    /** Serves one body at /arquivo on 127.0.0.1 and returns its url. */
    static String serve(byte[] corpo) throws Exception {
        // Port 0 lets the system pick a free port, which the returned URL reads back. Each request
        // to /arquivo answers 200 with the fixed body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/arquivo", troca -> {
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/arquivo";
    }

    @Test
    public void splashOpensTheWebAppWithTheInterface() {
        inicia();
        // After the 3 s splash, the splash has finished and PrinterActivity is on screen.
        assertTrue(StartApp.splash.isFinishing());
        assertEquals(app.getString(R.string.url_app), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("1.0.42", pagina.getVersion());
    }

    @Test
    public void leavingTheSplashOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop().destroy();
        // Once the splash is destroyed, letting its 3 s pass starts no activity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void asksForTheMissingPermissions() {
        // Starts without inicia, so none of the permissions are granted yet.
        app = StartApp.iniciaApp();
        app.verifyNecessaryPermissions();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(app).getLastRequestedPermission().requestedPermissions));
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        app.verifyNecessaryPermissions();
        // Only the four permissions still missing are requested.
        assertEquals(4, shadowOf(app).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void answersEachInfoParam() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        inicia();
        assertEquals("1.0", pagina.getInfoAppDispositivoSO("appVersionName"));
        assertEquals("1", pagina.getInfoAppDispositivoSO("appVersionCode"));
        // ANDROID_ID "a1b2c3" becomes upper case padded with zeros to 16 characters for
        // dispositivoId, and only upper-cased for dispositivoImei.
        assertEquals("A1B2C30000000000", pagina.getInfoAppDispositivoSO("dispositivoId"));
        assertEquals("A1B2C3", pagina.getInfoAppDispositivoSO("dispositivoImei"));
        assertEquals(Build.BRAND, pagina.getInfoAppDispositivoSO("dispositivoFabricante"));
        assertEquals(Build.MODEL, pagina.getInfoAppDispositivoSO("dispositivoModel"));
        assertEquals(Build.DISPLAY, pagina.getInfoAppDispositivoSO("dispositivoVersao"));
        assertEquals("DATECS", pagina.getInfoAppDispositivoSO("appPrinterMarker"));
        assertEquals("DPP-350", pagina.getInfoAppDispositivoSO("appPrinterModel"));
        assertEquals("Android " + Build.VERSION.RELEASE, pagina.getInfoAppDispositivoSO("soRelease"));
        // An unknown key answers an empty string.
        assertEquals("", pagina.getInfoAppDispositivoSO("outro"));
    }

    @Test
    public void detailsCarryLocationAndBattery() {
        Context contexto = RuntimeEnvironment.getApplication();
        Location local = new Location(LocationManager.GPS_PROVIDER);
        local.setLatitude(-23.5);
        local.setLongitude(-46.25);
        shadowOf((LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, local);
        // The location and the sticky battery broadcast are set before startup so onResume reads
        // them: level 40 of scale 50 gives 80%, and a plugged value of 1 adds " carregando".
        contexto.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        inicia();
        // The version line comes first, followed by the two texts that atualizaDetalhes built.
        assertEquals("versao aplicativo: 1.0.42\nlatitude: -23.5\nlongitude: -46.25\nbateria: 80% carregando\n", pagina.getDetais());
    }

    @Test
    public void toastAlertUpdateAndCache() throws Exception {
        inicia();
        pagina.toast("Bilhete salvo");
        assertEquals("Bilhete salvo", ShadowToast.getTextOfLatestToast());

        pagina.alert("Aviso", "Sem papel");
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertEquals("Sem papel", shadowOf(dialogo).getMessage());

        pagina.updateApp("http://127.0.0.1/app.apk");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/app.apk"), intent.getData());

        File pasta = new File(app.getCacheDir(), "imagens");
        pasta.mkdirs();
        Files.write(new File(pasta, "logo.png").toPath(), new byte[]{1, 2});
        pagina.limparCache();
        // The nested folder and its file are removed, leaving the cache folder empty.
        assertEquals(0, app.getCacheDir().listFiles().length);
    }

    /**
     * Runs one page call, checks that the embedded scanner's CaptureActivity was started for a
     * result, feeds a fixed code back with the given result, and returns the last JavaScript sent
     * to the page, or null when none was sent.
     */
    String leQrCode(Runnable chamada, int resultado) {
        chamada.run();
        ShadowActivity.IntentForResult pedido = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), pedido.intent.getComponent().getClassName());
        shadowOf(app).receiveResult(pedido.intent, resultado, new Intent().putExtra(Intents.Scan.RESULT, "7891234567895"));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void eachQrReadingReachesThePageWithItsKind() {
        inicia();
        // The same code comes back each time; only the first argument differs, and it names which
        // reading the page asked for.
        assertEquals("retornoLeituraQrCode(\"pagamento\",\"7891234567895\")", leQrCode(pagina::lerQrCodePagamentoPremio, Activity.RESULT_OK));
        assertEquals("retornoLeituraQrCode(\"pagamentoMilharExtra\",\"7891234567895\")", leQrCode(pagina::lerQrCodeMilharExtra, Activity.RESULT_OK));
        assertEquals("retornoLeituraQrCode(\"bilhete\",\"7891234567895\")", leQrCode(pagina::lerQrCodeBuscaBilhete, Activity.RESULT_OK));
    }

    @Test
    public void cancelledQrReadingSendsNothing() {
        inicia();
        // A cancelled scan leaves the page with no JavaScript call at all.
        assertNull(leQrCode(pagina::lerQrCodeBuscaBilhete, Activity.RESULT_CANCELED));
    }

    /** The picture the page got with order 7, decoded back from its base64 JPEG. */
    Bitmap fotoDaPagina() {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("retornoFotoComprovante(\"7\",\""));
        // 28 is the length of the prefix retornoFotoComprovante("7"," and the last 2 characters
        // are the closing ") of the call.
        byte[] jpeg = Base64.decode(js.substring(28, js.length() - 2), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void cameraPhotoReachesThePage() {
        inicia();
        pagina.tiraFotoComprovante("7");
        Intent pedido = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.getAction());
        Bitmap foto = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The camera's picture arrives in the "data" extra, the way onActivityResult expects it.
        shadowOf(app).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("data", foto));
        Bitmap recebida = fotoDaPagina();
        assertEquals(64, recebida.getWidth());
        // The size survives the JPEG and base64 round trip to the page.
        assertEquals(48, recebida.getHeight());
    }

    @Test
    public void galleryPhotoReachesThePageAndCancelSendsNothing() {
        inicia();
        pagina.acessaGaleriaFotos("7");
        Intent pedido = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(pedido, Activity.RESULT_CANCELED, null);
        // Nothing has been evaluated in this test yet, so null here shows the cancelled pick sent
        // nothing.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/5");
        // Makes openInputStream on this URI return the PNG, as the gallery's content provider
        // would.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        pagina.acessaGaleriaFotos("7");
        pedido = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pedido.getAction());
        shadowOf(app).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(uri));
        Bitmap recebida = fotoDaPagina();
        assertEquals(30, recebida.getWidth());
        assertEquals(20, recebida.getHeight());
    }

    @Test
    public void sharesTheDownloadedPdf() throws Exception {
        // The public external directory is pointed at external storage so the Downloads folder
        // exists in the test environment.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        byte[] pdf = "%PDF-1.4 nota 123 %%EOF".getBytes();
        inicia();
        assertTrue(pagina.compartilharPDFApp(serve(pdf), "nota.pdf", "Nota", "Sua nota"));
        Intent envio = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals(Uri.parse("content://revenda.sorteplay.app/downloads/nota.pdf"), envio.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/pdf", envio.getType());
        assertEquals("Nota", envio.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sua nota", envio.getStringExtra(Intent.EXTRA_TEXT));
        // The file saved under Downloads holds exactly the bytes served.
        assertEquals(new String(pdf), new String(Files.readAllBytes(new File(downloads, "nota.pdf").toPath())));
        // SDK_INT is forced to 26 for one call and set back to 35 in finally so later tests are
        // unaffected. On this path the send intent arrives inside EXTRA_INTENT of the started
        // intent.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            assertTrue(pagina.compartilharPDFApp(serve(pdf), "nota2.pdf", "Nota", "Sua nota"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        envio = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://revenda.sorteplay.app/downloads/nota2.pdf"), envio.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void refusesANameOutsideDownloads() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        inicia();
        // A name that climbs out of Downloads is refused with false.
        assertFalse(pagina.compartilharPDFApp(serve(new byte[]{1}), "../x.pdf", "Nota", "Sua nota"));
        // The pause lets any write made off the calling thread reach the disk before the check
        // that no x.pdf appeared beside Downloads.
        Thread.sleep(200);
        assertFalse(new File(downloads.getParentFile(), "x.pdf").exists());
        // No share is started for the refused name.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
