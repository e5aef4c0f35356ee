/*
 * Connects a Unity activity to Android Bluetooth. Public methods scan for devices, connect over
 * GATT, send byte commands and pass notifications back to a Unity object named BluetoothManger
 * through UnitySendMessage, while boolean flags and list getters let the caller poll progress.
 * There are two connection paths. CallScan fills Results_Items (LE scanner on API 21+, classic
 * discovery below) and Connect_To_Device opens bluetoothGatt with btleGattCallback, which
 * discovers services and subscribes to notifications; ScanDevices starts classic discovery whose
 * results mStateReceiver stores in mDeviceList, and ConnectToDevice opens bleGatt with btGattCB.
 * Outgoing writes pass through a FIFO that sends one GATT operation at a time and advances from
 * the write and read callbacks. A separate part copies or unzips bundled assets into the app's
 * data directory, runs chmod on them and runs six caller-supplied commands on a worker thread,
 * reporting completion through copyAssetsDone and compilingDone.
 */
package com.caldatix.robotics2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BluetoothActivity extends UnityPlayerActivity  {

	/**
	 * Set in onCreate before super.onCreate runs, so getInstance returns null until the activity
	 * has been created.
	 */
	static UnityPlayerActivity instance;
	public static UnityPlayerActivity getInstance() {
		return instance;
	}

	//PREDEFINES ANDROID PART
	private static final int REQUEST_ENABLE_BT = 1000;
	BluetoothManager btManager;
	BluetoothAdapter btAdapter;
	/**
	 * Assigned only on API 21 and above; on older devices it stays null and scanning goes through
	 * classic discovery instead.
	 */
	BluetoothLeScanner btScanner;
	/**
	 * Connection opened by ConnectToDevice and served by btGattCB; Unregister closes it and
	 * setCharacteristicNotification works on it.
	 */
	BluetoothGatt bleGatt;
	/**
	 * Connection opened by Connect_To_Device and served by btleGattCallback; enableNotifications,
	 * the TX queue's reads and writes, GetNAME and Disconnect all use this one.
	 */
	BluetoothGatt bluetoothGatt;
	protected static final BluetoothGatt mBluetoothGatt = null;
	BluetoothAdapter.LeScanCallback mLeScanCallback;
	ScanCallback leScanCallback;
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Picks the text of user messages: 0 selects English, 1 Portuguese, and any other value shows
     * no message at all in the branches that test it.
     */
    int language;
    private BluetoothDevice generalDevice;
    /**
     * -1 means no device is selected; Unregister and Disconnect put it back to -1.
     */
    private int generalPosition ;

    /**
     * Scan, pair and disconnect flags are written by the broadcast receivers and GATT callbacks
     * and read by the caller through the Return* getters.
     */
    private boolean scanStarted;
    private boolean scanFinished;
    private boolean scanFound;
    private boolean isPaired;
    private boolean isDisconnected;
    
    private String characteristicReturned;
    String tmptxt;

    //Control flags
	boolean isConnected;
	/**
	 * Becomes true only after all six commands in Compile_Test have exited; Start_Func,
	 * Compile_Test and Disconnect reset it to false.
	 */
	boolean compilingDone;

    //Scanning progression dialogs
    private ProgressDialog mProgressDlg;
    private ProgressDialog mConnectingDlg;
    private ProgressDialog mPairingDlg;
    private ProgressDialog mScanningDlg;
    ProgressDialog unzipping;
    
    /**
     * Filled by mStateReceiver on ACTION_FOUND and replaced by a new list on each
     * ACTION_DISCOVERY_STARTED, so PairToDevice indices and ConnectToDevice lookups refer to the
     * latest classic scan.
     */
    private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();

    /**
     * Hold the most recent device reported by mStateReceiver, not the connected one; they keep
     * "Not yet" until a device is found.
     */
    private String deviceName = "Not yet";
	private String deviceAddress = "Not yet";
	private String deviceFirmware = "";
	
    /**
     * Appended together with mDeviceList in mStateReceiver, so index i of each list describes the
     * same device; ScanDevices clears them.
     */
    private ArrayList<String> devNames = new ArrayList<String>();
	private ArrayList<String> devAddresses = new ArrayList<String>();
	private ArrayList<Integer> devSignal = new ArrayList<Integer>();
	
	private Handler mHandler = new Handler(Looper.getMainLooper());
	
    // Client characteristic configuration descriptor UUID.
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    
    private BluetoothGattCharacteristic characteristicTx = null;
    
    private Queue<Notification.Action> bleQueue = new LinkedList<Notification.Action>();
    
    /* BLE Scanner */
    private ArrayList<String> scanAddress = new ArrayList<String>();
    private ArrayList<String> scanName = new ArrayList<String>();
    private ArrayList<Integer> scanRssi = new ArrayList<Integer>();
	private ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>();
	private ArrayList<BluetoothDevice> scanResultsLE = new ArrayList<BluetoothDevice>();
	/**
	 * Counts devices added to mDeviceList since the last ScanDevices call, which resets it to
	 * zero.
	 */
	private int namesLength;
	/**
	 * One entry per distinct address seen by CallScan, read through Return_Results_Count,
	 * Return_Name, Return_Address and Return_Rssi.
	 */
	private List<Result_Item> Results_Items = new ArrayList<>();
	
    @SuppressLint("NewApi")
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
    	
        // Stored before super.onCreate so the static instance exists as soon as the Unity player
        // starts.
        instance = this;
    	super.onCreate(savedInstanceState);
		
		// All status flags start false and no device is selected, so the polling getters report a
		// clean state.
		this.generalPosition = -1;
    	scanStarted = false;
	    scanFinished = false;
	    scanFound = false;
	    isPaired = false;
	    isDisconnected = false;
	    isConnected = false;
	    compilingDone = false;
	    
    	// From API 23 the app must hold the coarse location runtime permission to receive scan
    	// results, so it is checked before any scan can start.
    	if(Build.VERSION.SDK_INT >= 23)
    		Check_Location_Permissions();

    	
    	btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = btManager.getAdapter();
		
		if(Build.VERSION.SDK_INT >= 21)
			btScanner = btAdapter.getBluetoothLeScanner();
		
		// When Bluetooth is off, the system dialog asks the user to enable it; the activity goes
		// on creating dialogs and receivers either way.
		if (btAdapter != null && !btAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		
		
		// initialize our progress dialogs
        mConnectingDlg = new ProgressDialog(this);
        mConnectingDlg.setMessage("Connecting...");
        mConnectingDlg.setCancelable(false);

        mPairingDlg = new ProgressDialog(this);
        mPairingDlg.setMessage("Pairing...");
        mPairingDlg.setCancelable(false);

        
        // initialise controllable progress bar
        mScanningDlg = new ProgressDialog(this);
        mScanningDlg.setMessage("Scanning...");
        mScanningDlg.setCancelable(false);
        
        // Only API 21+ gets the GPS prompt and the LE scan callback; below that leScanCallback
        // stays null and CallScan uses scanLeDevice.
        if (Build.VERSION.SDK_INT >= 21) {
			statusCheck();
            setUpLeCallbacks();        
        }       
    	
        // initialise controllable progressbar
        unzipping = new ProgressDialog(this);
        // language is read once here, so the unzipping text is fixed at creation time and a later
        // SetLanguage does not change it.
        if(language == 0)
        	unzipping.setMessage("First run initialization. Please wait...");
        else if(language == 1)
        	unzipping.setMessage("Primeira execu\u00e7\u0103o de inicializa\u00e7\u0103o. Por favor, espere...");
        unzipping.setCancelable(false);

        // A single receiver handles discovery, bond, adapter-state and connection-state broadcasts
        // for the activity's whole life; onDestroy unregisters it.
        IntentFilter stateFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        stateFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        stateFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        stateFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mStateReceiver, stateFilter);
    }
    
    @SuppressLint("NewApi")
	public void CallScan() 
		{			Log.d("TAG", "CallScan");
			// Every result list is cleared together so indices start at zero again and stay
			// aligned across scanAddress, the scan results and Results_Items.
			scanAddress.clear();
	    	if(Build.VERSION.SDK_INT >= 21)
	    		scanResults.clear();
	    	else 
	    		scanResultsLE.clear();
	        scanRssi.clear();
	        scanName.clear();
	        Results_Items.clear();
	        
	        // The LE scan is started off the calling thread through AsyncTask's executor; it runs
	        // until stopScanning is called, since no timeout is set on this path.
	        AsyncTask.execute(new Runnable() {
			    @SuppressLint("NewApi")
				@Override
			    public void run() {
			    	if(Build.VERSION.SDK_INT >= 21)
			    	    btScanner.startScan(leScanCallback);
			    }
			});
	        // Below API 21 classic discovery is used instead, and it stops on its own after twelve
	        // seconds.
	        if(Build.VERSION.SDK_INT < 21)
	        	scanLeDevice();
		}
    
    @SuppressLint("NewApi")
	public void stopScanning() 
    	{				System.out.println("stopping scanning");
					// Stops the LE scan with the same callback instance that started it, which the
					// scanner needs in order to find the scan.
					AsyncTask.execute(new Runnable() {
			    @SuppressLint("NewApi")
				@Override
			    public void run() {
			    	if(Build.VERSION.SDK_INT >= 21)
			    		btScanner.stopScan(leScanCallback);
			    }
			});
			if(Build.VERSION.SDK_INT < 21)
		    	btAdapter.cancelDiscovery();
    	}

