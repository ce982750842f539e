/*
 * Lets the user choose a Bluetooth device and returns its address to the caller as the activity
 * result. The device can be typed into the address field or picked from a list built from paired
 * devices and from discovery results. A tap on a list row picks a connection path by the device
 * name: the bound printing service, the Pos connection calls followed by a delayed status check, a
 * PrinterInstance that is paired or connected on a worker thread, or a plain return of the
 * address. The choice is also published through static fields such as NAME_PRINTER,
 * DEVICE_ADDRESS, myPrinter and isConnected. onCreate registers the discovery receiver and binds
 * the printing service; onDestroy saves the typed address, unregisters the receiver and unbinds.
 */
package revenda.sorteplay.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import btmanager.Pos;

import com.hy.android.Printer.BluetoothService;
import com.printer.sdk.PrinterInstance;
import com.printer.sdk.exception.ParameterErrorException;
import com.printer.sdk.exception.PrinterPortNullException;
import com.printer.sdk.exception.WriteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import revenda.sorteplay.app.sdk.PrintPicture;
import revenda.sorteplay.app.sdk.PrinterCommand;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

@SuppressLint("HandlerLeak")
public class DeviceListActivity extends Activity {

    /**
     * Message codes read by myHandler. Only STATE_CHANGE, DEVICE_NAME, CONNECTION_LOST and
     * UNABLE_CONNECT have cases there; READ, WRITE and TOAST reach its default branch and are
     * ignored.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT = 7;

    /**
     * Set on each list tap to the tapped device name, then replaced by "TIII" or "DEFAULT" on
     * those paths. myHandler reads it as the title suffix and as a bundle key.
     */
    public static String NAME_PRINTER = "";
    private EditText etPrintLeftMargin, etPrintTopMargin, etPrintNumbers;

    /**
     * The result Intent key under which finishActivityWithResult stores the chosen address.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Starts equal to the key string, but a list tap overwrites it with the selected device
     * address.
     */
    public static String DEVICE_ADDRESS = "device_address";
    /**
     * Preferences key: onCreate reads the last saved address with it, and onDestroy writes the
     * address field's text back under it.
     */
    public static String PREF_DEVICE_ADDRESS = "device_address";
    private static boolean is58mm = true;
    /**
     * Set true by mHandler on code 101 and false on codes 102 to 104. ConnectThread also
     * overwrites it with the result of openConnection.
     */
    public static boolean isConnected;
    // Debugging
    private static final String TAG = "DeviceListActivity";
    private static final boolean DEBUG = true;

    // Member fields
    private BluetoothAdapter mBtAdapter;
    /**
     * Holds paired devices, added once in onCreate, plus devices reported by discovery, which
     * mReceiver adds or updates by address.
     */
    private DeviceAdapter mDevicesAdapter;
    private TextView mTitle;

    /**
     * These widgets are enabled together by myHandler when arg1 is 3 and disabled together on
     * MESSAGE_CONNECTION_LOST.
     */
    private Button sendButton = null;
    private Button testButton = null;
    private Button printbmpButton = null;
    private Button btnScanButton = null;
    private Button btnClose = null;
    private Button btn_BMP = null;
    private Button btn_ChoseCommand = null;
    private Button btn_prtsma = null;
    private Button btn_prttableButton = null;
    private Button btn_prtcodeButton = null;
    private Button btn_scqrcode = null;
    private Button btn_camer = null;
    private RadioButton Simplified, Korean, big5, thai;
    private RadioButton width_58mm, width_80;
    private CheckBox hexBox;
    private EditText etGapWidth, etGapOffset, etPrintSpeed, etPrintLevel, etLabelOffset;
    private LinearLayout llTSPL;

    EditText editText;
    ImageView imageViewPicture;

    /**
     * Created in connect2BlueToothdevice with mHandler as its handler; ConnectThread opens the
     * connection on it.
     */
    public static PrinterInstance myPrinter;
    /**
     * The device on the TIII path; boundDeviceReceiver ignores bond broadcasts for any other
     * device.
     */
    private static BluetoothDevice mDevice;
    private static String devicesAddress;
    public static PrintPicture printPicture;
    public static PrinterCommand printerCommand;
    /**
     * Replaced by a new BluetoothService bound to myHandler on every SendDataByte call.
     */
    public static BluetoothService mService;
    public static String devicesName = "Dispositivo desconhecido";
    public static String latitudeLongitude = "";

