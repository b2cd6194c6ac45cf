/*
 * Sends stored Bluetooth commands to one device in the background when a geofence transition
 * starts the service. onCreate loads a JSON object from shared preferences holding the device
 * address and a list of triggers, each with hex command strings for enter and exit, and registers
 * one Bluetooth listener. Each start names the triggered ids and the transition, and the matching
 * commands are gathered into cmdArrays. Control then moves through the listener callbacks: scan,
 * connect if needed, service discovery, characteristic choice, an MTU request, then timed writes.
 * The flags isScanning, isConnecting and serviceConnectedToDevice gate each step of that chain.
 */
package com.lordetro.service;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.SparseArray;

import com.google.android.gms.location.Geofence;
import com.lordetro.bluetooth.BleCharacteristic;
import com.lordetro.bluetooth.BluetoothBonding;
import com.lordetro.bluetooth.BluetoothError;
import com.lordetro.bluetooth.BluetoothLE;
import com.lordetro.bluetooth.BluetoothListener;
import com.lordetro.bluetooth.BluetoothService;
import com.lordetro.bluetooth.ConnectionState;
import com.lordetro.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// background service that sends the stored bluetooth commands to the device when a geofence transition is triggered

public class TriggerService extends Service {
    private String TAG = "Trigger Background Service";
    private final int notificationID = 4;
    private final String channelID = "Trigger_Channel";
    /**
     * Commands for the current start, one byte array per hex string, in trigger order and then
     * array order.
     */
    private List<byte[]> cmdArrays = new ArrayList<>();
    private JSONArray storedTriggers = new JSONArray();
    private NotificationManager notificationManager;
    private BluetoothLE ble;
    private BluetoothService bluetoothService;
    private boolean isScanning = false;
    private boolean isConnecting = false;
    private boolean serviceConnectedToDevice = false;
    private List<String> triggerIds;
    /**
     * Address from the stored JSON, and callbacks for any other address are ignored. It stays null
     * if the JSON could not be parsed.
     */
    private String deviceID;
    private BluetoothListener listener = null;
    private IBinder mBinder = new TriggerServiceBinder();
    private double myRandomInstance;
    private int transitionType;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.debug(TAG, "Trigger onStartCommand()");
        // Commands left from an earlier start that were never sent are dropped here.
        cmdArrays.clear();

        try{
            // A missing TRIGGER_IDS extra makes requireNonNull throw. The exception is only
            // logged, and triggerIds keeps its earlier value. Arrays.asList gives a fixed-size
            // view, which is enough for the contains check below.
            this.triggerIds = Arrays.asList(Objects.requireNonNull(intent.getStringArrayExtra("TRIGGER_IDS")));
            // Defaults to 0, which equals neither ENTER nor EXIT. With no extra, every matching
            // trigger yields two empty arrays and is skipped.
            this.transitionType = intent.getIntExtra("TRANSITION_TYPE", 0);
        } catch(NullPointerException e){
            Logger.debug(TAG, "error while reading trigger ids: " + e);
        }