/**
 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has one;
 * the posted task calls stopScanning after 12000 ms, that is 12 seconds.
 */
private void scanLeDevice() {
       	btAdapter.startDiscovery();
			new Handler().postDelayed(new Runnable() 
			{
			    @Override
			    public void run() {
						stopScanning();
			    }
			}, 12000);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                	filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

            // mReceiver writes into scanAddress, scanResultsLE and Results_Items, the same lists
            // the LE callback fills on newer devices; mStateReceiver also sees these broadcasts
            // and fills mDeviceList on its own.
            registerReceiver(mReceiver, filter);
	}
    
    /**
     * Index must be from 0 to Return_Results_Count() - 1; anything else throws
     * IndexOutOfBoundsException from the list.
     */
    public int Return_Results_Count(){ return Results_Items.size();}
    public String Return_Name(int index){return Results_Items.get(index).Name; }
    public String Return_Address(int index){return Results_Items.get(index).Address; }
    public int Return_Rssi(int index){return Results_Items.get(index).Rssi; }
    
    @SuppressLint("NewApi")
    private void setUpLeCallbacks() {
    	if(Build.VERSION.SDK_INT >= 21)
    	{
				// Deduplicates by address. A first sighting appends to all five lists; a repeat
				// only overwrites RSSI at the existing index. Example: results A(-70), B(-80),
				// A(-60) leave two entries with A's Rssi at -60.
				leScanCallback = new ScanCallback() {
			    @SuppressLint("NewApi")
			    @Override
			    public void onScanResult(int callbackType, ScanResult result) {
		    		if(!scanAddress.contains(result.getDevice().getAddress()))
		        	{
		    			Log.d("TAG", "Doesn't exist");
		    			scanResults.add(result);
		    			scanAddress.add(result.getDevice().getAddress());
		    			// getName can be null for a device that advertises no name, so Name
		    			// entries and log text may be null.
		    			scanName.add(result.getDevice().getName());
		    			scanRssi.add(result.getRssi());
		    			
		    			Result_Item new_item = new Result_Item();
		    			new_item.Name = result.getDevice().getName();
		    			new_item.Address = result.getDevice().getAddress();
		    			new_item.Rssi = result.getRssi();
		    			Results_Items.add(new_item);
		    			
		    		    Log.d("TAG", "Device Name: " + result.getDevice().getName() + " rssi: " + result.getRssi() + " address: " + result.getDevice().getAddress() + "\n");
		    		}
		    		else
		    		{
		    			// indexOf returns the same position for scanRssi and Results_Items because
		    			// both were appended in step with scanAddress.
		    			scanRssi.set(scanAddress.indexOf(result.getDevice().getAddress()), result.getRssi());
		    			
		    			Results_Items.get(scanAddress.indexOf(result.getDevice().getAddress())).Rssi = result.getRssi();
		    			Log.d("TAG", "UPDATED - Device Name: " + scanName.get(scanAddress.indexOf(result.getDevice().getAddress())) + " rssi: " + String.valueOf(scanRssi.get(scanAddress.indexOf(result.getDevice().getAddress()))) + " address: " + scanAddress.get(scanAddress.indexOf(result.getDevice().getAddress())) + "\n");
		    		}        	
			    }
			};
    	}
    }
  
    @SuppressLint("NewApi")
	public void  Check_Location_Permissions()
    {
    	 // Android M Permission check 
        if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("This app needs location access");
            builder.setMessage("Please grant location access so this app can detect peripherals.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @SuppressLint("NewApi")
				public void onDismiss(DialogInterface dialog) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                }
            });
            builder.show();
        }
    }
  
    /**
     * Checks only the GPS provider; if it is off, the user is offered the location settings
     * screen.
     */
    public void statusCheck() {
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            buildAlertMessageNoGps();
        }
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled by tapping outside it. "Yes" opens system location
        // settings and "No" closes the dialog without further action.
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
												
                       startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
    }

	public void ScanDevices() 
	{
		// Scanning proceeds only with the adapter on; otherwise the user gets a message in the
		// chosen language and nothing else changes.
		if(btAdapter.isEnabled())
		{
		// clear out anything from our previous scans
        namesLength = 0;
        // Clears the parallel device lists and counters so the indices from this scan start at
        // zero.
        mDeviceList.clear();
        devSignal.clear();
        devNames.clear();
        devAddresses.clear();
        scanStarted = false;
	    scanFinished = false;
	    
        // start looking for bluetooth devices
        runOnUiThread(new Runnable() 
		{
		            public void run() {
		            	mScanningDlg.show();
		            }
        });
        // Results come back as ACTION_FOUND broadcasts handled by mStateReceiver, which is
        // registered in onCreate.
        btAdapter.startDiscovery();
		}
		else
		{
			if(language == 0)
				showMessage("Bluetooth is disabled. Please enable bluetooth on your device and re-scan.");
			else if(language == 1)
				showMessage("O Bluetooth est\u00e1 desabilitado. Por favor, habilite bluetooth em seu dispositivo e re-scan.");
		}
			
	}
	
	public void Connect_To_Device(final int sensorPosition)
    {
        // The connecting dialog stays up until enableNotifications succeeds after service
        // discovery; CheckIfTryingToConnet uses it to detect a connection that never finished.
        runOnUiThread(new Runnable()
        {
            public void run() {
                mConnectingDlg.show();
            }
        });
        // sensorPosition is a Results_Items index. It selects from scanResults or scanResultsLE by
        // API level, since CallScan filled only one of them, and autoConnect false asks for a
        // direct connection.
        if(Build.VERSION.SDK_INT >= 21)
        {
        	bluetoothGatt = scanResults.get(sensorPosition).getDevice().connectGatt(this, false, btleGattCallback);
        }
    	else
        {
    		bluetoothGatt = scanResultsLE.get(sensorPosition).connectGatt(this, false, btleGattCallback);
        }
    }

	 public boolean enableNotifications(UUID serviceUUID, UUID characteristicUUID, boolean enabled) {
		 
	        // Precondition: the service and characteristic must exist on the connected device,
	        // because getService and getCharacteristic return null when they are absent.
	        final BluetoothGattCharacteristic txCharacteristic = bluetoothGatt.getService(serviceUUID).getCharacteristic(characteristicUUID);
	        // enabled only affects local registration; the descriptor below is always written with
	        // the enable value.
	        bluetoothGatt.setCharacteristicNotification(txCharacteristic, enabled);
	        final BluetoothGattDescriptor descriptor = txCharacteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
	  
	        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	        
	       // writeDescriptor returns whether the write was started, not whether the peripheral
	       // accepted it, so the flags below change as soon as the request is queued.
	       boolean success = bluetoothGatt.writeDescriptor(descriptor);
	       Log.d("TAG","Connected status = " + success);
	       
	       if(success)
	       {
	    	   	// Dismissing the connecting dialog here marks the end of the Connect_To_Device
	    	   	// sequence for CheckIfTryingToConnet.
	    	   	mConnectingDlg.dismiss();
	    	   	isConnected = true;
	    		isPaired = true;
	    		isDisconnected = false;
	       }
	       else
	       {
	    	   	Log.d("TAG","Problem with connecting and subscribing to service");
	       }

	        return success;
	    }
	 
	  private void displayGattServices(List<BluetoothGattService> gattServices)
	  {     	
		        // Only logs UUIDs of discovered services and characteristics; nothing is stored.
		        if (gattServices == null)
		        	return;

		        for (BluetoothGattService gattService : gattServices) {
		            Log.d("TAG","Service discovered: "+gattService.getUuid().toString());

		            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics())
		            {
		               Log.d("TAG","Characteristic discovered for service: "+gattCharacteristic.getUuid().toString());
		            }
		        }
		    }

	 public void StopScanDevices()
 	{
    	// Cancelling discovery makes the platform send ACTION_DISCOVERY_FINISHED, which dismisses
    	// the scanning dialog in mStateReceiver.
    	btAdapter.cancelDiscovery();
 	}
	 
	 public void showMessage(final String msg)
		{
			 // Posting to the UI thread lets GATT callbacks and worker threads call this method.
			 runOnUiThread(new Runnable() 
			{
		            public void run() 
		            	{
				             // Toast wants to be initialized with an Activity context
				            Toast.makeText(BluetoothActivity.this, msg, Toast.LENGTH_LONG).show();
		            	}
		    });
		}
	 
	 public void ConnectToDevice(final String connectAddress)
	 {
		 // we are now attempting to connect so our GUI should reflect this
         runOnUiThread(new Runnable() 
         {
	            public void run() 
	            {
	            	mPairingDlg.show();
	            }
         });

        BluetoothDevice deviceTmp = null;

        // Matches addresses without regard to case; if several match, the last one wins. The
        // address must belong to mDeviceList from the latest ScanDevices, otherwise generalDevice
        // is null when connectGatt is called.
        for(int k=0;k<mDeviceList.size();k++)
        {
        	if(mDeviceList.get(k).getAddress().equalsIgnoreCase(connectAddress))
        	{
        		deviceTmp = mDeviceList.get(k);
        		Log.d("Adresses", mDeviceList.get(k).getAddress() + " +  " + connectAddress);
        	}
        }
        this.generalDevice = deviceTmp;
        // Uses the base context and btGattCB; that callback dismisses the pairing dialog once
        // services are discovered.
        this.bleGatt = this.generalDevice.connectGatt(getBaseContext(), false, btGattCB);
	 }
	 
	 public void PairToDevice(int Position)
	 {
		// Position indexes mDeviceList, which matches ReturnNames and ReturnAddresses for the same
		// scan.
		BluetoothDevice device = mDeviceList.get(Position);
		// This local variable hides the field; the field is only set through AlreadyPaired.
		boolean isPaired = false;
	       if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
	        	AlreadyPaired();
	        	isPaired = true;
	        }
	       if (!isPaired){
	    	    try {
	    	        // createBond is invoked by reflection. The outcome arrives later as
	    	        // ACTION_BOND_STATE_CHANGED in mStateReceiver, and any exception is only
	    	        // printed.
	    	        Method createBondMethod = device.getClass()
	    	                .getMethod("createBond");
	    	        createBondMethod.invoke(device);
	    	    }
	    	    catch (Exception e)
	    	    {
	    	        //Unable to create pair
	    		    e.printStackTrace();
	    	    }
	       }
	 }
	