    /**
     * Acts as a toggle. If Pos reports an open connection, this call only closes it and asks the
     * user to retry, so no new connection is made. Otherwise it opens the given address and shows
     * a dialog only on failure. Success gives no message here; the list-tap paths check
     * Pos.POS_isConnected() again 4 seconds later.
     */
    public void conecteImpressora(String printerMacAddress) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Status");
        if (Pos.POS_isConnected()) {
            Pos.POS_Close();
            toast("Impressora desconectada, por favor tente novamente.");
        } else {
            // A false return from POS_Open is the only failure signal checked; the dialog has a
            // single OK button that just dismisses it.
            boolean flag = Pos.POS_Open(printerMacAddress);
            if (!flag) {
                alertDialog.setMessage("Ocorreu um erro ao tentar conexão com impressora!");
                alertDialog.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, which is why the window setup
        // comes first.
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.device_list);
        // Defaults the result to canceled. Only finishActivityWithResult (RESULT_OK) and the back
        // key (RESULT_FIRST_USER) replace it.
        setResult(Activity.RESULT_CANCELED);

        // setFinishOnTouchOutside exists only from API 11, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }
        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        mDevicesAdapter = new DeviceAdapter();

        // SharedPreferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final EditText addrView = (EditText) findViewById(R.id.device_address);
        // Prefills the field with the address onDestroy saved last time, or an empty string on
        // first run.
        addrView.setText(pref.getString(PREF_DEVICE_ADDRESS, ""));

        Button btn = (Button) findViewById(R.id.connect);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String info = addrView.getText().toString();
                // Returns whatever text is in the field, even an empty one, with RESULT_OK and
                // without checking the address format.
                finishActivityWithResult(info);
            }
        });

        // Find and set up the ListView for devices
        ListView devicesListView = (ListView) findViewById(R.id.devices_list);
        devicesListView.setAdapter(mDevicesAdapter);
        devicesListView.setOnItemClickListener(mDeviceClickListener);

        Button scanBtn = (Button) findViewById(R.id.scan);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDiscovery();
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtAdapter.cancelDiscovery();
                // Returns an empty address with RESULT_OK rather than RESULT_CANCELED, so the
                // caller must treat "" as no selection.
                finishActivityWithResult("");
            }
        });


        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver is registered for both actions; the single unregisterReceiver in onDestroy
        // removes both filters.
        registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);


        // Get a set of currently paired devices
        if (mBtAdapter != null && mBtAdapter.isEnabled()) {
            // Get a set of currently paired devices
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

            // If there are paired devices, add each one to the adapter
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // getName can return null here; the list-tap listener turns a null name into
                    // "".
                    mDevicesAdapter.add(device.getName(), device.getAddress(), R.drawable.ic_bluetooth_paired);
                }
            }
            findViewById(R.id.title_disabled).setVisibility(View.GONE);
        } else {
            // With no adapter, or Bluetooth off, the paired list stays empty and the scan layout
            // is hidden, so discovery cannot be started from this screen.
            findViewById(R.id.scanLayout).setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission and requestPermissions exist only from API 23, hence the guard.
            verifyNecessaryPermissions();
        }

        initView();


        // Initialises Pos before any connection call; conecteImpressora depends on it when a list
        // row is tapped.
        Pos.APP_Init(this);

    }

    /**
     * Set by connService when the binding completes and cleared to null on disconnect; printText
     * and testeImagem call it directly.
     */
    private IWoyouService woyouService;
    /**
     * Passed to every call on woyouService. Only onRaiseException does anything; the other two
     * callbacks are empty.
     */
    private ICallback callback = null;
    /**
     * setPrinterTSPL compares these against "String_judge1" to "String_judge6". The initial texts
     * match none of them, so no isOpenCash or isBeep preference is written unless the fields are
     * changed.
     */
    private String OpenCashSet = "禁止开钱箱";
    private String IsBeepSet = "禁止蜂鸣器";
    private TextView info;
    /**
     * Assigned the application context in PairOrConnect; setPrinterTSPL also passes it to
     * PrefUtils.
     */
    private Context mContext;

    /**
     * startService is called before bindService so that the service keeps running independently of
     * this binding.
     */
    public void initView() {
        new BitmapUtils(this);
        callback = new ICallback.Stub() {
            @Override
            public void onRunResult(final boolean isSuccess) throws RemoteException {

            }

            @Override
            public void onReturnString(final String value) throws RemoteException {
            }

            @Override
            public void onRaiseException(int code, final String msg) throws RemoteException {
                // Binder callbacks arrive on a binder thread, and views may only be touched on the
                // main thread, so the append is posted with runOnUiThread.
                DeviceListActivity.this.runOnUiThread(new Runnable() { //强制使代码在主线程中执行
                    public void run() {
                        info.append("onRaiseException = " + msg + "\n");
                    }
                });
            }
        };
        Intent intent = new Intent();
        // An explicit package is set because the platform rejects implicit service intents from
        // Android 5.0 onward.
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        this.startService(intent);
        // BIND_AUTO_CREATE creates the service if needed. onDestroy undoes this binding with
        // unbindService.
        this.bindService(intent, this.connService, Context.BIND_AUTO_CREATE);
    }

    /**
     * Tracks the binding: woyouService is non-null only between onServiceConnected and
     * onServiceDisconnected.
     */
    private ServiceConnection connService = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
        }
    };

    /**
     * Sends a fixed test receipt through the bound service on a pool thread, so the blocking
     * binder calls stay off the UI thread. The sequence is alignment, a title at size 35, a
     * two-line gap, the instruction text, another gap and the current time, then six line feeds. A
     * RemoteException part way through stops the rest of the sequence and is only printed.
     */
    public void printText() {
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            public void run() {
                try {
                    Time t = new Time();
                    t.setToNow();
                    woyouService.setAlignment(1, callback);
                    woyouService.printTextWithFont("Teste de impressao.", "gh", 35, callback);
                    woyouService.lineWrap(2, callback);
                    woyouService.printText("Informe no aplicativo se este\nteste foi efetuado com sucesso!", callback);
                    woyouService.lineWrap(2, callback);
                    // The pattern gives day-month-year followed by hours:minutes:seconds.
                    woyouService.printText(t.format("%d-%m-%Y %H:%M:%S"), callback);
                    woyouService.lineWrap(6, callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves label-printer settings from the form fields and returns true only when every step
     * succeeds. Nothing is done unless llTSPL is visible, in which case false is returned. Each
     * field is checked for empty, parsed, sent to the printer where applicable and then stored
     * with PrefUtils, in this order. An empty or non-numeric later field returns false after
     * earlier settings were already sent and stored.
     */
    private boolean setPrinterTSPL(PrinterInstance myPrinterTSPL) {
        String width = etGapWidth.getText().toString();
        String height = etGapOffset.getText().toString();
        String printSpeed = etPrintSpeed.getText().toString();
        String printLevel = etPrintLevel.getText().toString();
        String labelOffset = etLabelOffset.getText().toString();
        String printNumbersTSPL = etPrintNumbers.getText().toString();
        String leftMargin = etPrintLeftMargin.getText().toString();
        String topMargin = etPrintTopMargin.getText().toString();

        // The loop runs exactly once; a caught exception leaves it and falls through to return
        // false.
        for (int i = 0; i < 1; i++) {
            try {
                if (llTSPL.getVisibility() == View.VISIBLE) {
                    if (width == null || width.equals("") || height == null || height.equals("")) {
                        return false;
                    }
                    int iWidth = Integer.parseInt(width);
                    int iHeight = Integer.parseInt(height);
                    // Gap width and offset are checked together, so one empty field skips both.
                    myPrinterTSPL.setGAPTSPL(iWidth, iHeight);
                    PrefUtils.setInt(mContext, "gapwidthtspl", iWidth);
                    PrefUtils.setInt(mContext, "gapoffsettspl", iHeight);
                    if (printSpeed == null || printSpeed.equals("")) {
                        return false;
                    }
                    int iPrintSpeed = Integer.parseInt(printSpeed);
                    myPrinterTSPL.setPrinterTSPL(3, iPrintSpeed);
                    PrefUtils.setInt(mContext, "printspeed", iPrintSpeed);
                    if (printLevel == null || printLevel.equals("")) {
                        return false;
                    }
                    int iPrintLevel = Integer.parseInt(printLevel);
                    myPrinterTSPL.setPrinterTSPL(4, iPrintLevel);
                    PrefUtils.setInt(mContext, "printlevel", iPrintLevel);
                    if (labelOffset == null || labelOffset.equals("")) {
                        return false;
                    }
                    int iLablOffset = Integer.parseInt(labelOffset);
                    // The printer gets eight times the entered value while the preference keeps
                    // the entered value: an entry of 2 sends 16 and stores 2.
                    myPrinterTSPL.setPrinterTSPL(5, iLablOffset * 8);
                    PrefUtils.setInt(mContext, "labeloffsettspl", iLablOffset);
                    if (printNumbersTSPL == null || printNumbersTSPL.equals("")) {
                        return false;
                    }
                    // The print count, and the margins below, are only stored; nothing is sent to
                    // the printer for them.
                    int iprintNumbersTSPL = Integer.parseInt(printNumbersTSPL);
                    PrefUtils.setInt(mContext, "printnumbers", iprintNumbersTSPL);
                    if (leftMargin == null || leftMargin.equals("") || topMargin == null || topMargin.equals("")) {
                        return false;
                    }
                    int ileftMargin = Integer.parseInt(leftMargin);
                    PrefUtils.setInt(mContext, "leftmargin", ileftMargin);
                    int itopMargin = Integer.parseInt(topMargin);
                    PrefUtils.setInt(mContext, "topmargin", itopMargin);
                    if (this.OpenCashSet == null || this.OpenCashSet.equals("")) {
                        return false;
                    } else if (this.OpenCashSet.equals("String_judge1")) {
                        PrefUtils.setInt(mContext, "isOpenCash", 0);
                    } else if (this.OpenCashSet.equals("String_judge2")) {
                        PrefUtils.setInt(mContext, "isOpenCash", 1);
                    } else if (this.OpenCashSet.equals("String_judge3")) {
                        PrefUtils.setInt(mContext, "isOpenCash", 2);
                    }

                    if (this.IsBeepSet == null || this.IsBeepSet.equals("")) {
                        return false;
                    } else if (this.IsBeepSet.equals("String_judge4")) {
                        PrefUtils.setInt(mContext, "isBeep", 2);
                    } else if (this.IsBeepSet.equals("String_judge5")) {
                        PrefUtils.setInt(mContext, "isBeep", 1);
                    } else if (this.IsBeepSet.equals("String_judge6")) {
                        PrefUtils.setInt(mContext, "isBeep", 0);
                    }
                    return true;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (WriteException e) {
                e.printStackTrace();
            } catch (PrinterPortNullException e) {
                e.printStackTrace();
            } catch (ParameterErrorException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Posts the toast to the main thread, so it can be called from pool threads, binder callbacks
     * or the delayed connection checks.
     */
    public void toast(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {//运行在主UI线程
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Receives status codes from the PrinterInstance made in connect2BlueToothdevice. Codes -3 to
     * 0, and unknown codes, are ignored. 101 sets isConnected and runs a test print. 102 and 103
     * clear isConnected with a failure toast, and 104 clears it silently.
     */
    public Handler mHandler = new Handler() {

        @SuppressLint("ShowToast")


        @Override
        public void handleMessage(Message msg) {
            // Connection status codes reported by the printer SDK
            switch (msg.what) {

                case -3:
                case -2:
                case -1:
                case 0:
                    break;
                case 101:
                    isConnected = true;
                    toast("Impressora Conectada!");
                    // A fresh PrinterActivity object is made with new on every 101 message, and
                    // only its printTest method is called.
                    PrinterActivity printerActivity = new PrinterActivity();
                    printerActivity.printTest();
                    break;
                case 102:
                    isConnected = false;
                    toast("Falha na conexão tente novamente.");
                    break;
                case 103:
                    isConnected = false;
                    toast("Falha na conexão tente novamente.");
                    break;
                case 104:
                    isConnected = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Drives the UI from BluetoothService messages sent to it by SendDataByte.
     */
    @SuppressLint("HandlerLeak")
    private final Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String printerName = NAME_PRINTER;
            switch (msg.what) {
                // Every inner branch returns, so this case never falls through into
                // MESSAGE_DEVICE_NAME.
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case 0:
                        case 1:
                            mTitle.setText("title_not_connected");
                            return;
                        case 2:
                            mTitle.setText("title_connecting");
                            return;
                        case 3:
                            // The title text is the literal "title_connected_to" followed by
                            // NAME_PRINTER; arg1 values 0 and 1 both show the not-connected text.
                            mTitle.setText("title_connected_to");
                            mTitle.append(printerName);
                            btnScanButton.setText("Connecting");
                            btnScanButton.setEnabled(false);
                            editText.setEnabled(true);
                            imageViewPicture.setEnabled(true);
                            width_58mm.setEnabled(true);
                            width_80.setEnabled(true);
                            hexBox.setEnabled(true);
                            sendButton.setEnabled(true);
                            testButton.setEnabled(true);
                            printbmpButton.setEnabled(true);
                            btnClose.setEnabled(true);
                            btn_BMP.setEnabled(true);
                            btn_ChoseCommand.setEnabled(true);
                            btn_prtcodeButton.setEnabled(true);
                            btn_prtsma.setEnabled(true);
                            btn_prttableButton.setEnabled(true);
                            btn_camer.setEnabled(true);
                            btn_scqrcode.setEnabled(true);
                            Simplified.setEnabled(true);
                            Korean.setEnabled(true);
                            big5.setEnabled(true);
                            thai.setEnabled(true);
                            return;
                        default:
                            return;
                    }
                case MESSAGE_DEVICE_NAME:
                    // The bundle is looked up with NAME_PRINTER as the key: after a TIII selection
                    // the key is "TIII", and a missing key gives null, shown as "Connected to
                    // null".
                    String deviceName = msg.getData().getString(printerName);
                    Toast.makeText(getApplicationContext(), "Connected to " + deviceName, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_CONNECTION_LOST:
                    Toast.makeText(getApplicationContext(), "Device connection was lost", Toast.LENGTH_SHORT).show();
                    // Disables exactly the widgets that the arg1 == 3 branch enabled.
                    editText.setEnabled(false);
                    imageViewPicture.setEnabled(false);
                    width_58mm.setEnabled(false);
                    width_80.setEnabled(false);
                    hexBox.setEnabled(false);
                    sendButton.setEnabled(false);
                    testButton.setEnabled(false);
                    printbmpButton.setEnabled(false);
                    btnClose.setEnabled(false);
                    btn_BMP.setEnabled(false);
                    btn_ChoseCommand.setEnabled(false);
                    btn_prtcodeButton.setEnabled(false);
                    btn_prtsma.setEnabled(false);
                    btn_prttableButton.setEnabled(false);
                    btn_camer.setEnabled(false);
                    btn_scqrcode.setEnabled(false);
                    Simplified.setEnabled(false);
                    Korean.setEnabled(false);
                    big5.setEnabled(false);
                    thai.setEnabled(false);
                    break;
                case MESSAGE_UNABLE_CONNECT:
                    Toast.makeText(getApplicationContext(), "Unable to connect device", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    // The on-click listener for all devices in the ListViews
    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

        // Stores the tapped device in the static fields, then runs one connection path chosen by
        // name. The name checks exclude each other, so exactly one block runs per tap.
        // finishActivityWithResult does not stop this method. Any check already posted still runs
        // 4 seconds later on the main looper, after the activity has finished.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Cancel discovery because it's costly and we're about to connect
            mBtAdapter.cancelDiscovery();

            // Created on the main thread, so the delayed status checks below also run there.
            Handler handler = new Handler();

            DeviceNode deviceNode = (DeviceNode) mDevicesAdapter.getItem(position);


            String address = deviceNode.getAddress();
            // Devices that report no name go on as unknown names.
            String name = deviceNode.getName() != null ? deviceNode.getName() : "";

            NAME_PRINTER = name;
            devicesAddress = address;
            DEVICE_ADDRESS = devicesAddress;
            // Only the first word is compared for the TIII path: "TIII 01" splits to "TIII" and
            // "01". An empty name gives [""], so index 0 always exists.
            String[] partesNomeImpressora = NAME_PRINTER.split(" ");



            if (name.equals("InnerPrinter")) {
                Toast.makeText(DeviceListActivity.this, "Conectando...", Toast.LENGTH_LONG).show();
                // For this name the bound service prints the test page and the activity returns
                // the address; NAME_PRINTER keeps the tapped name.
                printText();
                finishActivityWithResult(address);
            }

            if (name.equals("BlueTooth Printer") || name.equals("BM9000-II") || name.equals("DP-HT201") || name.equals("MTP-II")) {
                Toast.makeText(DeviceListActivity.this, "Conectando...", Toast.LENGTH_LONG).show();
                // If Pos already had a connection open, this call only closes it, so the check 4
                // seconds later reports not connected.
                conecteImpressora(devicesAddress);
                finishActivityWithResult(address);

                final PrinterActivity printerActivity = new PrinterActivity();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean isImpConnected = Pos.POS_isConnected();

                        if (isImpConnected) {
                            toast("Impressora Conectada!");
                            printerActivity.printTest();
                        } else {
                            toast("Impressora não Conectada!");
                        }
                    }
                }, 4000);
            }


            if (partesNomeImpressora[0].equals("TIII")) {

                // Replaces the full name so later readers of NAME_PRINTER see "TIII" whatever
                // followed the first word.
                NAME_PRINTER = "TIII";
                Toast.makeText(DeviceListActivity.this, "Conectando...", Toast.LENGTH_LONG).show();
                connect2BlueToothdevice();
                finishActivityWithResult(address);

            }

            // Every name not matched above, including the empty name, takes this path. It works
            // like the listed-name path but sets NAME_PRINTER to "DEFAULT".
            if (!name.equals("DPP-350") && !name.equals("InnerPrinter") && !name.equals("BlueTooth Printer") && !name.equals("BM9000-II") && !name.equals("DP-HT201") && !name.equals("MTP-II") && !partesNomeImpressora[0].equals("TIII")) {

                NAME_PRINTER = "DEFAULT";
                Toast.makeText(DeviceListActivity.this, "Conectando...", Toast.LENGTH_LONG).show();

                conecteImpressora(devicesAddress);
                finishActivityWithResult(address);

                final PrinterActivity printerActivity = new PrinterActivity();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean isImpConnected = Pos.POS_isConnected();

                        if (isImpConnected) {
                            toast("Impressora Conectada!");
                            printerActivity.printTest();
                        } else {
                            toast("Impressora não Conectada!");
                        }
                    }
                }, 4000);
            }


            if (name.equals("DPP-350")) {
                // For this name the address is returned only if it has a valid format; otherwise
                // the activity stays open and nothing else happens.
                if (BluetoothAdapter.checkBluetoothAddress(address)) {
                    finishActivityWithResult(address);
                }

            }
        }
    };

    /**
     * Uses devicesAddress, which the list-tap listener sets just before calling this.
     * getRemoteDevice throws IllegalArgumentException on a malformed address. Only BOND_NONE leads
     * to pairing; a device that is already bonded, or still bonding, goes straight to the connect
     * thread.
     */
    private void connect2BlueToothdevice() {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(devicesAddress);
        myPrinter = PrinterInstance.getPrinterInstance(mDevice, mHandler);
        if (mDevice.getBondState() == BluetoothDevice.BOND_NONE)
            PairOrConnect(true);
        else
            PairOrConnect(false);
    }


    /**
     * Opens the PrinterInstance connection on its own thread so the main thread is not held while
     * the connection is made.
     */
    private class ConnectThread extends Thread {
        ConnectThread() {
        }

        public void run() {

            if (null != myPrinter) {
                isConnected = myPrinter.openConnection();//开启连接
            }
        }
    }


    /**
     * Each call makes a new BluetoothService tied to myHandler and writes the bytes through it,
     * replacing the previous mService.
     */
    public void SendDataByte(byte[] data) {
        mService = new BluetoothService(this, myHandler);
        mService.write(data);
    }

    /**
     * 配对或连接
     */
    private void PairOrConnect(boolean is_pair) {
        // The bond receiver is registered before createBond is called, so the BOND_BONDED
        // broadcast cannot be missed.
        if (is_pair) {
            IntentFilter boundFilter = new IntentFilter();
            boundFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // The application context outlives this activity, which finishes before bonding ends.
            mContext = getApplicationContext();
            mContext.registerReceiver(boundDeviceReceiver, boundFilter);
            //配对
            Method createBondMethod = null;
            try {
                // createBond is called through reflection and its boolean result is ignored; any
                // reflection failure is only printed.
                createBondMethod = BluetoothDevice.class.getMethod("createBond");
                createBondMethod.invoke(mDevice);
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        } else {  //执行连接
            Thread connectThread = new ConnectThread();
            connectThread.start();
        }
    }


    /**
     * Completes the pairing branch of PairOrConnect. It waits for the selected device to reach a
     * final bond state and unregisters itself on BOND_BONDED or BOND_NONE, so later bond changes
     * do not trigger it again.
     */
    private BroadcastReceiver boundDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {//响应BOND_STATE_CHANGED状态广播后执行
                //获取蓝牙设备类
                BluetoothDevice device = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);
                if (!mDevice.equals(device)) return;    //只处理选中的那一个设备
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING://正在配对
                        break;
                    case BluetoothDevice.BOND_BONDED://配对结束
                        // After pairing succeeds, the connection starts through the same
                        // ConnectThread the already-paired branch uses.
                        mContext.unregisterReceiver(boundDeviceReceiver);
                        if (null != myPrinter) {
                            Thread connectThread = new ConnectThread();
                            connectThread.start();
                        }
                        break;
                    case BluetoothDevice.BOND_NONE://取消配对/未配对
                        // No break here; control falls into default, which only breaks.
                        mContext.unregisterReceiver(boundDeviceReceiver);
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();



        // Save the most recent connection
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final EditText addrView = (EditText) findViewById(R.id.device_address);

        // Saves the address field's text, not the address selected from the list. commit writes
        // synchronously before teardown continues.
        pref.edit().putString(PREF_DEVICE_ADDRESS, addrView.getText().toString()).commit();

        // Make sure we're not doing discovery anymore
        cancelDiscovery();

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
        // Matches the bindService in initView; receivers registered on mContext during pairing are
        // not affected.
        this.unbindService(connService);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back returns RESULT_FIRST_USER, which the caller can tell apart from RESULT_OK and from
        // the default RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_FIRST_USER);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    // 完成为 DeviceListActivity 并返回操作。包括一个标识符为即将连接设备在 EXTRA_DEVICE_ADDRESS 中
    private void finishActivityWithResult(String address) {
        // Create the result Intent and include the MAC address
        Intent intent = new Intent();
        // The address may be an empty string (cancel button) or unchecked typed text (connect
        // button).
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, intent);
        finish();

    }


    /**
     * Shows scanning in the title and hides the scan layout until mReceiver sees
     * ACTION_DISCOVERY_FINISHED. A discovery already running is cancelled first, so pressing scan
     * again starts it afresh.
     */
    private void startDiscovery() {
        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.title_scanning);

        findViewById(R.id.scanLayout).setVisibility(View.GONE);

        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
    }

    /**
     * Null-safe, so onDestroy can call it even when the device has no Bluetooth adapter.
     */
    private void cancelDiscovery() {
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
    }

    // The BroadcastReceiver that listens for discovered devices and
    // changes the title when discovery is finished

    //开始搜索蓝牙后本地广播接收者作用
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device 当发现设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                // 从 意图 找到 并获得 BluetoothDevice对象
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 查找新设备的项目适配器
                int iconId = device.getBondState() == BluetoothDevice.BOND_BONDED ?
                        R.drawable.ic_bluetooth_paired : R.drawable.ic_bluetooth;
                // Looking up by address keeps one row per device: a paired device already listed
                // by onCreate gets its name and icon updated instead of a second row.
                DeviceNode deviceNode = mDevicesAdapter.find(device.getAddress());
                if (deviceNode == null) {
                    mDevicesAdapter.add(device.getName(), device.getAddress(), iconId);
                } else {
                    deviceNode.setName(device.getName());
                    deviceNode.setIcon(iconId);
                }

                // When discovery is finished, change the Activity title 当发现设备结束
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Undoes the title and scan-layout changes made in startDiscovery.
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.title_select_device);
                findViewById(R.id.scanLayout).setVisibility(View.VISIBLE);
            }
        }
    };

    /*
    *Permission check
     * */
    private static final int REQUEST_NECESSARY_PERMISSIONS = 0;

    @TargetApi(Build.VERSION_CODES.M)
    public void verifyNecessaryPermissions() {

        int locationPermissionCheck = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int blueToothPermissionCheck = checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
        int blueToothConnectionPermissionCheck = checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_PRIVILEGED);
        int StatePermissionCheck = checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int StoragePermissionCheck = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int ReadStoragePermissionCheck = checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int cameraPermissionCheck = checkCallingOrSelfPermission(Manifest.permission.CAMERA);

        List<String> needrequestPremissonList = new ArrayList();
        if (locationPermissionCheck != PackageManager.PERMISSION_GRANTED)  //Location
            needrequestPremissonList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (blueToothPermissionCheck != PackageManager.PERMISSION_GRANTED)  //BLUE
            needrequestPremissonList.add(Manifest.permission.BLUETOOTH);

        if (blueToothConnectionPermissionCheck != PackageManager.PERMISSION_GRANTED)  //BLUECONNECT
            needrequestPremissonList.add(Manifest.permission.BLUETOOTH_PRIVILEGED);

        if (StatePermissionCheck != PackageManager.PERMISSION_GRANTED)  //PhoneSTATE
            needrequestPremissonList.add(Manifest.permission.READ_PHONE_STATE);

        if (StoragePermissionCheck != PackageManager.PERMISSION_GRANTED)  //Storage
            needrequestPremissonList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (ReadStoragePermissionCheck != PackageManager.PERMISSION_GRANTED)  //Storage
            needrequestPremissonList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED)  //摄像頭
            needrequestPremissonList.add(Manifest.permission.CAMERA);

        if (!needrequestPremissonList.isEmpty()) {
            requestPermissions(needrequestPremissonList.toArray(new String[needrequestPremissonList.size()]), REQUEST_NECESSARY_PERMISSIONS);
        }
    }

    // Dispositivo adaptador e container Objeto
    public class DeviceAdapter extends BaseAdapter {

        /**
         * Rows in insertion order; positions and item ids are indexes into this list.
         */
        private List<DeviceNode> mNodeList;

        public DeviceAdapter() {
            mNodeList = new ArrayList<DeviceNode>();
        }

        @Override
        public int getCount() {
            return mNodeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mNodeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //指定项目布局文件
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(DeviceListActivity.this);
                convertView = mInflater.inflate(R.layout.device_node, null);
            }

            //获取事物
            DeviceNode devNode = (DeviceNode) getItem(position);

            //配置项目
            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.icon);
            iconImageView.setImageResource(devNode.getIcon());

            TextView nameTextView = (TextView) convertView.findViewById(R.id.name);
            nameTextView.setText(devNode.getName());

            TextView addrTextView = (TextView) convertView.findViewById(R.id.address);
            addrTextView.setText(devNode.getAddress());

            return convertView;
        }


        public void add(String name, String address, int icon) {
            DeviceNode devNode = new DeviceNode(name, address, icon);
            mNodeList.add(devNode);
        }

        public void clear() {
            mNodeList.clear();
        }

        /**
         * Linear scan returning the first node whose address equals the argument, or null if none
         * does. The argument must be non-null, since equals is called on it.
         */
        public DeviceNode find(String address) {
            Iterator<DeviceNode> iter = mNodeList.iterator();
            while (iter.hasNext()) {
                DeviceNode node = iter.next();
                if (address.equals(node.getAddress()))
                    return node;
            }
            return null;
        }
    }


    /**
     * One list row: name (null when the device reports none), address and icon resource. mReceiver
     * updates name and icon when a listed device is found again.
     */
    private class DeviceNode {

        private String mName;

        private String mAddress;

        private int mIconResId;

        public DeviceNode(String name, String address, int resId) {
            this.mName = name;
            this.mAddress = address;
            this.mIconResId = resId;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public String getAddress() {
            return mAddress;
        }

        public int getIcon() {
            return mIconResId;
        }

        public void setIcon(int iconResId) {
            this.mIconResId = iconResId;
        }

    }

    /**
     * Renders the text as a 200 by 200 embossed bitmap and prints it through the bound service on
     * the calling thread; RemoteException goes to the caller. The text is centred horizontally,
     * and the baseline sits at 100 plus half the text bounds height: bounds 90 px high give 100 +
     * 45 = 145. Text wider than 200 px is cut off at the bitmap edge.
     */
    public void testeImagem(String text) throws RemoteException {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //1.绘制一个白色矩形背景
        canvas.drawColor(0xFFFFFFFF);
        Paint paint = new Paint();
        //设置为填充
        paint.setStyle(Paint.Style.FILL);
        //抗锯齿
        paint.setAntiAlias(true);
        // Size 125 leaves room for only a few characters within the 200 px width.
        paint.setTextSize(125.f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
        // EmbossMaskFilter : 图层阴影 参数分别为光源的位置(x,y,z)方向矩阵，环境光强数(0到1)，反射系数，模糊半径
        paint.setMaskFilter(new EmbossMaskFilter(
                new float[]{1, 5, 1}, 0.1f, 1.f, 0.5f));
        //获取字
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        //此时canvas会先绘制一层白色背景(白色的bitmap) , 然后再绘制一层黑字
        canvas.drawText(text, canvas.getWidth() / 2,
                (canvas.getHeight() / 2) + Math.abs(textBounds.height() / 2),
                paint);
        woyouService.setAlignment(1, callback);
        woyouService.printBitmap(bitmap, callback);
    }

}