        // storedTriggers is set in onCreate, which always runs before onStartCommand; it stays
        // empty if parsing the stored JSON failed.
        for(int i = 0; i < storedTriggers.length(); i++){
            try{
                JSONObject triggerObject = storedTriggers.getJSONObject(i);
                // A trigger without triggerId throws JSONException. The catch below logs it and
                // the loop moves on to the next trigger.
                String triggerId = triggerObject.getString("triggerId");

                // This is an exact string match, so ids must take the form geofence request ids
                // are built with: String.valueOf of a long.
                if(this.triggerIds.contains(triggerId)){
                    JSONArray onEnterArray = new JSONArray();
                    JSONArray onExitArray = new JSONArray();

                    Logger.debug(TAG, "Transition type is: " + this.transitionType);

                    // 1: GEOFENCE_TRANSITION_ENTER; 2: GEOFENCE_TRANSITION_EXIT
                    if(this.transitionType == Geofence.GEOFENCE_TRANSITION_ENTER){
                        // A missing onEnter key throws JSONException, and the whole trigger is
                        // skipped with an error log.
                        onEnterArray = triggerObject.getJSONArray("onEnter");
                    } else if (this.transitionType == Geofence.GEOFENCE_TRANSITION_EXIT){
                        onExitArray = triggerObject.getJSONArray("onExit");
                    }

                    // if no array is stored for the given transitiontype for the current trigger, skip it
                    if(onEnterArray.length() == 0 && onExitArray.length() == 0){
                        Logger.debug(TAG, "no byte array stored for this transitiontype so skip this trigger");
                        continue;
                    }

                    // Here transitionType is ENTER or EXIT, because any other code left both
                    // arrays empty and the trigger was skipped.
                    JSONArray byteJsonArray;
                    // depending on the transition type, we copy the respective bluetooth commands
                    if(this.transitionType == Geofence.GEOFENCE_TRANSITION_ENTER){
                        byteJsonArray = onEnterArray;
                    } else {
                        byteJsonArray = onExitArray;
                    }
                    // stored the given array of bluetooth commands
                    for(int j = 0; j < byteJsonArray.length(); j++){
                        // Each element must be a hex string with an even number of digits. For
                        // example, "0A1B" becomes two bytes.
                        String cmd = byteJsonArray.getString(j);
                        // Commands accumulate across all matching triggers of this start.
                        cmdArrays.add(convertHexToBytes(cmd));
                    }
                }
            } catch(JSONException | NullPointerException e){
                Logger.error(TAG, "error while parsing trigger JSON: " + e);
            }
        }

        // no matching trigger has commands for this transition, so simply return
        if(cmdArrays.isEmpty()) return START_NOT_STICKY;