public void CheckIfTryingToConnet()
{
	// A connecting dialog still showing means enableNotifications never succeeded. The attempt is
	// then torn down and Unity is told to run ReScan.
	if (mConnectingDlg.isShowing())
	    {
	    	mConnectingDlg.dismiss();
	    	Disconnect();
	    	UnityPlayer.UnitySendMessage("BluetoothManger", "ReScan", "");
	    	
            if(language == 0)
            	showMessage("Cant connect please re-enable bluetooth on controller!");
            else if(language == 1)
            	showMessage("N\u0103o pode ligar, reative o bluetooth no ERP ou reinicie o aplicativo!");
	    }
}

	void AlreadyPaired()
	{
		mPairingDlg.dismiss();
		isPaired = true;
	}
	
public void SendCharacteristicBytes(byte[] bytes)
{
	System.out.println("SendCharacteristicBytes");
	// Writes go to bluetoothGatt, so a connection from Connect_To_Device with discovered services
	// must exist.
	WriteTheCharacteristicBytes(bytes);
}

/************** SENDING **********************/
private void WriteTheCharacteristicBytes(byte[] commandBytes) 
{
	Log.d("TAG","WriteTheCharacteristicBytes");
    // Service and write characteristic of the connected device; onServicesDiscovered subscribes to
    // another characteristic of the same service.
    UUID sendService = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    UUID sendCharacteristic = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    final BluetoothGattCharacteristic characteristic =	bluetoothGatt.getService(sendService).getCharacteristic(sendCharacteristic);
     
    characteristic.setValue(commandBytes);
    // The value and write type are set here and the value is set again in
    // writeDataToCharacteristic; the queue moves on when onCharacteristicWrite reports success.
    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    
    queueWriteDataToCharacteristic(characteristic, commandBytes);
}

public void ResetForNewCommand()
{
	// Clears the collected notifications and allowNextCommand, so AllowNextCommand stays false
	// until btleGattCallback receives the next notification.
	returnedCharacteristis.clear();
	isFirstChar = true;
	CharacteristicsLength = 0;
	allowNextCommand = false;
}

/************************************/
public static int PRINTABLE_ASCII_MIN = 0x20;
public static int PRINTABLE_ASCII_MAX = 0x7e;

public static boolean isPrintableAscii(int cv) {
    return cv >= PRINTABLE_ASCII_MIN && cv <= PRINTABLE_ASCII_MAX;
}

public static String bytesToAsciiMaybe(byte[] bytes) {
    // Convenience overload over the whole array.
    return bytesToAsciiMaybe(bytes, 0, bytes.length);
}

/**
 * Gives printable text that may be followed only by NUL padding, else null. Example:
 * {0x48,0x69,0x00,0x00} gives "Hi", {0x48,0x00,0x69} gives null, {0x0A} gives null, and an empty
 * range gives "". off + len must not exceed bytes.length.
 */
public static String bytesToAsciiMaybe(byte[] bytes, int off, int len) {
    StringBuilder sb = new StringBuilder();
    boolean sawNull = false;
    for(int i = off; i < off+len; i++) {
        // Masking with 0xFF makes bytes from 0x80 upward come out as 128 to 255, which are not
        // printable and so return null.
        int cv = bytes[i] & 0xFF; // unsigned
        if(isPrintableAscii(cv)) {
            if(sawNull) {
                // printable after null not acceptable
                return null;
            } else {
                sb.append((char)cv);
            }

        } else if(cv == 0x00) {
            // the null ends the printable chars
            sawNull = true;
        } else {
            return null;
        }
    }
    return sb.toString();
}

