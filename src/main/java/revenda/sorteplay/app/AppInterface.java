/*
 * Connects the JavaScript of the host page to printing, device info, QR reading and PDF sharing,
 * through the methods marked with @JavascriptInterface. Text calls such as PT_text, PT_eventos,
 * PT_resultado, PT_pularLinha and PT_qrcode only append items to the shared ticketBuilder.
 * finaliza then renders that buffer to a bitmap and sends it to the printer selected by
 * DeviceListActivity.NAME_PRINTER, while PT_printLogo prints an image at once. The constructor
 * binds the woyou print service, whose binder is filled in asynchronously by connService. Most
 * other calls cast mContext to PrinterActivity and hand off to it.
 */
package revenda.sorteplay.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.TextView;

import btmanager.Pos;

import com.tellefen.revenda.TicketBuilder;
import com.tellefen.revenda.TicketItemAlign;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.hy.android.Printer.BluetoothService;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.printer.sdk.PrinterConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

import static revenda.sorteplay.app.DeviceListActivity.myPrinter;

/**
 * Constructed directly with a host context rather than started as an activity, so the bridge
 * methods depend on mContext and not on this instance's own activity state.
 */
public class AppInterface extends PrinterActivity {
	/**
	 * Host context; nearly every bridge method casts it to PrinterActivity (or Activity), so it
	 * must be a PrinterActivity for those calls to succeed.
	 */
	Context mContext;
	private TextView info;
	private Button b_text;
	private GoogleApiClient client;
	/**
	 * Ticket buffer shared by all PT_ text and QR calls; the content accumulates here until
	 * finaliza builds it into a bitmap.
	 */
	private TicketBuilder ticketBuilder = new TicketBuilder();
	/**
	 * Null until connService.onServiceConnected runs after the bind in initView, and reset to null
	 * on disconnect.
	 */
	private IWoyouService woyouService;	// The BIND Service
	private ICallback callback = null;	// Responsável por verificar status de conexão para impressão

	private BluetoothService mService = null;

	/* * *
	 * Instatincia classe com lógica de leitura do QR Code
	 *  * */
	private LeituraQrCodeActivity leituraQrCodeActivity = new LeituraQrCodeActivity();

	private QrCode qrCode = new QrCode();

	// Classe para download de arquivos
	private class FileDownloaderAsyncTask extends AsyncTask<String, Void, Void> {

		/**
		 * Runs off the UI thread with params[0] as the source URL and params[1] as the file name
		 * inside the public Downloads folder; it always returns null, so callers learn nothing
		 * about success from the result.
		 */
		@Override
		protected Void doInBackground(String... params) {

			String myURL = params[0];
			String fileName = params[1];
			// The empty child name makes this File the Downloads directory itself.
			File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "");
			Log.w("PrinterSample", "Pegou Diretorio Diretorio");
			File file = new File(directory, fileName);
			// Stops before any network work if the name resolves outside Downloads, for example
			// "../x.pdf".
			if (!dentroDoDiretorio(directory, file)) return null;
			// On API 23 and above, runtime permissions are requested through the host before
			// writing to shared storage.
			if (Build.VERSION.SDK_INT >= 23) ((PrinterActivity) mContext).verifyNecessaryPermissions();
			FileDownloader.downloadFile(myURL, file);
			Log.w("PrinterSample", "Executou Download");

