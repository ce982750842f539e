/*
 * Hosts the web app in a WebView that reaches native code through AppInterface, and sends results
 * back into the page as JavaScript calls built by chamaPagina. QR scans, camera and gallery photos
 * and the Bluetooth device choice each start an activity for a result, and all of them come back
 * through onActivityResult, which tells them apart by request code. Test printing picks its target
 * from DeviceListActivity.NAME_PRINTER: the bound inner-printer service, the printer SDK objects,
 * or a DPP-350 reached over an RFCOMM socket. Static fields hold the printer handles and the
 * location and battery text, so they outlive this instance and are shared with instances created
 * elsewhere.
 */
package revenda.sorteplay.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import btmanager.Pos;

import com.datecs.api.printer.Printer;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.printer.sdk.PrinterConstants;
import com.tellefen.revenda.TicketBuilder;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Tela principal: o aplicativo web num WebView, com AppInterface registrada como "Android".
 */
public class PrinterActivity extends Activity {

    /**
     * Request codes must differ from each other and from REQUEST_NECESSARY_PERMISSIONS so that
     * onActivityResult can route each result.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_FOTO = 2;
    private static final int REQUEST_GALERIA = 3;
    /**
     * Service record UUID that the RFCOMM socket to the DPP-350 is created against.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** "pagamento", "pagamentoMilharExtra" ou "bilhete": volta à página com o texto lido. */
    public static String tipoLeituraQRCode = "";
    /**
     * Both texts stay empty until the first onResume and are rebuilt on every resume after that.
     */
    public static String latitudeLongitude = "";
    public static String detalhesSmartPhone = "";
    /** A impressora DPP-350, criada sobre o socket Bluetooth quando ela é escolhida. */
    public static Printer mPrinter;
    /**
     * Null until connService receives the binder, and null again after a disconnect. While it is
     * null, printTest on the inner printer ends in its catch and returns false.
     */
    private static IWoyouService woyouService;

    private WebView webView;
    private GoogleApiClient client;
    /**
     * Order sent by the page's latest photo request, kept until that result arrives; a second
     * request made before then replaces it.
     */
    private String ordemFoto;
    private final LeituraQrCodeActivity leituraQrCode = new LeituraQrCodeActivity();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        // Registered before loadUrl because an interface added with addJavascriptInterface is only
        // visible to pages loaded after the call.
        webView.addJavascriptInterface(new AppInterface(this), "Android");
        webView.loadUrl(getString(R.string.url_app));
        setContentView(webView);