public String ReturnNames(int pos)
{
	// pos must be below ReturnNumberFoundDevices() from the same scan, since devNames grows with
	// namesLength.
	return devNames.get(pos);
}

public String ReturnAddresses(int pos)
{
	return devAddresses.get(pos);
}

public void SetLanguage(int lang)
{
	this.language = lang;
}

/**
 * Counts devices added by mStateReceiver since ScanDevices last reset it, so it can serve as the
 * loop bound for ReturnNames, ReturnAddresses and ReturnSignalFoundDevices.
 */
public int ReturnNumberFoundDevices() { return this.namesLength; }

public int ReturnSignalFoundDevices(int pos) { return devSignal.get(pos); }

/**
 * Name and address of the last device found by discovery; the connected device's name comes from
 * GetNAME.
 */
public String ReturnName()
{
	return this.deviceName;
}

public String ReturnAddress() { return this.deviceAddress; }

/**
 * Disconnect and Unregister reset this to empty.
 */
public String ReturnFirmware() { 
	Log.d("Firmware", this.deviceFirmware);
	return this.deviceFirmware; 
	}

public boolean ReturnScanStarted() { return this.scanStarted; }

public boolean ReturnScanFinished() { return this.scanFinished; }

public boolean ReturnScanFound() { return this.scanFound; }

public boolean ReturnIfPaired() { return this.isPaired; }

public boolean ReturnIfDisconnected() { return this.isDisconnected; }

/**
 * Joins the hex strings received since the last ResetForNewCommand in order of arrival. Example:
 * notifications "0A0B" then "FF" give "0A0BFF".
 */
public String ReturnReadCharacteristic() 
{
	  String reply = "";
      for (int k=0; k<returnedCharacteristis.size(); k++) 
        	reply = reply + returnedCharacteristis.get(k); 
      return reply; 
      }
/**
 * Only btleGattCallback's onCharacteristicChanged appends here; notifications from btGattCB update
 * notification_string alone.
 */
private ArrayList<String> returnedCharacteristis = new ArrayList<String>();
boolean isFirstChar = true;
int CharacteristicsLength = 0;
/**
 * Set true by each btleGattCallback notification and cleared by ResetForNewCommand.
 */
boolean allowNextCommand = false;
/**
 * Set true by each btGattCB notification and cleared by SetFalseNotification.
 */
boolean allowNextNotification = false;

public boolean AllowNextCommand() { return allowNextCommand; }

public boolean ReadNotificationStatus() { return allowNextNotification; }

public void SetFalseNotification() { allowNextNotification = false; }

/**
 * Clears the flag; it becomes true again only from the receivers or GATT callbacks.
 */
public void SetIsDisconnected() { isDisconnected = false; }

public void SetIsPaired() { isPaired = false; }

/**
 * Latest notification as uppercase hex from either GATT callback, overwritten on every
 * notification.
 */
String notification_string = "";
public String ReadNotificationString() { return notification_string; }
/************** Unregister **********************/
public void Unregister()
{
	// Does nothing when no ConnectToDevice connection exists, so calling it twice is harmless.
	if(bleGatt == null) {
        return;
    }
	
	deviceFirmware = "";
	generalPosition = -1;
	scanStarted = false;
    scanFinished = false;
    scanFound = false;
    isPaired = false;
    
	// close releases the client, and the field is nulled so a later call returns early.
	bleGatt.close();
	bleGatt = null;
}

@Override
public void onPause() {
	// Classic discovery is stopped whenever the activity leaves the foreground; a running LE scan
	// is left as it is.
	if (btAdapter != null && btAdapter.isDiscovering()) {
	btAdapter.cancelDiscovery();
	}
	super.onPause();
}

@Override
public void onDestroy() {
	super.onDestroy();

	// mReceiver is registered only by scanLeDevice, so unregistering it can throw
	// IllegalArgumentException, which is caught here.
	if(mReceiver != null)
	{
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			// receiver is only registered by the classic discovery scan
			e.printStackTrace();
		}
	}
	
	// mStateReceiver was registered in onCreate, so it is always unregistered without a guard.
	unregisterReceiver(mStateReceiver);
	Disconnect();
	
	btAdapter.cancelDiscovery();
}

/**
 * Needs an open bluetoothGatt connection.
 */
public String GetNAME() { return bluetoothGatt.getDevice().getName(); }

public void Disconnect()
{
	// The queue is emptied before the null check, so pending writes are dropped even with no
	// connection, and the next addToTxQueue starts processing afresh.
	txQueue.clear();
	txQueueProcessing = false;
	txQueue = new LinkedList<TxQueueItem>();
	Log.d("TAG","processTxQueue size = " + txQueue.size());
	if(bluetoothGatt == null) {
        return;
    }
	// Resets all status flags, including isDisconnected, so polling after an explicit Disconnect
	// does not read as a lost link.
	isConnected = false;
	deviceFirmware = "";
	generalPosition = -1;
	scanStarted = false;
    scanFinished = false;
    scanFound = false;
    isPaired = false;
    isDisconnected = false;
    compilingDone = false;
	// disconnect comes before close so the link is torn down before the client is released; the
	// field is then nulled so later calls return early.
	bluetoothGatt.disconnect();
	bluetoothGatt.close();
	bluetoothGatt = null;
}
  
/***********************************************************************************************************************************************************************/
/****************************************************************************************** Message receiver and handler ***********************************************/
/***********************************************************************************************************************************************************************/
private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {

	// Called whenever the device connection state changes, i.e. from disconnected to connected.
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		        	// Runs on a Binder thread, not the UI thread; any UI work from here goes
		        	// through runOnUiThread.
		        	Log.d("TAG","the state is = " + newState);
		        	// The connecting and disconnecting states fall to default.
		        	switch(newState) {
		        	
		            case BluetoothProfile.STATE_DISCONNECTED:
		                Log.d("TAG","device Disconnected\n");
		                isConnected = false;
		                isDisconnected = true;
		                break;
		    
		            case BluetoothProfile.STATE_CONNECTED:
		                Log.d("TAG","device Connected\n");
		                
		                // discover services and characteristics for this device
		                bluetoothGatt.discoverServices();
		                break;
		    
		            default:
		                Log.d("TAG","we encounterned an unknown state, uh oh\n");
		                break;
		        	}
		    }

	// Called when the services of the remote device have been discovered.
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) { 
		        Log.d("TAG","status "+status);
		        if (status == BluetoothGatt.GATT_SUCCESS) {
		            Log.d("TAG","device services have been discovered\n");
		            // On success it subscribes to the notify characteristic, which completes
		            // Connect_To_Device. On failure it only logs, leaving the connecting dialog up
		            // for CheckIfTryingToConnet.
		            displayGattServices(bluetoothGatt.getServices());
		            UUID notif_service = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
		            UUID characteristicUUID= UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
		            enableNotifications(notif_service, characteristicUUID, true);
		            return;
		        }
		        Log.d("TAG","SERVICES NOT DISCOVERED");
		    }

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
	{
		// A finished read frees the GATT for the next queued operation.
		processTxQueue();  // Perform next BLE update.
		Log.d("TAG", "Reading");
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
	    {
	        // Only a success status advances the queue. On failure txQueueProcessing stays true,
	        // so later addToTxQueue calls just enqueue until Disconnect resets the queue.
	        if(status == BluetoothGatt.GATT_SUCCESS)
	        {
	            System.out.println("SUCCESSFUL");
	            processTxQueue();
	        }
	        else
	            System.out.println("ERROR stop sending");
	    }

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) 
	    {	
	        final byte[] data = characteristic.getValue();
	        
	        // Each byte becomes two uppercase hex digits; a negative byte prints as its unsigned
	        // value. Example: {0x01, (byte)0xFF} gives "01FF".
	        final StringBuilder stringBuilder = new StringBuilder(data.length);
            for(byte byteChar : data) {
            	stringBuilder.append(String.format("%02X",byteChar));
            }
            
            notification_string = stringBuilder.toString();
            // Stored for ReturnReadCharacteristic, then allowNextCommand signals that a reply
            // arrived, and the text is also pushed to Unity's Get_Notifications.
            returnedCharacteristis.add(notification_string);
            allowNextCommand = true;
            Log.d("TAG","notification_string = " + notification_string);
            UnityPlayer.UnitySendMessage("BluetoothManger", "Get_Notifications",notification_string);
	    }
};