			return null;
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the check; any
	 * IOException while resolving yields false.
	 */
	private static boolean dentroDoDiretorio(File directory, File file) {
		try {
			// The appended separator means the directory itself, or a sibling such as "Download2"
			// next to "Download", does not count as inside; for example, "Download/../a.pdf"
			// resolves to the parent folder and returns false.
			return file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// Construtor
	public AppInterface(Context context) {
		// The context is stored before initView because the service start and bind below go
		// through it.
		mContext = context;
	    initView();
	}
	/**
	 * Prepares the print-service callback and asks the system to start and bind the woyou service;
	 * binding is asynchronous, so woyouService may still be null when this returns.
	 */
	private void initView() {
		new BitmapUtils(this);
		// The callback ignores success, string and error reports; onRaiseException only posts an
		// empty runnable to the UI thread.
		callback=new ICallback.Stub() {
			@Override
			public void onRunResult(boolean success) throws RemoteException {
			}
			@Override
			public void onReturnString(String value) throws RemoteException {
			}@Override
			public void onRaiseException(int code, final String msg) throws RemoteException {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		};
		Intent intent=new Intent();
		intent.setPackage("woyou.aidlservice.jiuiv5");
		intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
		// Starting the service as well as binding it keeps it running independently of this
		// binding.
		mContext.startService(intent);
		// BIND_AUTO_CREATE creates the service if needed; the binder arrives later in connService.
		mContext.bindService(intent, connService, Context.BIND_AUTO_CREATE);
	}
	/**
	 * Receives the bind result and converts the raw IBinder into the AIDL proxy used by the
	 * InnerPrinter branches.
	 */
	private ServiceConnection connService= new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
		}
	};
	// fim construtor


	/* ****
	 * Retorna a versão do App, do OS e o Modelo do Device, chamar da WEB = getInfoAppDispositivoSO('appVersionName')
	 * Pode Solicitar as seguintes informações:   'appVersionName'  'appVersionCode'  'dispositivoFabricante'  'dispositivoModel'  "soRelease"
	 * ******/
	@JavascriptInterface
	@SuppressLint({"NewApi", "MissingPermission"})
	public String getInfoAppDispositivoSO(final String param){
		// Stays empty for unknown keys and for lookups that fail, so the page always receives a
		// string.
		String retorno = "";

		// Requests runtime permissions on API 23+ before any branch reads device identifiers.
		if ( Build.VERSION.SDK_INT >= 23 ) ((PrinterActivity)mContext).verifyNecessaryPermissions();

		switch (param) {
			case "appVersionName":
				try { retorno = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionName; } catch (PackageManager.NameNotFoundException e) { }
				break;
			case "appVersionCode":
				try { retorno = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionCode+""; } catch (PackageManager.NameNotFoundException e) { }
				break;
			case "dispositivoId":
				// ANDROID_ID is right-padded to 16 characters with '0' and upper-cased; for
				// example, "a1b2c3" becomes "A1B2C30000000000". Longer values are not cut.
				String imei = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
				// Garante 16 digitos, completando com zeros
				retorno = String.format("%-16s", imei).replace(' ', '0').toUpperCase();
				break;
			case "dispositivoFabricante":
				retorno = Build.BRAND;
				break;
			case "dispositivoModel":
				retorno = Build.MODEL;
				break;
			case "dispositivoVersao":
				retorno = Build.DISPLAY;
				break;
			case "dispositivoImei":
				try
				{
                    String hi;
					// From API 29 the telephony identifier path is skipped and ANDROID_ID is
					// returned upper-cased instead.
					if (Build.VERSION.SDK_INT>=29){
                        // Android 10+ usa o ANDROID_ID
						hi = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
					}else{
						TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
						// Below API 23 the no-argument getDeviceId is used; from 23 to 28 the
						// slot-0 variant is used.
						hi= Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? tm.getDeviceId() : tm.getDeviceId(0);
					}
					retorno = hi;
				}
				catch (Exception e)
				{
					// Any failure, such as a missing permission, yields an empty string rather
					// than an error to the page.
					retorno = "";
				}

				break;
			// Printer brand and model are fixed strings, independent of the printer actually
			// selected.
			case "appPrinterMarker":
				retorno = "DATECS";
				break;
			case "appPrinterModel":
				retorno = "DPP-350";
				break;
			case "soRelease":
				retorno = "Android "+ android.os.Build.VERSION.RELEASE;
				break;
			default:
				break;
		}

		return retorno;
	}

	/**
	 * Delegates to the host activity's toast.
	 */
	@Override
	@JavascriptInterface
	public void toast(final String str){
		((PrinterActivity)mContext).toast(str);
	}

	/**
	 * Shows a modal dialog on the host context; the OK button only cancels it.
	 */
	@JavascriptInterface
	public void alert(String title, String message)
	{
		new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setMessage(message)
				.setIcon(android.R.drawable.alert_dark_frame)
				.setPositiveButton(android.R.string.ok, new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).create().show();
	}
	/**
	 * Prints an image immediately, bypassing ticketBuilder; the branch is chosen by exact match on
	 * the selected printer name, and names matched by no branch print nothing.
	 */
	@JavascriptInterface
	public void PT_printLogo(String url)
	{
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		DeviceListActivity deviceList = new DeviceListActivity();
		try  {
            Bitmap bitmap;
            // An empty url selects the bundled logo_print drawable; otherwise the image is fetched
            // through the host's downloadImage.
            if(url.equals("")){
                bitmap = BitmapFactory.decodeStream(printerActivity.getResources().openRawResource(R.drawable.logo_print));
            }else{
                bitmap = printerActivity.downloadImage(url);
            }

			// Requires the woyou service to be bound; a null woyouService throws here and ends in
			// the catch below.
			if(deviceList.NAME_PRINTER.equals("InnerPrinter")) {
                woyouService.printBitmap(bitmap, callback);
			}
			if (deviceList.NAME_PRINTER.equals("BlueTooth Printer") || (deviceList.NAME_PRINTER.equals("BM9000-II"))||(deviceList.NAME_PRINTER.equals("DP-HT201"))||(deviceList.NAME_PRINTER.equals("MTP-II"))) {
				Pos.POS_PrintPicture(bitmap, 300, 0, 2);
			}

			if(deviceList.NAME_PRINTER.equals("TIII")) {
                // The width is forced to 370 px while the original height is kept, so the aspect
                // ratio changes unless the source was already 370 wide.
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, 370, bitmap.getHeight(), true);
				myPrinter.printImage(resized, PrinterConstants.PAlign.NONE, 0, false);
			}
			if(deviceList.NAME_PRINTER.equals("DEFAULT")) {
				Pos.POS_PrintPicture(bitmap, 300, 0, 2);
			}
			if (deviceList.NAME_PRINTER.equals("DPP-350")) {

                // The pixels are copied to an ARGB int array first, because the bitmap is recycled
                // on the next lines and must not be touched afterwards.
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int[] pix = new int[w * h];
                bitmap.getPixels(pix, 0, w, 0, 0, w, h);
                bitmap.recycle();
				printerActivity.mPrinter.reset();
				printerActivity.mPrinter.printCompressedImage(pix, w, h, 1, true);
                printerActivity.mPrinter.flush();
			}
		} catch (Exception e) {
			// Errors are shown to the user only for DPP-350; for every other printer they are
			// silently dropped.
			if (deviceList.NAME_PRINTER.equals("DPP-350")) {
				printerActivity.toast(e.getMessage());
			}
		}
	}