        // device is already connected
        if(this.ble.isDeviceConnected(this.deviceID)) {
            // the commands go out on this connection
            this.serviceConnectedToDevice = true;
            // The connection already open is reused. The chain continues in the listener with
            // onServicesDiscovered, then onMtuChanged, which sends.
            BluetoothDevice bluetoothDevice = this.ble.getDeviceForAddress(this.deviceID);
            this.ble.getServicesFromDevice(bluetoothDevice);
        } else { // device is currently not connected, so connect to it
            startBackgroundScan();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Gives a value in [0, 1000), used only as a tag suffix so log lines of separate service
        // instances can be told apart.
        this.myRandomInstance = Math.random() * 1000;
        this.TAG = this.TAG + " " + String.valueOf(this.myRandomInstance);

        // reads the trigger JSON-string set up in the app
        try {
            // readTriggerFile returns an empty string when nothing is stored, and JSONObject
            // rejects it. deviceID then stays null and storedTriggers stays empty.
            JSONObject triggers = new JSONObject(readTriggerFile());
            this.deviceID = triggers.getString("deviceId");
            this.storedTriggers = triggers.getJSONArray("triggers");
        } catch(JSONException e) {
            Logger.debug(TAG, "error while parsing trigger object: " + e);
        }

        // ble must be set first because registration goes through it. The listener is registered
        // once per instance, not once per start.
        this.ble = BluetoothLE.getInstance(getApplicationContext());
        registerBluetoothListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "Trigger Service onBind()");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG, "Trigger Service onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(this.isScanning) {
            this.ble.stopBackgroundScan();
        }

        // This flag is also set when onStartCommand found the device already connected, so that
        // connection is closed too.
        if(this.serviceConnectedToDevice) {
            this.ble.disconnect(deviceID);
        }

        // Unregistering stops BluetoothLE from calling this destroyed service's listener.
        if(listener != null) {
            this.ble.unregisterBluetoothListener(listener);
            listener = null;
        }

        this.stopSelf();
    }

    private void startBackgroundScan() {
        // Repeated DISCONNECTED events call this, and the guard keeps them from starting a second
        // scan.
        if(this.isScanning) return;
        this.isScanning = true;
        Logger.debug(TAG, "triggerBackgroundScan triggered");
        BluetoothLE.getInstance().scanInBackgroundForDevice(this.deviceID, ScanSettings.SCAN_MODE_BALANCED);
    }

    public void stopBackgroundScan() {
        if(!this.isScanning) return;
        Logger.debug(TAG, "stopBackgroundScan triggered");
        BluetoothLE.getInstance().stopBackgroundScan();
        this.isScanning = false;
    }

    private void connectToDevice() {
        // Set before connecting, because onConnectionStateChange acts on CONNECTED only while this
        // flag is true.
        this.isConnecting = true;
        this.ble.connect(this.deviceID, null, false);
    }

    private void registerBluetoothListener() {
        this.listener = new BluetoothListener() {
            @Override
            public void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, ArrayList<String> serviceUuidList, SparseArray<byte[]> manufacturerSpecificData, Map<String, byte[]> serviceData, Integer advertisingSetId, Map<Integer, byte[]> advertisingDataMap) {
                Logger.debug(TAG, "on device found " + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());
                if(bluetoothDevice.getAddress().equals(deviceID)) {
                    // isScanning is rechecked, so only the first matching result after a scan
                    // starts leads to a connect, and later advertisements are ignored. The address
                    // comparison is exact and case-sensitive.
                    if (isScanning && bluetoothDevice.getAddress().equals(deviceID)) {
                        isScanning = false;
                        ble.stopBackgroundScan();
                        connectToDevice();
                    }
                }
            }

            @Override
            public void onClassicDevicesConnected(BluetoothDevice[] bluetoothDevices) {

            }

            @Override
            public void onScanComplete() {

            }

            @Override
            public void onBluetoothError(BluetoothDevice bluetoothDevice, BluetoothError bluetoothError, int status) {

            }

            @Override
            public void onConnectionStateChange(BluetoothDevice bluetoothDevice, ConnectionState connectionState) {
                Logger.debug(TAG, "onConnectionStateChange " + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress() + " " + connectionState);
                if(bluetoothDevice.getAddress().equals(deviceID)) {
                    Logger.debug(TAG, "is my device " + deviceID);

                    // CONNECTED is followed up only for a connect this service started. An already
                    // open connection is handled in onStartCommand instead.
                    if(connectionState == ConnectionState.CONNECTED && isConnecting) {
                        isConnecting = false;
                        serviceConnectedToDevice = true;
                        ble.getServicesFromDevice(bluetoothDevice);
                    }
                    // Any disconnect of this device restarts the scan, so a dropped link leads
                    // back through found, connect and discovery. Commands already sent were
                    // cleared, so none is written twice.
                    if(connectionState == ConnectionState.DISCONNECTED) {
                        Logger.debug(TAG, "is my device + disconnected "+ deviceID);
                        startBackgroundScan();
                    }
                }
            }

            @Override
            public void onDataReceived(BluetoothDevice bluetoothDevice, String serviceUuid, String characteristicUuid, Integer characteristicInstanceId, byte[] data) {
                Logger.debug(TAG, "onDataReceived data " + convertBytesToHex(data));
                Logger.debug(TAG, "onDataReceived My device " + deviceID);
            }

            @Override
            public void onWriteConfirm(boolean status) {
            }

            @Override
            public void onServicesDiscovered(BluetoothDevice bluetoothDevice, BluetoothService[] bluetoothServices) {
                // Only proceeds once this service opened the connection or took it over in
                // onStartCommand, so services found on another connection are ignored.
                if(bluetoothDevice.getAddress().equals(deviceID) && serviceConnectedToDevice) {
                    Boolean found = setWriteCharacteristicForSennheiserService(bluetoothServices);
                    if (found) {
                        // Sending waits for the MTU callback. If no accepted characteristic is
                        // found, the commands stay queued and nothing is written.
                        ble.changeMTU(deviceID, 92);
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothDevice bluetoothDevice, int mtu, int status) {
                // Any MTU callback for this device starts sending, whatever its mtu or status
                // values.
                if(bluetoothDevice.getAddress().equals(deviceID) && serviceConnectedToDevice) {
                    sendTriggerSetting();
                }
            }

            @Override
            public void onBluetoothBondChanged(BluetoothDevice bluetoothDevice, BluetoothBonding bluetoothBonding) {

            }
        };

        this.ble.registerBluetoothListener(this.listener);
    }

    // selects the first known write characteristic of a Sennheiser service; returns whether one was found
    private Boolean setWriteCharacteristicForSennheiserService(BluetoothService[] bluetoothServices) {
        for (int i = 0; i < bluetoothServices.length; i++) {
            BluetoothService bluetoothService = bluetoothServices[i];
            if (bluetoothService.getServiceUUID().equalsIgnoreCase("0000FDCE-0000-1000-8000-00805F9B34FB")
                    || bluetoothService.getServiceUUID().equalsIgnoreCase("0000FCFE-0000-1000-8000-00805F9B34FB")) {

                String[] characteristics = bluetoothService.getCharacteristics();
                // Stored before the characteristic search, so a qualifying service without a match
                // is still kept unless a later service replaces it.
                this.bluetoothService = bluetoothService;
                for (String characteristicJson : characteristics) {
                    // Each entry is a JSON string, and only its uuid is compared,
                    // case-insensitively, against the three accepted UUIDs. The first match in
                    // list order wins.
                    String characteristic = BleCharacteristic.Companion.fromJson(characteristicJson).getUuid();
                    if (characteristic.equalsIgnoreCase("63331338-23C1-11E5-B696-FEFF819CDC9F")) {
                        bluetoothService.setActiveCharacteristics(new String[] { BleCharacteristic.Companion.fromJson(characteristic).getUuid() });
                        return true;
                    } else if (characteristic.equalsIgnoreCase("6333133B-23C1-11E5-B696-FEFF819CDC9F")) {
                        bluetoothService.setActiveCharacteristics(new String[] { BleCharacteristic.Companion.fromJson(characteristic).getUuid() });
                        return true;
                    } else if (characteristic.equalsIgnoreCase("633319E8-23C1-11E5-B696-FEFF819CDC9F")) {
                        bluetoothService.setActiveCharacteristics(new String[] { BleCharacteristic.Companion.fromJson(characteristic).getUuid() });
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void sendTriggerSetting() {
        // The first write goes at 500 ms and each next one 500 ms later, so three commands go out
        // at 500, 1000 and 1500 ms.
        int delayBetweenSends = 500;
        // Each task holds its own array, so clearing the list after this loop does not cancel
        // pending writes.
        for(byte[] cmd : this.cmdArrays) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    ble.write(deviceID, bluetoothService, cmd);
                }
            };
            // Each command gets its own Timer and thus its own thread, so order rests only on the
            // rising delays.
            Timer timer = new Timer();
            timer.schedule(task, delayBetweenSends);

            delayBetweenSends += 500;
        }
        // delivered: a later reconnect does not send them again
        this.cmdArrays.clear();
    }

    private String readTriggerFile() {
        try{
            SharedPreferences shared = this.getApplicationContext().getSharedPreferences("prefs.db", Context.MODE_PRIVATE);
            // An absent key yields an empty string, which the JSON parse in onCreate then rejects.
            String triggerFile = shared.getString("triggers", "");
            Logger.debug(TAG, "read trigger file: " + triggerFile);
            return triggerFile;
        } catch(Exception e){
            Logger.debug(TAG, "error while reading trigger file: " + e);
            return "";
        }
    }

    public class TriggerServiceBinder extends Binder {
        public TriggerService getService() {
            return TriggerService.this;
        }
    }

    private static String convertBytesToHex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xFF stops sign extension, so byte -1 gives 255 and prints FF. Digits are not
            // zero-padded: 0x05 prints as 5, each followed by a space.
            s.append(Integer.toHexString(b & 0xFF).toUpperCase()).append(" ");
        }
        return s.toString();
    }

    // converts hex string "1234FF" to a byte array
    private byte[] convertHexToBytes(String stringCmd){
        int len = stringCmd.length();
        byte[] byteCmd = new byte[len/2];
        for (int i = 0; i < len; i += 2) {
            // The high digit is shifted left 4 and the low digit added. For example, "1F" gives
            // 1*16 + 15 = 31, and "FF" gives 255, which the byte cast stores as -1.
            byteCmd[i/2] = (byte) ((Character.digit(stringCmd.charAt(i), 16) << 4)
                    + Character.digit(stringCmd.charAt(i+1), 16));
        }
        return byteCmd;
    }

}