// MESSAGE RECEIVER
final BroadcastReceiver mReceiver = new BroadcastReceiver() 
{
	        // Fills the CallScan lists from classic discovery on devices below API 21, using the
	        // same address-based duplicate check as the LE callback.
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
	            Log.d("TAG", action);
	            // When discovery finds a device
	            if (BluetoothDevice.ACTION_FOUND.equals(action)) 
	            	{
		            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		            	if(!scanAddress.contains(device.getAddress())) {
		            		
		            		scanAddress.add(device.getAddress());
		            		scanResultsLE.add(device);
		            		// Short.MIN_VALUE (-32768) is the default stored when the broadcast
		            		// carries no RSSI.
		            		int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,Short.MIN_VALUE);
		            		Log.d("TAG", "Device Name: " + device.getName());
		            		Log.d("TAG", "RSSI: " + rssi);
		            		
		            		Result_Item new_item = new Result_Item();
			    			new_item.Name = device.getName();
			    			new_item.Address = device.getAddress();
			    			new_item.Rssi = rssi;
			    			Results_Items.add(new_item);
			    			
		            		
		            	} else {
		            		int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,Short.MIN_VALUE);
		            		// indexOf gives the same position in Results_Items because both lists
		            		// were appended together.
		            		Results_Items.get(scanAddress.indexOf(device.getAddress())).Rssi = rssi;
		            	}
	            } 
	            else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
	            {
	            	Log.d("TAG", "Discovery Started");
	            }
	            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
	            {
	            	Log.d("TAG", "Discovery Finished");
	            }
	        }
};


// message receiver
private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
	        // Runs on the main thread for every action registered in onCreate; the bond check and
	        // the if/else chain below are independent.
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	
	            String action = intent.getAction();
	            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) 
	            {
	                 // Missing extras default to BluetoothDevice.ERROR, which matches neither
	                 // branch, so the intent is ignored.
	                 final int state      = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
	                 final int prevState  = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
	                 
	            	// Only the bonding-to-bonded transition completes a pairing, and only
	            	// bonded-to-none counts as a loss; other transitions change nothing.
	            	if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING)
	            	{
	            		mPairingDlg.dismiss();
	            		isPaired = true;
	                                                
	                } 
	                else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED)
	                {
	                	isDisconnected = true;
	                	isPaired = false;
	                }
	             }
	            
		        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) 
		        {
		             // The adapter state is read but triggers no action.
		             final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		        }
		        else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) 
		        {
		        	// A new list per discovery run means indices restart at zero for PairToDevice;
		        	// devNames, devAddresses and devSignal are cleared only in ScanDevices.
		        	mDeviceList = new ArrayList<BluetoothDevice>();
		        	mDeviceList.clear();
		        	scanStarted = true;
		        }
		        else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
		            // Fetch new connection state from intent.
		            final int state =
		                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

		            // Connection-state changes of the adapter's profiles; only a disconnect
		            // changes a flag.
		            switch (state) {
		                case BluetoothAdapter.STATE_CONNECTED:
		                	System.out.println("Connected");
		                    break;
		                case BluetoothAdapter.STATE_DISCONNECTED:
		                	System.out.println("DisConnected");
		                	isDisconnected = true;
		                    break;
		                default:
		                	System.out.println("Default");
		                    break;
		            }
		        }
	            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	            	
	            	// The poller sees scanFinished true and scanStarted false, and the scanning
	            	// dialog closes.
	            	scanFinished = true; 
	            	scanStarted = false;

	                mScanningDlg.dismiss();

                    if(mDeviceList.size() == 0){
                        if(language == 0)
                        	showMessage("No devices were found. Please enable Bluetooth on controller.");
                        else if(language == 1)
                        	showMessage("No ERP devices were found. Please enable Bluetooth on ERP device.PO");
                    }
                }
	            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                	
	            	 // Exceptions are caught so one malformed broadcast leaves the receiver
	            	 // running.
	            	 try
	            	 {
		            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                     
                     // BluetoothDevice equality compares addresses, so a device reported twice is
                     // added once.
                     if(!mDeviceList.contains(device))
                     {
                    	 // A device already bonded has its bond removed by reflection, so a later
                    	 // PairToDevice goes through createBond and a fresh bond-state broadcast.
                    	 if(device.getBondState() == BluetoothDevice.BOND_BONDED)
                    	 {
                    		 try {
        					         Method m = device.getClass()
        					             .getMethod("removeBond");
        					         m.invoke(device);
        					     } catch (Exception e) { e.printStackTrace(); }
                    	 }
                    	
                    	 // mDeviceList, devNames, devAddresses and devSignal are appended in the
                    	 // same step so index i matches across them, and namesLength tracks their
                    	 // size.
                    	 mDeviceList.add(device);
                    	 namesLength++;
                    	 scanFound = true;

		                     System.out.println("Device Name " +  device.getName());

		                     System.out.println("Device Address " + device.getAddress());
		                    
		                     		deviceName = device.getName();
		                    	 	deviceAddress = device.getAddress();
		                    	 	devNames.add(deviceName);
		                     		devAddresses.add(deviceAddress);
	                    
	                    	// Short.MIN_VALUE is stored when the broadcast has no RSSI; it is
	                    	// widened to int for devSignal.
	                    	short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,Short.MIN_VALUE);
	                    	System.out.println("Device Rssi " + rssi);
	                    	devSignal.add((int) rssi);
                     }
	            	 }
                	catch(Exception e) { e.printStackTrace();}
	            }
	        }
	    };