	/**
	 * Adds linhas lines of two spaces to the ticket buffer; nothing is printed until finaliza, and
	 * zero or negative counts add nothing.
	 */
	@JavascriptInterface
	public void PT_pularLinha(int linhas){
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		DeviceListActivity deviceList = new DeviceListActivity();
		try {
			while (linhas > 0) {
				ticketBuilder.text("  ", Typeface.MONOSPACE, TicketItemAlign.Left, 19, true);
				linhas--;
			}
			if(deviceList.NAME_PRINTER.equals("InnerPrinter")) {
				while (linhas > 0) {
					ticketBuilder.text("   ", Typeface.MONOSPACE, TicketItemAlign.Left, 19, true);
					linhas--;
				}
			}

		} catch (Exception e) {
			if (deviceList.NAME_PRINTER.equals("DPP-350")) {
				printerActivity.toast(e.getMessage());
			}
		}
	}

	private static int[] bit7Table = new int[]{0, 128};
	private static int[] bit6Table = new int[]{0, 64};
	private static int[] bit5Table = new int[]{0, 32};
	private static int[] bit4Table = new int[]{0, 16};
	private static int[] bit3Table = new int[]{0, 8};
	private static int[] bit2Table = new int[]{0, 4};
	private static int[] bit1Table = new int[]{0, 2};

	private static byte[] pixToCmd(byte[] pixs, int width, int model) {
		int h = pixs.length / width;
		byte[] data = new byte[pixs.length / 8 + 8];
		int k = 0;
		data[k++] = 29;
		data[k++] = 118;
		data[k++] = 48;
		data[k++] = (byte) (model & 1);
		data[k++] = (byte) (width / 8 % 256);
		data[k++] = (byte) (width / 8 / 256);
		data[k++] = (byte) (h % 256);
		data[k++] = (byte) (h / 256);
		int pixIndex = 0;

		for (int j = 8; j < data.length; ++j) {
			data[j] = (byte) (bit7Table[pixs[pixIndex]] + bit6Table[pixs[pixIndex + 1]] + bit5Table[pixs[pixIndex + 2]] + bit4Table[pixs[pixIndex + 3]] + bit3Table[pixs[pixIndex + 4]] + bit2Table[pixs[pixIndex + 5]] + bit1Table[pixs[pixIndex + 6]] + (pixs[pixIndex + 7]));
			pixIndex += 8;
		}

		return data;
	}

	// Aplica contraste em cada canal de cor, mantendo o alfa
	public static Bitmap createContrast(Bitmap src, double value) {
		// Builds a new bitmap of the same size and config and fills it pixel by pixel; the source
		// is left untouched.
		int width = src.getWidth();
		int height = src.getHeight();
		Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());
		// Contrast factor is ((value+100)/100)^2: value 0 gives 1, value 50 gives 2.25, and value
		// -100 gives 0, which turns every channel into 127.
		double contrast = Math.pow((value + 100) / 100, 2);
		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				int pixel = src.getPixel(x, y);
				int alpha = Color.alpha(pixel);

				// Each channel is centred on 0.5, scaled and clamped; with factor 2.25, red 200
				// becomes 290 and is clamped to 255, while red 100 becomes 65.
				int red = (int) (((Color.red(pixel) / 255.0 - 0.5) * contrast + 0.5) * 255.0);
				if (red < 0) {
					red = 0;
				} else if (red > 255) {
					red = 255;
				}