        // A impressora interna, para o teste de impressão
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // Binding is asynchronous: woyouService is filled in later by connService, not by this
        // call.
        bindService(intent, connService, Context.BIND_AUTO_CREATE);

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    private final ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder in the AIDL proxy that printTest calls.
            woyouService = IWoyouService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the details on each return to the screen, so getDetais reports the latest fix
        // and battery state.
        atualizaDetalhes();
    }

    // Última localização conhecida e estado da bateria, lidos por getDetais()
    @SuppressLint("MissingPermission")
    private void atualizaDetalhes() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked, and the first one with a cached fix wins. If none
            // has a fix, the previous text stays.
            for (String provedor : lm.getProviders(true)) {
                Location local = lm.getLastKnownLocation(provedor);
                if (local != null) {
                    latitudeLongitude = "latitude: " + local.getLatitude() + "\nlongitude: " + local.getLongitude() + "\n";
                    break;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the text is cleared rather than left stale.
            latitudeLongitude = "";
        }
        // A null receiver registers nothing and only returns the last sticky battery intent, or
        // null if none has been sent.
        Intent bateria = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (bateria != null) {
            // Multiplying before dividing keeps integer precision: a level of 40 on a scale of 50
            // gives 4000 / 50 = 80, while 40 / 50 first would give 0.
            int nivel = bateria.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / bateria.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // EXTRA_PLUGGED is 0 on battery; any other value counts as charging.
            boolean carregando = bateria.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            detalhesSmartPhone = "bateria: " + nivel + "%" + (carregando ? " carregando" : "") + "\n";
        }
    }

    public void toast(final String msg) {
        // Posted to the UI thread so it can be called from the DPP-350 connection thread and from
        // the page's JavaScript interface calls.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Imprime TicketBuilder.test() na impressora escolhida. Só usa estado estático, porque
     * DeviceListActivity chama em new PrinterActivity().
     */
    public boolean printTest() {
        // This name, set by DeviceListActivity, picks the branch. A name that matches none of the
        // three falls through to the Pos connection check.
        String impressora = DeviceListActivity.NAME_PRINTER;
        try {
            Bitmap row = new TicketBuilder().test();
            if (impressora.equals("InnerPrinter")) {
                woyouService.printBitmap(row, null);
                woyouService.lineWrap(2, null);
            } else if (impressora.equals("TIII")) {
                DeviceListActivity.myPrinter.printImage(row, PrinterConstants.PAlign.NONE, 0, false);
            } else if (impressora.equals("DPP-350")) {
                // The DPP-350 call takes raw ARGB pixels, so the bitmap is copied out row by row
                // with a stride equal to its width.
                int width = row.getWidth(), height = row.getHeight();
                int[] pix = new int[width * height];
                row.getPixels(pix, 0, width, 0, 0, width, height);
                // reset before the image and flush after it, so the data is actually sent out to
                // the printer.
                mPrinter.reset();
                mPrinter.printCompressedImage(pix, width, height, 1, true);
                mPrinter.flush();
            } else if (Pos.POS_isConnected()) {
                Pos.POS_PrintPicture(row, 381, 0, 2);
            } else {
                // No printer name matched and no Pos connection is open.
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static final int REQUEST_NECESSARY_PERMISSIONS = 0;

    @TargetApi(Build.VERSION_CODES.M)
    public void verifyNecessaryPermissions() {
        String[] necessarias = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        List<String> faltando = new ArrayList<String>();
        for (String permissao : necessarias) {
            if (checkSelfPermission(permissao) != PackageManager.PERMISSION_GRANTED) faltando.add(permissao);
        }
        // Only the permissions still missing are requested, in array order, and nothing is
        // requested when all are held. For example, granting location and camera leaves four.
        if (!faltando.isEmpty()) {
            requestPermissions(faltando.toArray(new String[faltando.size()]), REQUEST_NECESSARY_PERMISSIONS);
        }
    }

    // Abre a lista de dispositivos; o endereço escolhido volta em onActivityResult
    public void waitForConnection() {
        startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
    }

    // Conexão SPP com a DPP-350, fora da thread da tela
    private void conectaDpp350(final String address) {
        // socket.connect blocks, so it runs on its own thread; toast posts the outcome back to the
        // UI thread. Only IOException is caught here.
        new Thread(new Runnable() {
            public void run() {
                try {
                    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    // Replaces any earlier handle; printTest's DPP-350 branch uses whichever
                    // handle was stored last.
                    mPrinter = new Printer(socket.getInputStream(), socket.getOutputStream());
                    toast("Impressora Conectada!");
                } catch (IOException e) {
                    toast("Falha na conexão tente novamente.");
                }
            }
        }).start();
    }

    public void lerQrCode() {
        leituraQrCode.iniciaLeitura(this);
    }

    public void tiraFotoComprovantes(String order) {
        ordemFoto = order;
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_FOTO);
    }

    public void galeriaFotoComprovantes(String order) {
        ordemFoto = order;
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALERIA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked before the resultCode test. textoLido answers null both for other request codes
        // and for a cancelled scan, so a cancelled scan sends nothing to the page.
        String lido = leituraQrCode.textoLido(requestCode, resultCode, data);
        if (lido != null) {
            chamaPagina("retornoLeituraQrCode", tipoLeituraQRCode, lido);
        }
        // The remaining results require RESULT_OK, which also guards the reads of data below.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_CONNECT_DEVICE) {
            String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            // A connection is only opened for the DPP-350 and only for a well-formed address,
            // since getRemoteDevice rejects malformed ones.
            if (DeviceListActivity.NAME_PRINTER.equals("DPP-350") && BluetoothAdapter.checkBluetoothAddress(address)) {
                conectaDpp350(address);
            }
        } else if (requestCode == REQUEST_FOTO) {
            // Without EXTRA_OUTPUT, the camera returns its picture as a small bitmap in the "data"
            // extra.
            enviaFoto((Bitmap) data.getExtras().get("data"));
        } else if (requestCode == REQUEST_GALERIA) {
            // The gallery returns a content URI; the stream is closed by try-with-resources, and
            // an open or read failure is shown as a toast.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                enviaFoto(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                toast(e.getMessage());
            }
        }
    }

    // A foto volta à página como JPEG em base64, com a ordem pedida
    private void enviaFoto(Bitmap foto) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        foto.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // NO_WRAP keeps the base64 text on one line, so the page receives a single unbroken
        // string.
        chamaPagina("retornoFotoComprovante", ordemFoto, Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
    }

    private void chamaPagina(String funcao, String primeiro, String segundo) {
        // JSONObject.quote turns each argument into a quoted, escaped JavaScript string literal,
        // so quotes in the text cannot break the call. For example, "pagamento" and "123" become
        // retornoLeituraQrCode("pagamento","123"). The result callback is null, so any return
        // value is dropped.
        webView.evaluateJavascript(funcao + "(" + JSONObject.quote(primeiro) + "," + JSONObject.quote(segundo) + ")", null);
    }

    public Bitmap downloadImage(String url) throws IOException {
        // Reads over the network on the calling thread, so this must not be called on the UI
        // thread. decodeStream yields null when the bytes are not an image.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    // Esvazia a pasta de cache do aplicativo
    public static void limparCacheApp(Context context) {
        // Only the contents are removed; the cache folder itself stays.
        apaga(context.getCacheDir());
    }

    private static void apaga(File pasta) {
        File[] arquivos = pasta.listFiles();
        // listFiles returns null for a plain file, which ends the recursion.
        if (arquivos == null) return;
        for (File arquivo : arquivos) {
            // Children are removed first, so each folder is empty when its own delete runs.
            apaga(arquivo);
            arquivo.delete();
        }
    }

    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Printer Page")
                .setUrl(Uri.parse(getString(R.string.url_app)))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        client.connect();
        // The client is connected before the view action starts, and the action is ended before
        // disconnecting in onStop.
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
