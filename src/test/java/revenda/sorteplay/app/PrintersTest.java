package revenda.sorteplay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import btmanager.Pos;
import escpos.SppPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintersTest {

    PrinterActivity app;
    AppInterface pagina;
    BluetoothSocket socket;
    ShadowActivity.IntentForResult pedido;
    ActivityController<DeviceListActivity> controle;
    DeviceListActivity lista;
    final ByteArrayOutputStream recebido = new ByteArrayOutputStream();

    static BluetoothDevice dispositivo(String nome, String mac, int bond) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(d).setName(nome);
        shadowOf(d).setBondState(bond);
        return d;
    }

    /** Starts the app with these paired devices, and reads what the printer socket receives. */
    void inicia(BluetoothDevice... pareados) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Pos.POS_Close();
        DeviceListActivity.NAME_PRINTER = "";
        PrinterActivity.mPrinter = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(pareados)));
        app = StartApp.iniciaApp();
        WebView web = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        pagina = (AppInterface) shadowOf(web).getJavascriptInterface("Android");
        socket = dispositivo("", "00:11:22:33:44:FF", BluetoothDevice.BOND_NONE).createRfcommSocketToServiceRecord(SppPrinter.SPP);
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread leitor = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (true) {
                try {
                    int n = sink.read(buffer);
                    synchronized (recebido) {
                        if (n > 0) recebido.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException fim) {
                        return;
                    }
                }
            }
        });
        leitor.setDaemon(true);
        leitor.start();
    }

    /** conectarImpressora() opens the picking screen for a result. */
    void abreLista() {
        pagina.conectarImpressora();
        pedido = shadowOf(app).getNextStartedActivityForResult();
        controle = Robolectric.buildActivity(DeviceListActivity.class, pedido.intent).setup();
        lista = controle.get();
        ShadowLooper.idleMainLooper();
    }

    ListView dispositivos() {
        return lista.findViewById(R.id.devices_list);
    }

    /** Picks the device at that row, then hands the picking screen's result back to PrinterActivity. */
    void escolhe(int linha) {
        dispositivos().performItemClick(null, linha, linha);
        assertTrue(lista.isFinishing());
        shadowOf(app).receiveResult(pedido.intent, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
    }

    /** The GS v 0 pictures the printer received so far. */
    List<Bitmap> recebidas() {
        byte[] b;
        synchronized (recebido) {
            b = recebido.toByteArray();
        }
        List<Bitmap> figuras = new ArrayList<>();
        for (int i = 0; i + 8 <= b.length; i++) {
            if (b[i] != 0x1D || b[i + 1] != 'v' || b[i + 2] != '0') continue;
            int largura = (b[i + 4] & 0xFF) + (b[i + 5] & 0xFF) * 256, altura = (b[i + 6] & 0xFF) + (b[i + 7] & 0xFF) * 256;
            if (i + 8 + largura * altura > b.length) break;
            Bitmap f = Bitmap.createBitmap(largura * 8, altura, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < altura; y++)
                for (int x = 0; x < largura * 8; x++)
                    f.setPixel(x, y, (b[i + 8 + y * largura + x / 8] & (0x80 >> (x % 8))) != 0 ? Color.BLACK : Color.WHITE);
            figuras.add(f);
            i += 7 + largura * altura;
        }
        return figuras;
    }

    /** Waits for the n-th picture at the printer, at the socket or at the inner printer's service. */
    Bitmap figura(int n) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            List<Bitmap> figuras = new ArrayList<>();
            if (DeviceListActivity.NAME_PRINTER.equals("InnerPrinter")) {
                for (Object o : StartApp.impressoraInterna.impresso.toArray()) if (o instanceof Bitmap) figuras.add((Bitmap) o);
            } else {
                figuras = recebidas();
            }
            if (figuras.size() >= n) return figuras.get(n - 1);
            Thread.sleep(10);
        }
        throw new AssertionError("picture " + n + " did not arrive");
    }

    static int linhasEscuras(Bitmap f) {
        int linhas = 0;
        for (int y = 0; y < f.getHeight(); y++)
            for (int x = 0; x < f.getWidth(); x++)
                if (Color.red(f.getPixel(x, y)) < 128) {
                    linhas++;
                    break;
                }
        return linhas;
    }

    static String qrCode(Bitmap f) throws Exception {
        int[] pixels = new int[f.getWidth() * f.getHeight()];
        f.getPixels(pixels, 0, f.getWidth(), 0, 0, f.getWidth(), f.getHeight());
        RGBLuminanceSource fonte = new RGBLuminanceSource(f.getWidth(), f.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(fonte)),
                Collections.singletonMap(DecodeHintType.TRY_HARDER, true)).getText();
    }

    /** The page's ticket: text lines, events, results, a QR code and blank lines, then finaliza. */
    void bilhete(String altura) {
        pagina.PT_text("SORTEIO 17/12\nREVENDA 12", 0, 0, 0, 1, 0);
        pagina.PT_text("BILHETE 0001", 1, 0, 0, 0, 1);
        pagina.PT_eventos("LISTA DE EVENTOS: 2", 0, 0, 0, 0, 1);
        pagina.PT_resultado("Lot 1234 5678", 0, 0, 0, 0, 1);
        pagina.PT_qrcode("SP-0001", 0, 0);
        pagina.PT_pularLinha(2);
        pagina.finaliza(altura, true);
    }

    /** The test print arrived as picture n, and a ticket then arrives as picture n + 1. */
    void testeEBilhete(int n) throws Exception {
        assertTrue(linhasEscuras(figura(n)) > 30);
        bilhete("");
        Bitmap f = figura(n + 1);
        assertTrue(linhasEscuras(f) > 200);
        assertEquals("SP-0001", qrCode(f));
    }

    @Test
    public void listsPairedDevicesAndWhatAScanFinds() throws Exception {
        BluetoothDevice a = dispositivo("BlueTooth Printer", "00:11:22:33:44:01", BluetoothDevice.BOND_BONDED);
        inicia(a, dispositivo("TIII 1", "00:11:22:33:44:02", BluetoothDevice.BOND_BONDED));
        abreLista();
        assertEquals(2, dispositivos().getAdapter().getCount());
        lista.findViewById(R.id.scan).performClick();
        assertEquals(lista.getString(R.string.title_scanning), lista.getTitle());
        assertEquals(View.GONE, lista.findViewById(R.id.scanLayout).getVisibility());
        BluetoothDevice novo = dispositivo("MTP-II", "00:11:22:33:44:03", BluetoothDevice.BOND_NONE);
        shadowOf(a).setName("BM9000-II");
        for (BluetoothDevice d : new BluetoothDevice[]{novo, a})
            app.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        app.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertEquals(lista.getString(R.string.title_select_device), lista.getTitle());
        assertEquals(View.VISIBLE, lista.findViewById(R.id.scanLayout).getVisibility());
        assertEquals(3, dispositivos().getAdapter().getCount());
        int[] icones = {R.drawable.ic_bluetooth_paired, R.drawable.ic_bluetooth_paired, R.drawable.ic_bluetooth};
        String[] nomes = {"BM9000-II", "TIII 1", "MTP-II"};
        for (int i = 0; i < 3; i++) {
            View linha = dispositivos().getAdapter().getView(i, null, dispositivos());
            assertEquals(nomes[i], ((android.widget.TextView) linha.findViewById(R.id.name)).getText().toString());
            assertEquals(icones[i], shadowOf(((android.widget.ImageView) linha.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void returnsTheTypedAddressAndTellsCancelFromBack() throws Exception {
        inicia();
        abreLista();
        ((EditText) lista.findViewById(R.id.device_address)).setText("00:11:22:33:44:09");
        lista.findViewById(R.id.connect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(lista).getResultCode());
        assertEquals("00:11:22:33:44:09", shadowOf(lista).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        controle.pause().stop().destroy();
        abreLista();
        assertEquals("00:11:22:33:44:09", ((EditText) lista.findViewById(R.id.device_address)).getText().toString());
        lista.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(lista).getResultCode());
        assertEquals("", shadowOf(lista).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        abreLista();
        lista.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(lista).getResultCode());
        assertTrue(lista.isFinishing());
    }

    @Test
    public void bluetoothPrinterPrintsTheTestTicketsAndLogos() throws Exception {
        inicia(dispositivo("BlueTooth Printer", "00:11:22:33:44:01", BluetoothDevice.BOND_BONDED));
        abreLista();
        escolhe(0);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("Impressora Conectada!", ShadowToast.getTextOfLatestToast());
        assertTrue(pagina.impressoraConectada());
        testeEBilhete(1);
        bilhete("2");
        assertEquals(2 * figura(2).getHeight(), figura(3).getHeight());
        pagina.PT_printLogo("");
        assertTrue(linhasEscuras(figura(4)) > 50);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        pagina.PT_printLogo(PrinterActivityTest.serve(png.toByteArray()));
        assertEquals(150, figura(5).getHeight());
    }

    @Test
    public void anUnknownNameConnectsAsDefault() throws Exception {
        inicia(dispositivo(null, "00:11:22:33:44:04", BluetoothDevice.BOND_BONDED)); // a device with no name
        abreLista();
        escolhe(0);
        assertEquals("DEFAULT", DeviceListActivity.NAME_PRINTER);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        testeEBilhete(1);
    }

    @Test
    public void eventsPrintEachLineOnce() throws Exception {
        inicia(dispositivo("BlueTooth Printer", "00:11:22:33:44:01", BluetoothDevice.BOND_BONDED));
        abreLista();
        escolhe(0);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        figura(1);
        String[] eventos = {"TESTE", "ODDS 1\nODDS 2", "noEvent 1\nODDS 2"};
        for (String evento : eventos) {
            pagina.PT_eventos(evento, 0, 0, 0, 0, 1);
            pagina.finaliza("", true);
        }
        assertTrue(linhasEscuras(figura(2)) > 10);
        assertEquals(figura(3).getHeight(), figura(4).getHeight());
    }

    @Test
    public void bondedTiiiConnectsAndPrints() throws Exception {
        inicia(dispositivo("TIII 1", "00:11:22:33:44:02", BluetoothDevice.BOND_BONDED));
        abreLista();
        escolhe(0);
        testeEBilhete(1);
        assertEquals("Impressora Conectada!", ShadowToast.getTextOfLatestToast());
        assertTrue(pagina.impressoraConectada());
    }

    @Test
    public void unbondedTiiiPairsThenConnects() throws Exception {
        BluetoothDevice tiii = dispositivo("TIII 2", "00:11:22:33:44:05", BluetoothDevice.BOND_NONE);
        inicia(tiii);
        abreLista();
        escolhe(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(recebidas().isEmpty());
        shadowOf(tiii).setBondState(BluetoothDevice.BOND_BONDED);
        app.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, tiii));
        testeEBilhete(1);
    }

    @Test
    public void dpp350ConnectsWhenTheListReturnsItsAddress() throws Exception {
        inicia(dispositivo("DPP-350", "00:11:22:33:44:06", BluetoothDevice.BOND_BONDED));
        abreLista();
        escolhe(0);
        for (int i = 0; i < 500 && PrinterActivity.mPrinter == null; i++) Thread.sleep(10);
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{0, 1});
        assertTrue(pagina.impressoraConectada());
        assertFalse(pagina.impressoraConectada());
        assertTrue(pagina.printTest());
        testeEBilhete(1);
        assertEquals(552, figura(2).getWidth()); // 550 dots, in whole bytes
    }

    @Test
    public void innerPrinterPrintsThroughItsService() throws Exception {
        inicia(dispositivo("InnerPrinter", "00:11:22:33:44:07", BluetoothDevice.BOND_BONDED));
        abreLista();
        escolhe(0);
        for (int i = 0; i < 500 && !StartApp.impressoraInterna.impresso.contains("Teste de impressao."); i++) Thread.sleep(10);
        assertTrue(StartApp.impressoraInterna.impresso.contains("Teste de impressao."));
        assertTrue(pagina.printTest());
        testeEBilhete(1);
    }

    @Test
    public void refusedConnectionsShowTheMessages() throws Exception {
        inicia(dispositivo("BlueTooth Printer", "00:11:22:33:44:01", BluetoothDevice.BOND_BONDED),
                dispositivo("TIII 1", "00:11:22:33:44:02", BluetoothDevice.BOND_BONDED));
        assertFalse(pagina.impressoraConectada());
        socket.close();
        abreLista();
        escolhe(0);
        assertEquals("Ocorreu um erro ao tentar conexão com impressora!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("Impressora não Conectada!", ShadowToast.getTextOfLatestToast());
        abreLista();
        escolhe(1);
        for (int i = 0; i < 500 && !"Falha na conexão tente novamente.".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Falha na conexão tente novamente.", ShadowToast.getTextOfLatestToast());
    }
}