				int green = (int) (((Color.green(pixel) / 255.0 - 0.5) * contrast + 0.5) * 255.0);
				if (green < 0) {
					green = 0;
				} else if (green > 255) {
					green = 255;
				}

				int blue = (int) (((Color.blue(pixel) / 255.0 - 0.5) * contrast + 0.5) * 255.0);
				if (blue < 0) {
					blue = 0;
				} else if (blue > 255) {
					blue = 255;
				}

				// Alpha is copied through unchanged, so transparent areas stay transparent.
				bmOut.setPixel(x, y, Color.argb(alpha, red, green, blue));
			}
		}
		return bmOut;
	}

	/**
	 * Formats event-list text for the ticket: markers found in the first words of texto decide
	 * whether each line gets separators, centring or the remainder after a marker.
	 */
	@JavascriptInterface
	public void PT_eventos(String texto, int align, int reservado, int corTexto, int size, int bold) {
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		DeviceListActivity deviceList = new DeviceListActivity();
		try {
			// Three views of the whole text: dash segments, space words and lines. The marker
			// checks in the loop use words and cab from the whole text, not from the current line.
			String[] cont = texto.split("-");
			String[] words = texto.split(" ");
			String[] lines = texto.split("\n");

			Float ss = 0f;
			// Maps the size code to a font size in the ticket builder's units; any code outside
			// 0..4 gets 20.
			switch (size) {
				case 0: ss= 22f; break; // *
				case 1: ss= 30f; break; // ***
				case 2: ss= 25f; break; // ****
				case 3: ss= 24f; break; // *****
				case 4: ss= 22f; break; // *
				default:ss= 20f; break;
			}

			// A first dash segment of exactly "0" (for example "0-..." or "0") puts a separator
			// line before the content.
			if(cont[0].equals("0")){
				ticketBuilder.text("--------------------------------", Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
			}

			int i = 0;
			// cab holds the space-split words of the text before the first '-'; cab[2] is checked
			// for "EVENTOS:".
			String cab[] = cont[0].split(" ");
			while (i < lines.length) {

				if(cab[0].equals("LISTA")){
					ticketBuilder.text("-----------------------------", Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
					ticketBuilder.text(lines[i], Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Center, ss, true);
					ticketBuilder.text("-----------------------------", Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
				}
				// When the second word is "GERACAO:", words[0] is blanked, so the ODDS, Princ.,
				// noEvent and iniEvent checks cannot match for the rest of this call.
				if(words.length > 1 && words[1].equals("GERACAO:")){
					words[0]="";
					ticketBuilder.text(lines[i], Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
					ticketBuilder.text("-----------------------------", Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
				}
				if(words[0].equals("ODDS")){
					ticketBuilder.text(lines[i], Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
				}
				// On the first line only, everything after the marker is printed as one item, so
				// later lines are already included; for example, "Princ. A\nB" prints " A\nB"
				// once, and the fallback skips line "B". String.split treats the marker as a
				// regular expression.
				if(i == 0 && words[0].equals("Princ.")){
					String[] contents = texto.split("Princ.");
					ticketBuilder.text("-----------------------------", Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
					ticketBuilder.text(contents[1], Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
				}
				if(i == 0 && words[0].equals("noEvent")){
					String[] contents = texto.split("noEvent");
					ticketBuilder.text(contents[1], Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
				}
				if(i == 0 && words[0].equals("iniEvent")){
					String[] contents = texto.split("iniEvent");
					ticketBuilder.text(contents[1], Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
				}
				// cab[0] is blanked after this, so a "LISTA" heading cannot match on later lines.
				if(cab.length > 2 && cab[2].equals("EVENTOS:")){
					cab[0]="";
					ticketBuilder.text("-----------------------------", Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
					ticketBuilder.text(lines[i], Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Center, ss, true);
					ticketBuilder.text("-----------------------------", Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
				}
				// Fallback: a line is printed plain and left-aligned only when no marker from the
				// branches above applies.
				if(!cab[0].equals("LISTA") && !(words.length > 1 && words[1].equals("GERACAO:")) && !words[0].equals("ODDS") && !words[0].equals("Princ.") && !words[0].equals("noEvent") && !words[0].equals("iniEvent") && !(cab.length > 2 && cab[2].equals("EVENTOS:")))
					ticketBuilder.text(lines[i], Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);

				i++;
			}
		} catch (Exception e) {
			if (deviceList.NAME_PRINTER.equals("DPP-350")) {
				printerActivity.toast(e.getMessage());
			}
		}
	}

	/**
	 * Formats result text for the ticket; the first word of the first dash segment (dt, Lot,
	 * SOMA..:) picks the layout, and any other text is printed line by line.
	 */
	@JavascriptInterface
	public void PT_resultado(String texto, int align, int reservado, int corTexto, int size, int bold){
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		DeviceListActivity deviceList = new DeviceListActivity();
		try {
			String[] txcolunas = texto.split("-");
			String[] ts = texto.split(" ");
			String[] lines = texto.split("\n");

			Float ss = 0f;
			// Size codes 0..5 map to explicit font sizes; any other code gets 20.
			switch (size) {
				case 0: ss= 19f; break; // *
				case 1: ss= 33f; break; // ***
				case 2: ss= 25f; break; // ****
				case 3: ss= 24f; break; // *****
				case 4: ss= 22f; break; // *
				case 5: ss= 32f; break; // *******
				default:ss= 20f; break;
			}

			if(txcolunas[0].equals("0")){
				ticketBuilder.text("------------------------------", Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
			}

			int i = 0;
			// dst is the first dash segment split on spaces; for example, "dt ABC-rest" gives
			// dst[0]="dt" and dst[1]="ABC".
			String dst[] = txcolunas[0].split(" ");
			while (i < lines.length) {

				// Prints dst[1] centred in monospace; this runs on each pass of the loop, once per
				// line of texto.
				if(dst[0].equals("dt")) {
					ticketBuilder.text(dst[1], Typeface.MONOSPACE, TicketItemAlign.Center, ss, true);
				}

				// Prints everything after "Lot" between two separators; this also repeats for each
				// line of texto.
				if(dst[0].equals("Lot")){
					String[] contents = texto.split("Lot");
					ticketBuilder.text("-----------------------------", Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
					ticketBuilder.text(contents[1], Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
					ticketBuilder.text("-----------------------------", Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
				}
				if(dst[0].equals("SOMA..:")){
					ticketBuilder.text(lines[i], Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
					ticketBuilder.text("-----------------------------", Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);
				}

				 // Lines are printed plain only when none of the three markers matched.
				 if(!dst[0].equals("dt") && !dst[0].equals("Lot") && !dst[0].equals("SOMA..:"))
					ticketBuilder.text(lines[i], Typeface.defaultFromStyle(Typeface.BOLD), TicketItemAlign.Left, ss, true);

				i++;
			}
		} catch (Exception e) {
			if (deviceList.NAME_PRINTER.equals("DPP-350")) {
				printerActivity.toast(e.getMessage());
			}
		}
	}

	/**
	 * Appends each line of texto to the ticket with one font, alignment and size taken from the
	 * parameters.
	 */
	@SuppressLint("WrongConstant")
	@JavascriptInterface
	public void PT_text(String texto, int align, int reservado, int corTexto, int size, int bold) {
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		DeviceListActivity deviceList = new DeviceListActivity();
		try {

			String[] txcolunas = texto.split("-");
			String[] words = texto.split(" ");
			String[] lines = texto.split("\n");

			Float ss = 0f;
			// Size codes 0..6 map to explicit sizes; anything else gets 20.
			switch (size){
				case 0: ss= 22f; break;
				case 1: ss= 30f; break;
				case 2: ss= 29f; break;
				case 3: ss= 24f; break;
				case 4: ss= 23f; break;
				case 5: ss= 32f; break;
				case 6: ss= 33f; break;
				default:ss= 20f; break;
			}
			Typeface frmBold;
			// bold 0 selects style 1 (bold) and any other value style 0 (normal).
			if(bold == 0)
				frmBold = Typeface.create(Typeface.MONOSPACE, 1);
			else
				frmBold = Typeface.create(Typeface.MONOSPACE, 0);

			TicketItemAlign TA;
			// Only 1 centres the text; 0 and every other value align left.
			switch (align) {
				case 0: TA = TicketItemAlign.Left; break;
				case 1: TA = TicketItemAlign.Center; break;
				default: TA = TicketItemAlign.Left; break;
			}

			int i = 0;
			while (i < lines.length) {
				ticketBuilder.text(lines[i], frmBold, TA, ss, true);
				i++;
			}
			// A first dash segment of exactly "0" adds a blank line after the text; for example,
			// "0-x" prints "0-x" and then a blank line.
			if(txcolunas[0].equals("0")){
				ticketBuilder.text("  ", frmBold, TA, ss, true);
			}
		}catch (Exception e) {
			if (deviceList.NAME_PRINTER.equals("DPP-350")) {
				printerActivity.toast(e.getMessage());
			}
		}
	}

	/**
	 * Renders everything buffered in ticketBuilder and sends it to the selected printer; nothing
	 * happens when print is false, and every error is swallowed without feedback.
	 */
	@JavascriptInterface
	public void finaliza(String mContent,boolean print) {
		DeviceListActivity deviceList = new DeviceListActivity();
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		if (print) {
			try {
				// mContent is a height multiplier, with an empty string meaning 1; non-numeric
				// text throws NumberFormatException into the silent catch.
				Float altura = mContent.equals("") ? 1f : Float.parseFloat(mContent);
				if (deviceList.NAME_PRINTER.equals("InnerPrinter")) {
					// 381 px is the render width for the InnerPrinter, Bluetooth, TIII and DEFAULT
					// branches; DPP-350 renders at 550.
					Bitmap row = ticketBuilder.build(381, 0, 0);
					int width = 381;
					int height = row.getHeight();
					// Compound assignment truncates back to int: height 800 with altura 1.5 gives
					// 1200, and with 0.25 gives 200; a result of 0 makes createScaledBitmap throw.
					height *= altura;
					row = Bitmap.createScaledBitmap(row, width, height, true);
					// Requires the bound woyou service; the bitmap is printed and then lineWrap
					// feeds two lines.
					woyouService.printBitmap(row, callback);
					woyouService.lineWrap(2, callback);
				}
				if (deviceList.NAME_PRINTER.equals("BlueTooth Printer") || (deviceList.NAME_PRINTER.equals("BM9000-II"))||(deviceList.NAME_PRINTER.equals("DP-HT201"))||(deviceList.NAME_PRINTER.equals("MTP-II"))) {
					Bitmap row = ticketBuilder.build(381, 0, 0);
					int width = 381;
					int height = row.getHeight();
					height *= altura;
					row = Bitmap.createScaledBitmap(row, width, height, true);
					Pos.POS_PrintPicture(row, 381, 0, 2);
				}
				if(deviceList.NAME_PRINTER.equals("TIII")) {
					Bitmap row = ticketBuilder.build(381, 0, 0);
					int width = 381;
					int height = row.getHeight();
					height *= altura;
					row = Bitmap.createScaledBitmap(row, width, height, true);
					myPrinter.printImage(row, PrinterConstants.PAlign.NONE, 0, false);
				}
				if(deviceList.NAME_PRINTER.equals("DEFAULT")) {
					Bitmap rows = ticketBuilder.build(381, 0, 0);

					rows.setPixels(new int[]{600}, 0, 381, 0, 0, 381, 0);

					int width = 381;
					int height = rows.getHeight();
					height *= altura;
					Bitmap row = Bitmap.createScaledBitmap(rows, width, height, true);

					Pos.POS_PrintPicture(row, 381, 0, 2);
				}
				if (deviceList.NAME_PRINTER.equals("DPP-350")) {

					Bitmap row = ticketBuilder.build(550, 0, 0);
					int width = 550;
					int height = row.getHeight();
					height *= altura;
					row = Bitmap.createScaledBitmap(row, width, height, true);

					// Dimensions are re-read from the scaled bitmap so the pixel array matches the
					// image actually sent.
					width = row.getWidth();
					height = row.getHeight();

					// Print original image file
					int[] pix = new int[width * height];
					row.getPixels(pix, 0, width, 0, 0, width, height);
					// The bitmap is recycled once its pixels are copied; only pix is used
					// afterwards.
					row.recycle();

					printerActivity.mPrinter.reset();
					printerActivity.mPrinter.printCompressedImage(pix, width, height, 1, true);
					printerActivity.mPrinter.flush();
				}
			} catch (Exception e) {
			}
		}
	}

	private class QRCodeEncoder extends InputStream {
		public QRCodeEncoder(String content, Object o, String qrCodeColor, String qrCodeBackgroundColor, int qrCodeMinSite) {
		}

		@Override
		public int read() throws IOException {
			return 0;
		}
	}

	/**
	 * Appends a 250x250 QR code of texto to the ticket buffer for each recognised printer; it is
	 * printed later by finaliza, and unrecognised names add nothing.
	 */
	@JavascriptInterface
	public void PT_qrcode(String texto,int fonte, int bold){
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		DeviceListActivity deviceList = new DeviceListActivity();
		MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
		try {
			if(deviceList.NAME_PRINTER.equals("DPP-350")){
				ticketBuilder.qrCode(texto,250,250);
			}
			if (deviceList.NAME_PRINTER.equals("InnerPrinter")) {
				// On InnerPrinter, the service alignment is set to 1 before the code is queued.
				woyouService.setAlignment(1, callback);
				ticketBuilder.qrCode(texto,250,250);
			}
			if (deviceList.NAME_PRINTER.equals("BlueTooth Printer") || deviceList.NAME_PRINTER.equals("BM9000-II")||deviceList.NAME_PRINTER.equals("DP-HT201")||(deviceList.NAME_PRINTER.equals("MTP-II"))) {
				ticketBuilder.qrCode(texto,250,250);
			}
			if(deviceList.NAME_PRINTER.equals("TIII")) {
				BitMatrix bitMatrix = multiFormatWriter.encode(texto, BarcodeFormat.QR_CODE, 200, 200);
				BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
				Bitmap row = barcodeEncoder.createBitmap(bitMatrix);
				myPrinter.setPrinter(13, 1);
				ticketBuilder.qrCode(texto,250,250);
			}
			if(deviceList.NAME_PRINTER.equals("DEFAULT")) {
				ticketBuilder.qrCode(texto,250,250);
			}
		}catch (Exception e) {
			if (deviceList.NAME_PRINTER.equals("DPP-350")) {
				printerActivity.toast(e.getMessage());
			}
		}
	}

	/**
	 * Opens the given URL with ACTION_VIEW, leaving it to whichever app handles it.
	 */
	@JavascriptInterface
	public void updateApp(String Myurl){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Myurl));
		mContext.startActivity(intent);
	}

	/**
	 * Tells the page whether a printer is usable: DPP-350 asks the device for status 0, an empty
	 * name gives false, and any other non-empty name gives true with no check.
	 */
	@JavascriptInterface
	public boolean impressoraConectada()
	{
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		DeviceListActivity deviceList = new DeviceListActivity();
		Boolean status = false;
		try {
			// getStatus talks to the printer; if it throws, the catch reports false.
			if(deviceList.NAME_PRINTER.equals("DPP-350")) {
				status = printerActivity.mPrinter.getStatus() == 0;
			}
			if(deviceList.NAME_PRINTER.equals("")) {
				status = false;
			}
			if(!deviceList.NAME_PRINTER.equals("DPP-350") && !deviceList.NAME_PRINTER.equals("")) {
				status = true;
			}
			if(deviceList.NAME_PRINTER.equals("InnerPrinter")){
				status = true;
			}
			if (deviceList.NAME_PRINTER.equals("BlueTooth Printer") || deviceList.NAME_PRINTER.equals("BM9000-II")||deviceList.NAME_PRINTER.equals("DP-HT201")) {
				status = true;
			}
		} catch (Exception e) {
			// Any exception, including one from a null mPrinter, reports not connected.
			status = false;
		}
		return status;
	}

	/**
	 * Delegates the test print to the host and returns its result unchanged.
	 */
	@Override
	@JavascriptInterface
	public boolean printTest(){
		return ((PrinterActivity)mContext).printTest();
	}
	/**
	 * Requests permissions on API 23+ and then asks the host to connect to a printer.
	 */
	@JavascriptInterface
	public void conectarImpressora(){
		PrinterActivity activity = (PrinterActivity)mContext;
		if ( Build.VERSION.SDK_INT >= 23 )
			activity.verifyNecessaryPermissions();
		activity.waitForConnection();
	}
	/**
	 * The static reading mode is set before lerQrCode so the mode is already in place when the
	 * reader starts; this method uses "pagamento".
	 */
	@JavascriptInterface
	public void lerQrCodePagamentoPremio(){
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		// Define tipo de leitura oo QR code
		PrinterActivity.tipoLeituraQRCode = "pagamento";
		printerActivity.lerQrCode();

	}
	/**
	 * Same sequence as lerQrCodePagamentoPremio, with mode "pagamentoMilharExtra".
	 */
	@JavascriptInterface
	public void lerQrCodeMilharExtra(){
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		// Define tipo de leitura oo QR code
		PrinterActivity.tipoLeituraQRCode = "pagamentoMilharExtra";
		// Abre activity para ler o QR Code
		printerActivity.lerQrCode();

	}

	/**
	 * Same sequence, with mode "bilhete".
	 */
	@JavascriptInterface
	public void lerQrCodeBuscaBilhete(){
		Log.w("PrinterSample", "REQUEST BUSCA BILHETE: "+2);
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		// Define tipo de leitura oo QR code
		PrinterActivity.tipoLeituraQRCode = "bilhete";
		printerActivity.lerQrCode();
	}

	/**
	 * Passes the host context to limparCacheApp.
	 */
	@JavascriptInterface
	public void limparCache(){
		limparCacheApp(mContext);
	}

	/**
	 * Downloads the PDF into Downloads and then opens a share intent for it; returns false if the
	 * wait or the share step throws.
	 */
	@JavascriptInterface
	public boolean compartilharPDFApp(String pdfUrl, String nomeArquivoLocalDownload, String assunto, String mensagem){

		Boolean f = false;
		try {

			// Inicia download da nota para o dispositivo
			FileDownloaderAsyncTask asyncTask = new FileDownloaderAsyncTask();
			// get() blocks the calling thread until the download task ends, so the file exists (if
			// the download worked) before sharing starts.
			asyncTask.execute(pdfUrl, nomeArquivoLocalDownload).get();
			// Compartilha PDF, depois que o download terminou

			f = compartilharPDFApp( nomeArquivoLocalDownload,  assunto,  mensagem);

		}catch (Exception e){
			f = false;
		}
		Log.w("PrinterSample", "COMPARTILHOU: "+f);

		return f;

	}
	/**
	 * Shares a file already in Downloads; returns true once an activity has been started and false
	 * if the name leaves Downloads or any step throws.
	 */
	private Boolean compartilharPDFApp(String nomeArquivoLocalDownload, String assunto, String mensagem){
		try {
			Activity activity = (Activity) mContext;

			// Get PDF
			File pastaDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// Repeats the path check, because this step can be reached even when the download task
			// returned early.
			if (!dentroDoDiretorio(pastaDownloads, new File(pastaDownloads, nomeArquivoLocalDownload))) return false;
			String filelocation = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), nomeArquivoLocalDownload).getAbsolutePath();
			Log.w("PrinterSample", "MyFile: "+filelocation);
			// From API 24 a content URI from the FileProvider with authority
			// "revenda.sorteplay.app" is used, since file URIs can no longer be shared; older
			// versions use a file URI.
			Uri path = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(activity, "revenda.sorteplay.app", new File(filelocation)) : Uri.fromFile(new File(filelocation));

			// On API 28+ the send intent is started directly without a chooser; below 28 a chooser
			// titled "Compartilhar Arquivo" is shown.
			if(Build.VERSION.SDK_INT>=28){
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.putExtra("android.intent.extra.SUBJECT", assunto+"");
				sendIntent.putExtra("android.intent.extra.TEXT", mensagem+"");
				if(Build.VERSION.SDK_INT>=24){
					sendIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(activity,  "revenda.sorteplay.app", new File(filelocation)));
				}else{
					sendIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(filelocation)));
				}
				sendIntent.setType("application/pdf");
				activity.startActivity(sendIntent);
			}else{
				Intent email = new Intent();
				email.setAction(Intent.ACTION_SEND);
				email.setType("application/pdf");
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{});
				email.putExtra(Intent.EXTRA_SUBJECT, assunto+"");
				email.putExtra(Intent.EXTRA_TEXT, mensagem+"");
				email.putExtra(Intent.EXTRA_STREAM, path);

				activity.startActivity(Intent.createChooser(email, "Compartilhar Arquivo"));
			}
			return true;
		}catch (Exception e){
			return false;
		}
	}

	/**
	 * Builds the App Indexing client that onStart connects and onStop disconnects.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Action getIndexApiAction() {
	// Describes the page as a completed VIEW action; onStart and onStop pass it to AppIndexApi.
	Thing object = new Thing.Builder()
			.setName("AppInterface Page")
			.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
			.build();
		return new Action.Builder(Action.TYPE_VIEW)
				.setObject(object)
				.setActionStatus(Action.STATUS_TYPE_COMPLETED)
				.build();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The client is connected before the indexing start call that uses it.
		client.connect();
		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	public void onStop() {
		super.onStop();

		// Indexing is ended while the client is still connected, and only then is the client
		// disconnected.
		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		client.disconnect();
	}

	@JavascriptInterface
	@SuppressLint("NewApi")
	public String getVersion(){
		String VersionAppInterface = "";
		try {
			// Adds a fixed ".42" suffix to versionName, so "2.1" becomes "2.1.42"; if the package
			// lookup fails the result is an empty string.
			VersionAppInterface = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionName+".42";
		} catch (PackageManager.NameNotFoundException e) { }
		return VersionAppInterface;
	}

	@JavascriptInterface
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public String getDetais(){
		PrinterActivity printerActivity = new PrinterActivity();
		String latLong = printerActivity.latitudeLongitude;
		String statusBateria = printerActivity.detalhesSmartPhone;
		// Format: "versao aplicativo: <version>", a newline, then the location text immediately
		// followed by the battery text, with no separator.
		String txt="versao aplicativo: "+ getVersion() + "\n"+latLong+statusBateria;
		return txt;
	}

	/**
	 * Passes the order identifier to the host's photo capture.
	 */
	@JavascriptInterface
	public void tiraFotoComprovante(String order){
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		printerActivity.tiraFotoComprovantes(order);
	}

	/**
	 * Passes the order identifier to the host's gallery picker.
	 */
	@JavascriptInterface
	public void acessaGaleriaFotos(String order){
		PrinterActivity printerActivity = (PrinterActivity) mContext;
		printerActivity.galeriaFotoComprovantes(order);
	}

}