/*******************************************************************************************************************************************/
/******************************************************** Communication commands BLE ********************************************************/
/*******************************************************  notified BLUETOOTH ****************************************************/
	final BluetoothGattCallback btGattCB = new BluetoothGattCallback() 
	{
		    // Serves the ConnectToDevice path; the base class call comes first and then only
		    // connect and disconnect are handled.
		    @Override
		    public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {

		        super.onConnectionStateChange(gatt, status, newState);
		        
		        if(newState == BluetoothProfile.STATE_CONNECTED)
		        {
		            Log.i("GattTag", "Gatt Connected");
		            // Discovery uses the gatt passed in, which is the bleGatt this callback was
		            // registered with.
		            gatt.discoverServices();     
		        }
		        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
		        {
		            Log.i("GattTag", "Gatt Disconnected");
		            isDisconnected = true;
		            // The disconnect message is posted through showMessage because this callback
		            // runs on a Binder thread.
		            if(language == 0)
		            	showMessage("Bluetooth Disconnected! Please restart the application.");
		            else if(language == 1)
		            	showMessage("Bluetooth desconectado! Reinicie o aplicativo e verifique as baterias do dispositivo.");
		        }
		    }

		    @Override
		    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		        // Services being found counts as paired on this path and closes the pairing
		        // dialog; notifications here need setCharacteristicNotification, which this
		        // callback does not call.
		        if(status == BluetoothGatt.GATT_SUCCESS){
		        	
		            mPairingDlg.dismiss();
		            isPaired = true;
		            Log.d("TAG","ERRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR");
		            
		        }else
		            {
		        	Log.i("GattTag","SERVICES NOT DISCOVERED");
		            }
		    }

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
			    {
			        // Shares the TX queue with btleGattCallback, so a successful write reported
			        // here also advances it.
			        if(status == BluetoothGatt.GATT_SUCCESS)
			        {
			            System.out.println("SUCCESSFUL");
			            processTxQueue();
			        }
			        else
			            System.out.println("ERROR stop sending");
			    }

		    @Override
		    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
		    {
		    	// The queue is advanced before the value is read, so the next operation is started
		    	// whatever the read status.
		    	processTxQueue();
		    	Log.d("Reading","Reading");
		        if(status == BluetoothGatt.GATT_SUCCESS)
		        {
		        	Log.d("Reading","Reading111111111111111");
		        	
		        	byte[] data = characteristic.getValue();
			        final StringBuilder stringBuilder = new StringBuilder(data.length);
		            for(byte byteChar : data) {
		            	stringBuilder.append(String.format("%02X",byteChar));
		            }
		            Log.d("TAG","RTTTTTTTTTTTTTTTTTTTTTTTTTTT");
		        }
		    }

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) 
		    {
				byte[] data = characteristic.getValue();
		        final StringBuilder stringBuilder = new StringBuilder(data.length);
		        // Signals the caller through ReadNotificationStatus; unlike btleGattCallback,
		        // nothing is appended to returnedCharacteristis.
		        allowNextNotification = true;
		        for(byte byteChar : data) {
		        	stringBuilder.append(String.format("%02X",byteChar));
		        }
		        
		        Log.v("gattttt", "ola "+stringBuilder.toString());
	            notification_string = stringBuilder.toString();
            	UnityPlayer.UnitySendMessage("BluetoothManger", "Get_Notifications",notification_string); 
	        }

		    @Override
		    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		    }
	};


	/*******************************************************************************************************************************************/
	/*******************************************************************************************************************************************/
	//STANDARD BLE FUNCTIONS
	/*******************************************************************************************************************************************/
	/*******************************************************************************************************************************************/
	public boolean setCharacteristicNotification(UUID serviceUUID , UUID characteristicUUID, boolean enabled) 
	    {
			// Works on bleGatt. true writes the standard enable value to the configuration
			// descriptor, false writes {0x00, 0x00}; it returns whether the write was started. The
			// service must exist on that device.
			Log.d("SetCharacteristicNotification", "setCharacteristicNotification(");
	        final BluetoothGattCharacteristic characteristic = bleGatt.getService(serviceUUID).getCharacteristic(characteristicUUID);

	        bleGatt.setCharacteristicNotification(characteristic, enabled);
	        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
	        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[] { 0x00, 0x00 });
	        return bleGatt.writeDescriptor(descriptor);
	    }

	//TX QUEUE WRITING OPERATION
	public int Return_Queue_Size()
	{
		// Counts items still waiting; the item being sent has already been removed.
		return txQueue.size();
	}

	/**
	 * Enqueue a request to write a BLE characteristic value.
	 */
	public void queueWriteDataToCharacteristic(BluetoothGattCharacteristic characteristic, byte[] dataToWrite)
	{
	    // The data is stored with the item; writeDataToCharacteristic sets it on the
	    // characteristic just before sending.
	    Log.d("TAG","queueWriteDataToCharacteristic");
	    TxQueueItem item = new TxQueueItem();
	    item.characteristic = characteristic;
	    item.dataToWrite = dataToWrite;
	    item.type = TxQueueItemType.WriteCharacteristic;
	    addToTxQueue(item);
	}		
	
	/**
	 * Enqueue a request to set the notification enable/disable for a specified characteristic.
	 */
	public void queueSetNotificationForCharacteristic(BluetoothGattCharacteristic characteristic, boolean enabled)
	{
	    // processTxQueue removes such items and only logs them; the enabled value is stored but
	    // not sent.
	    TxQueueItem item = new TxQueueItem();
	    item.characteristic = characteristic;
	    item.enabled = enabled;
	    item.type = TxQueueItemType.SubscribeCharacteristic;
	    addToTxQueue(item);
	}

	/**
	 * Starts sending only when the queue is idle; otherwise the write or read callback reaches
	 * this item. Example: three quick writes send item 1 at once and only enqueue 2 and 3; each
	 * successful onCharacteristicWrite sends the next, and the callback after item 3 finds the
	 * queue empty and sets processing false.
	 */
	private void addToTxQueue(TxQueueItem item)
	{	
	    Log.d("TAG","addToTxQueue");
	    txQueue.add(item);
	    if (!txQueueProcessing)
	    {
	        Log.d("TAG","txQueueProcessing FALSE");
	        processTxQueue();
	    }
	    else
	    	 Log.d("TAG","txQueueProcessing TRUE");
	}

	/**
	 * FIFO of pending GATT operations. txQueueProcessing stays true from the moment an item is
	 * taken until a callback finds the queue empty, or until the GATT refuses a write.
	 */
	private Queue<TxQueueItem> txQueue = new LinkedList<TxQueueItem>();
	private boolean txQueueProcessing = false;

	/**
	 * Called from addToTxQueue and from GATT callbacks, so it runs on both the caller's thread and
	 * Binder threads.
	 */
	private void processTxQueue()
	{
	    Log.d("TAG","processTxQueue size = " + txQueue.size());
		// An empty queue marks the pipeline idle so the next addToTxQueue starts it again.
		if (txQueue.size() <= 0)
	    {
	        txQueueProcessing = false;
	        return;
	    }
		 System.out.println("processTxQueue AFTER IF ");
	    txQueueProcessing = true;

	    // The item is removed before it runs. An item whose GATT call returns early (null gatt or
	    // characteristic) is dropped and produces no callback; a refused write also clears
	    // txQueueProcessing, so the next addToTxQueue sends again.
	    TxQueueItem nextItem = txQueue.remove();
	    // A read's result arrives in onCharacteristicRead, which calls back here; a subscribe item
	    // sends nothing.
	    switch (nextItem.type)
	    {
	        case ReadCharacteristic:
	        {
	            requestCharacteristicValue(nextItem.characteristic);
	            Log.d("TAG","ReadCharacteristic");
	            break;
	        }
	        case WriteCharacteristic:
	        {
	        	Log.d("TAG","WriteCharacteristic");
	            if (!writeDataToCharacteristic(nextItem.characteristic, nextItem.dataToWrite))
	                txQueueProcessing = false;
	            break;
	        }
	        case SubscribeCharacteristic:
	        {
	        	Log.d("TAG","SubscribeCharacteristic");
	            break;
	        }
	    }
	}  

	/**
	 * Request a characteristic value to be returned via callback onCharacteristicRead()
	 * Requires BLUETOOTH permission.
	 */
	public void requestCharacteristicValue(BluetoothGattCharacteristic characteristic)
	{
	// Without an adapter or connection it returns with no read and no callback to advance the
	// queue.
	if (btAdapter == null || bluetoothGatt == null)
	{
	return;
	}

	bluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Write data to a BLE Characteristic.
	 * Requires BLUETOOTH permission.
	 */
	public boolean writeDataToCharacteristic(BluetoothGattCharacteristic characteristic, byte[] dataToWrite)
	{
	    // The queue exists because a GATT client handles one operation at a time, and
	    // writeCharacteristic returns false while another is pending.
	    Log.d("writeDataToCharacteristic","writeDataToCharacteristics before check");
		if (btAdapter == null || bluetoothGatt == null || characteristic == null)
	        return false;
	    Log.d("writeDataToCharacteristic","writeDataToCharacteristics after check");
	    characteristic.setValue(dataToWrite);
	    // true means the write was started; completion arrives in onCharacteristicWrite.
	    return bluetoothGatt.writeCharacteristic(characteristic);
	}
	
	enum ActionType
	{
	    writeDescriptor,
	    readCharacteristic,
	    writeCharacteristic
	}
	
	/**
	 * A write uses characteristic and dataToWrite; a subscribe uses characteristic and enabled.
	 */
	private class TxQueueItem {
	    public TxQueueItemType type;
	    BluetoothGattCharacteristic characteristic;
	    byte[] dataToWrite;
	    boolean enabled;
	}
	
	private enum TxQueueItemType
	{
	    SubscribeCharacteristic,
	    ReadCharacteristic,
	    WriteCharacteristic,
	}
	
	
	/***********************************************************************************************************************************/
	/****************************************************************   Creating .hex file part ****************************************/
	/***********************************************************************************************************************************/
	
	static final int BUFFER = 2048;
    /**
     * PACKAGE_NAME is refreshed from getPackageName in several methods before /data/data paths are
     * built from it.
     */
    String FILE_NAME ,PACKAGE_NAME;
    
    static int BUFFER_SIZE =512;
    
    private void copyFileOrDir(Context context, String dirname, String path)
    {	
    	
        // AssetManager.list returns an empty array for a file, so that case is copied as a file
        // and anything else is treated as a directory and recursed.
        AssetManager assetManager = context.getAssets();
        String assets[] = null;
        try
        {
            Log.i("tag", "copyFileOrDir() "+path);
            assets = assetManager.list(path);
            
            if (assets.length == 0) {
	            copyFile(context, dirname, path);
	        } else {
            
	           // Paths are relative to the asset root and are mirrored under dirname. Example:
	           // path "a" with children x and y recurses into "a/x" and "a/y".
	           String fullPath = dirname + "/" + path;
	            
	            Log.i("tag", "path="+fullPath);
	            File dir = new File(fullPath);

	            // Trees starting with images, sounds or webkit get no directory and no copy.
	            if (!dir.exists() && (!path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit")))
	            {
	            	if (!dir.mkdirs())
	            	{
	            		Log.i("tag", "could not create dir "+fullPath);
	            	}
	            }
	            
	            
	            for (int i = 0; i < assets.length; ++i) 
	            {
	                String p;
	                // At the root, path is empty, so children are named without a leading slash.
	                if (path.equals(""))
	                    p = "";
	                else
	                    p = path + "/";
	                if (!path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit"))
	                    copyFileOrDir(context, dirname, p + assets[i]);
	                else
	                {
	                	
	                	// Inside the skipped trees each child runs Change_Permissions and sets
	                	// copyAssetsDone, so the flag turns true when the walk reaches one of
	                	// those trees.
	                	Change_Permissions();
	                	copyAssetsDone = true;    
	                }
	            }
	        }
		 } 
	        catch (IOException ex)
	        {
	            Log.e("tag", "I/O Exception", ex);
	        }
       
    }
    
    private void copyFile(Context context, String dirname, String filename)
    {
    	AssetManager assetManager = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try
        {
            Log.i("tag", "copyFile() "+filename);
            in = assetManager.open(filename);
            // A literal ".*" suffix is removed from the target name. Example: "tool.*" becomes
            // "tool".
            if (filename.endsWith(".*"))
                filename = filename.substring(0, filename.length()-2);
            newFileName = dirname + "/" + filename;
            // FileOutputStream creates or truncates the target; its parent directory must already
            // exist, which the recursion in copyFileOrDir makes.
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e)
        {
            Log.e("tag", "Exception in copyFile() of "+newFileName);
            Log.e("tag", "Exception in copyFile() "+e.toString());
            // On failure both streams are closed quietly, and the error is only logged.
            try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException ignored) {}
        }

    }
    
    boolean  copyAssetsDone;
    /**
     * Starts the asset walk on a new thread and returns at once; the caller polls
     * Return_CopyAssets_Done to learn when it is done.
     */
    public void Start_Func()
    {
	        compilingDone = false;
	        final Context context=getApplicationContext(); 
	        PACKAGE_NAME = getApplicationContext().getPackageName();
	
	        Thread t = new Thread(new Runnable(){
	                public void run(){
	                    // java.io.File collapses repeated slashes, so "//data/data/" refers to
	                    // /data/data.
	                    copyFileOrDir(context.getApplicationContext(),"//data/data/"+PACKAGE_NAME+"/","");
	                }
	        });
	        t.start();
}
    
    public void Change_Permissions()
    {    
    	 PACKAGE_NAME = getApplicationContext().getPackageName();
    	 StringBuffer log = new StringBuffer();
    	 File dir = new File("/system/bin/");
    	 try 
    	 {
    	  // Runs chmod -R 755 (owner read, write and execute; group and others read and execute)
    	  // on the extracted assets tree, with /system/bin as the working directory, and blocks
    	  // until it exits.
    	  Process reply = Runtime.getRuntime().exec("chmod -R 755 /data/data/"+PACKAGE_NAME+"/assets/",null,dir);
    	  try 
    	  {
    	   reply.waitFor();
    	  }
    	  catch (InterruptedException e)
    	  {
    	   e.printStackTrace();
    	  }
    	  // Only standard output is gathered, and only for printing to the log.
    	  BufferedReader in = new BufferedReader(new InputStreamReader(reply.getInputStream()));
    	  
    	  String line = null;
    	  
    	  while ((line = in.readLine()) != null) 
    	  {
    	   log.append(line + "\n");
    	  }
    	  // Unity is told the permission step finished, then the data directory listing is sent as
    	  // a log message.
    	  UnityPlayer.UnitySendMessage("BluetoothManger", "Log_Message", "is done");
    	  PACKAGE_NAME = getApplicationContext().getPackageName();
    	  Show_Contents_on_Path("//data/data/"+PACKAGE_NAME+"/");
    	 }
    	 catch (IOException e)
    	 {
    	  e.printStackTrace();
    	 }
    	 // The unzipping dialog is closed on the UI thread even when chmod could not be started.
    	 runOnUiThread(new Runnable() 
 		{
 		            public void run() 
 		            {
 		            	unzipping.dismiss();
 		            }
 	    });

    	 System.out.println(log.toString());
    }
   
    public boolean Return_CopyAssets_Done(){return copyAssetsDone;}
    public void Set_CopyAssets_Done(boolean val){copyAssetsDone = val;}
    public boolean Return_Compiling_Done(){return compilingDone;}
    public void Set_Compiling_Done(boolean val){compilingDone = val;}
    
    /**
     * commands must hold at least six command lines, in the order used below. They run one
     * after another in tools/avr/bin with LD_LIBRARY_PATH pointing at the bundled libexec
     * directory.
     */
    public void Compile_Test(final String path_assets, final String[] commands)
    { 
        // Cleared before the thread starts, so a poller never sees a previous run's true value
        // while this run is going.
        compilingDone = false;
    	Thread t = new Thread(new Runnable(){
    		   public void run()
    		   {
			        
			        	PACKAGE_NAME = getApplicationContext().getPackageName();
						// Every command runs with tools/avr/bin of the extracted compilerArd tree
						// as its working directory.
						File dir = new File("//data/data/"+PACKAGE_NAME+"/assets/compilerArd/tools/avr/bin/");
						// A non-null environment array replaces the whole inherited environment,
						// so the commands see only LD_LIBRARY_PATH.
						String[] envArr ={"LD_LIBRARY_PATH=/data/data/"+PACKAGE_NAME+"/assets/compilerArd/tools/avr/libexec/gcc/avr/4.8"};
		    	
						// These indexing lines sit outside the try block, so a shorter array
						// throws ArrayIndexOutOfBoundsException on the worker thread and
						// compilingDone stays false.
						String commandGCC = commands[0];
			    		String commandCopy2hex= commands[1];
			    		String commandObjdump = commands[2];
			    	 	String commandNM = commands[3];
			    	 	String commandOBJCopy = commands[4];
			    	 	String commandAVRDUDE = commands[5];

			    	    try {
				    	        System.out.println("Started creating o file");
			    	    	    // Runtime.exec(String) splits the command on whitespace and uses
			    	    	    // no shell, so quotes, pipes and redirects are passed literally as
			    	    	    // arguments.
			    	    	    Process mProcess = Runtime.getRuntime().exec(commandGCC,envArr,dir);
			    	    	    // Each step waits for the previous process to exit; exit codes are
			    	    	    // not checked, so a failing step does not stop the ones after it.
			    	    	    mProcess.waitFor();
			    	    	    
			    	    	    mProcess = Runtime.getRuntime().exec(commandCopy2hex,envArr,dir);
			    	    	    mProcess.waitFor();
			    	    	    
			    	    	    mProcess = Runtime.getRuntime().exec(commandObjdump,envArr,dir);
			    	    	    mProcess.waitFor();
			    	    	    
			    	    	    mProcess = Runtime.getRuntime().exec(commandNM,envArr,dir);
			    	    	    mProcess.waitFor();
			    	    	    
			    	    	    mProcess = Runtime.getRuntime().exec(commandOBJCopy,envArr,dir);
			    	    	    mProcess.waitFor();
			    	    	    
			    	    	    mProcess = Runtime.getRuntime().exec(commandAVRDUDE,envArr,dir);
			    	    	    mProcess.waitFor();
			    	    	    // Set only after all six processes have exited without an
			    	    	    // IOException or interrupt.
			    	    	    compilingDone = true;
			    	    	    System.out.println("hex file created");
		    	    	    
			    	    	} catch (IOException e)
		    	    	{
			    	    	    e.printStackTrace();
			    	    	} catch (InterruptedException e) {
			    	    		e.printStackTrace();
			    	    	}	    	    
    		    }
		      });
    	t.start();
    }
    
    public void Show_Contents_on_Path(String path)
    {    
    	 StringBuffer log = new StringBuffer();
    	 File dir = new File(path);
    	 try 
    	 {
    	  // Runs ls -la in the given directory and blocks until it ends; its output goes to stdout
    	  // and to Unity's Log_Message.
    	  Process reply = Runtime.getRuntime().exec("ls -la",null,dir);
    	  try 
    	  {
    	   reply.waitFor();
    	  }
    	  catch (InterruptedException e)
    	  {
    	   e.printStackTrace();
    	  }
    	  BufferedReader in = new BufferedReader(new InputStreamReader(reply.getInputStream()));
    	  
    	  String line = null;
    	  
    	  while ((line = in.readLine()) != null) 
    	  {
    	   log.append(line + "\n");
    	  }
    	  
    	 }
    	 catch (IOException e)
    	 {
    	  e.printStackTrace();
    	 }
    	 System.out.println(log.toString());
    	 UnityPlayer.UnitySendMessage("BluetoothManger", "Log_Message", log.toString());
    } 
    
    public void Show(String message)
    {
    	// Shows the message as a toast and sends it to Unity, then logs each top-level asset name
    	// as its own message before extraction starts.
    	this.showMessage(message);
    	UnityPlayer.UnitySendMessage("BluetoothManger", "Log_Message", message); 
    	Context context  = getApplicationContext().getApplicationContext();
    	AssetManager am = context.getAssets();
    	String[] Names;
		try 
		{
			Names = am.list("");
			for(int i = 0 ; i < Names.length ; i++)
		    	UnityPlayer.UnitySendMessage("BluetoothManger", "Log_Message", Names[i]);
		} catch (IOException e) {
			e.printStackTrace();
		} 
    	
    	PACKAGE_NAME = getApplicationContext().getPackageName();
		
    	// Extraction runs on its own thread, so this returns right after starting it.
    	extractZipfile();
     } 
     

    
    /***********************************************************************************************************************************/
    /*********************************************************** Extracting zipfile ****************************************************/
    /***********************************************************************************************************************************/
    private void extractZipfile()
    {
    	
    	// The dialog shows before the worker starts; Change_Permissions closes it on success and
    	// the catch block closes it on failure.
    	runOnUiThread(new Runnable() 
		{
		            public void run() {
		            	unzipping.show();
		            }
        });
    	Thread t = new Thread(new Runnable(){
    		   public void run()
    		   {
						InputStream is;
						ZipInputStream zis;
						PACKAGE_NAME = getApplicationContext().getPackageName();
						String filestring = "//data/data/"+PACKAGE_NAME+"/";
						
						
						try
						{
						    String zipname = "assets.zip";
						    is = getApplicationContext().getAssets().open(zipname);
						    zis = new ZipInputStream(is);
						    UnityPlayer.UnitySendMessage("BluetoothManger", "Log_Message", zis.toString());
						    ZipEntry ze;
						    while ((ze = zis.getNextEntry()) != null) 
						    {
						    	
							// Entry names are joined to the app data directory as they stand, so
							// the zip layout is rebuilt under /data/data/<package>/.
							String entryPath = filestring + ze.getName();
							File entryFile = new File(entryPath);

							// An existing target is skipped, so a rerun extracts only entries not
							// yet present and never overwrites.
							if(entryFile.exists())
							{
							   	UnityPlayer.UnitySendMessage("BluetoothManger", "Log_Message", entryFile.getAbsolutePath()+" exists");
							   	   	continue;
							}

						     if (ze.isDirectory())
							    {
							    	if(!entryFile.exists())
							    	entryFile.mkdirs();
							    	continue;
							    }
								
								UnityPlayer.UnitySendMessage("BluetoothManger", "Log_Message", "Extracting: " + ze);
						    	byte[] buffer = new byte[BUFFER];
						        
						        // The parent directory is made here when the zip has no entry for it.
						        dirChecker(entryFile.getParent(), "");
						        UnityPlayer.UnitySendMessage("BluetoothManger", "Log_Message", "to: " + entryFile.getAbsolutePath());
						        FileOutputStream fout = new FileOutputStream(entryFile);
						        BufferedOutputStream destination = new BufferedOutputStream(fout, BUFFER);
						        int count;
						        // read returns -1 at the end of the current entry, not the end of
						        // the zip, so each entry is copied on its own.
						        while ((count = zis.read(buffer, 0, BUFFER)) != -1) {
						            destination.write(buffer, 0, count);
						        }
						        destination.flush();
						        // Closing the buffered stream also closes fout.
						        destination.close();	
						    }
						    // After every entry is written, the directory is listed and
						    // permissions are set, and Change_Permissions closes the unzipping
						    // dialog.
						    Show_Contents_on_Path("//data/data/"+PACKAGE_NAME+"/");
						    Change_Permissions();
						    zis.close();		
						}
						catch(Exception e)
						{
							e.printStackTrace();
						    UnityPlayer.UnitySendMessage("BluetoothManger", "Log_Message", e.toString());
						    runOnUiThread(new Runnable() { public void run() { unzipping.dismiss(); } });
						}
			    }
		      });
    	t.start();
    }
    
    private void dirChecker(String path, String dir)
    {
    	
    	// The two parts are joined without a separator, so the caller must supply any slash.
    	File f = new File(path + dir);

    	// Makes the directory, with any missing parents, only when it is not already a directory;
    	// a failure is only logged.
    	if (!f.isDirectory())
        {
    	    if (!f.mkdirs()) 
    	    {
    	    	Log.w(TAG, "Failed to create folder " + f.getName());
    	    }
    	}
    }
    
    /**
     * Log tag for dirChecker.
     */
    String TAG = "UNITY";
}
