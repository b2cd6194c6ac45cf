/*
 * A foreground service that watches one Bluetooth LE device by address and, when that device sends
 * one exact notification payload, acknowledges it and posts an authorized HTTP request.
 * onStartCommand reads the device address and token from the intent, gets the shared BluetoothLE
 * instance and registers a listener whose callbacks form a chain: the background scan finds the
 * device, the service connects, discovers services, changes the MTU, enables notifications, then
 * writes a keep-alive command and an event registration on timers. The flags isScanning,
 * isConnecting and serviceConnectedToDevice are shared by those callbacks and onDestroy and record
 * which stage is active. A disconnect of the device starts the scan again.
 */
package com.lordetro.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.lordetro.bluetooth.BluetoothBonding;
import com.lordetro.bluetooth.BluetoothError;
import com.lordetro.bluetooth.BluetoothLE;
import com.lordetro.bluetooth.BluetoothListener;
import com.lordetro.bluetooth.BluetoothService;
import com.lordetro.bluetooth.ConnectionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class IFTTTService extends Service{

    private BluetoothLE ble;
    private BluetoothListener listener;
    private byte mmiEventRegister[] = {0x00, 0x0A, 0x40, 0x01, (byte) 0x86};
    /**
     * Incoming data is compared with this array by Arrays.equals, so only a payload equal in
     * length and in every byte triggers the acknowledgement and the HTTP request.
     */
    private byte mmiEvent[] = {0x00, 0x0A, 0x40, 0x03, (byte) 0x86, (byte)0xF0};
    /**
     * Written back to the device as soon as a matching event arrives, before the HTTP request is
     * queued.
     */
    private byte mmiAck[] = {0x00, 0x0A, (byte)0xC0, 0x03, (byte)0x86, 0x00};
    /**
     * Written 300 ms after the MTU change, ahead of the event registration at 800 ms.
     */
    private byte stayConnected[] = {0x04,(byte)0x94, 0x02, 0x03,(byte)0x81};

    private String deviceID;
    private String token;
    private double myRandomInstance;
    private String TAG = "IFTTT Foreground Service";

    private final int notificationID = 0x03;
    private NotificationManager notificationManager;
    private final String channelID = "IFTTT_Channel";
    /**
     * Callers put the device's Bluetooth address under EXTRA_DEVICE_ID, since it is compared with
     * BluetoothDevice.getAddress, and the bearer token under EXTRA_TOKEN.
     */
    public static final String EXTRA_DEVICE_ID = "waddehaddedudeda";
    public static final String EXTRA_TOKEN = "waddehaddedudeda_TOKEN";

    /**
     * True from the scan request until the device is found or the scan is stopped; it blocks a
     * second scan and tells onDestroy to stop the running one.
     */
    private boolean isScanning = false;
    /**
     * Set just before connect so that the CONNECTED callback starts service discovery only for a
     * connection this service asked for.
     */
    private boolean isConnecting = false;
    /**
     * Set on this service's own CONNECTED callback; service discovery and MTU callbacks act only
     * while it is true, and onDestroy disconnects the device if so.
     */
    private boolean serviceConnectedToDevice = false;

    private IBinder mBinder = new IFTTTServiceBinder();

    public class IFTTTServiceBinder extends Binder {
        public IFTTTService getService(){
            return IFTTTService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "IFTTT onBind()");
        // Binding only refreshes the token; the device address and scanning come from
        // onStartCommand alone.
        token = intent.getStringExtra(EXTRA_TOKEN);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "IFTTT onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent,flags,startId);
        // START_REDELIVER_INTENT below hands a restarted service its last intent again, never null.
        deviceID = intent.getStringExtra(EXTRA_DEVICE_ID);
        token = intent.getStringExtra(EXTRA_TOKEN);
        Log.d(TAG,"IFTTT onStartCommand() extra: "+deviceID);

        // ble must be assigned before registerBluetoothListener, which uses it at once, and
        // onDestroy relies on it too.
        ble = BluetoothLE.getInstance(getApplicationContext());
        registerBluetoothListener();

        // Asks the system to recreate the service after it is killed, with the same device and
        // token, so scanning can resume.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The random suffix on TAG lets log lines and the channel name of separate service
        // instances be told apart.
        myRandomInstance = Math.random()*1000;
        TAG = TAG+" "+String.valueOf(myRandomInstance);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later the channel must exist before startForeground posts a notification
        // on it; on older versions the service does not go to the foreground here.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            createIFTTTNotificationChannel();

            startForeground(notificationID, buildNotification());
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();


        // The scan is stopped and the device disconnected before the listener is removed, so those
        // steps follow the flags the listener last set.
        if(isScanning){
            ble.stopBackgroundScan();
        }
        if(serviceConnectedToDevice){
            ble.disconnect(deviceID);
        }

        ble.unregisterBluetoothListener(listener);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            deleteIFTTTNotificationChannel();
        }

        stopSelf();
    }

    private Notification buildNotification(){
        return new Notification.Builder(getApplicationContext(), channelID).build();
    }

    @TargetApi(26)
    private void createIFTTTNotificationChannel(){
        NotificationChannel channel = new NotificationChannel(channelID, TAG, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

    @TargetApi(26)
    private void deleteIFTTTNotificationChannel(){
        notificationManager.deleteNotificationChannel(channelID);
    }

    @TargetApi(26)
    public void stopIFTTTNotification(){
        notificationManager.cancel(notificationID);
    }

    private void startBackgroundScan(){
        if(isScanning)  {return;}
        isScanning = true;

        Log.d(TAG,"triggerBackgroundScan triggered");
        // The no-argument getInstance relies on the instance already created with a context in
        // onStartCommand.
        BluetoothLE.getInstance().scanInBackgroundForDevice(deviceID, ScanSettings.SCAN_MODE_BALANCED);
    }

    public void stopBackgroundScan(){
        if(!isScanning)  return;

        Log.d(TAG,"stopBackgroundScan triggered");
        BluetoothLE.getInstance().stopBackgroundScan();
        isScanning = false;
    }

    private void connectToDevice(){
        isConnecting = true;
        ble.connect(deviceID, null, false);
    }

    private void registerEvent(){
        // Writes go through the fixed bluetoothService, so they target its single characteristic.
        ble.write(deviceID, bluetoothService, mmiEventRegister);
    }

    private void runStayConnectedCommand(){
        ble.write(deviceID, bluetoothService, stayConnected);
    }

    /**
     * hardcoded BluetoothService
     */
    private BluetoothService bluetoothService = new BluetoothService(){
        @Override
        public String getServiceUUID() {
            return "0000FDCE-0000-1000-8000-00805F9B34FB";
        }

        @Override
        public void setActiveCharacteristics(String[] activeCharacteristics) {

        }

        @Override
        public String[] getCharacteristics() {
            String [] characteristics = {"63331338-23C1-11E5-B696-FEFF819CDC9F"};
            return characteristics;
        }

        @Override
        public String[] getActiveCharacteristics() {
            String [] activeCharacteristics = {"63331338-23C1-11E5-B696-FEFF819CDC9F"};
            return activeCharacteristics;
        }
    };

    /**
     * registers for device callbacks and either starts a background scan or registers the event on
     * an already connected device
     */
    private void registerBluetoothListener(){
        // A repeated start replaces the listener of the previous one.
        if(listener != null) ble.unregisterBluetoothListener(listener);

        listener = new BluetoothListener() {
            @Override
            public void onDeviceFound(BluetoothDevice dev, int rssi, ArrayList<String> serviceUuidList, SparseArray<byte[]> manufacturerSpecificData, Map<String, byte[]> serviceData, Integer advertisingSetId, Map<Integer, byte[]> advertisingDataMap) {
                Log.d(TAG,"on device found "+dev.getName()+" "+dev.getAddress());
                // Only the configured address counts, and a find after the scan has stopped is
                // ignored, so repeated advertisements start just one connect.
                if(dev.getAddress().equals(deviceID)){
                    if(!isScanning)  {return;}
                    if(dev.getAddress().equals(deviceID)){
                        isScanning = false;
                        ble.stopBackgroundScan();
                        connectToDevice();
                    }
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothDevice dev, ConnectionState connectionState) {
                Log.d(TAG,"onConnectionStateChange "+dev.getName()+" "+dev.getAddress()+" "+connectionState);

                /*
                 * lets only work with our device
                 */
                if(dev.getAddress().equals(deviceID)){
                    Log.d(TAG,"is my device "+deviceID);

                    /*
                    *  device connection
                     */
                    if(connectionState == ConnectionState.CONNECTED){
                        // A CONNECTED state without a pending connect, for example one made
                        // elsewhere, does not restart discovery.
                        if(isConnecting) {
                            isConnecting = false;
                            serviceConnectedToDevice = true;
                            ble.getServicesFromDevice(dev);
                        }
                    }
                    /*
                    * device disconnection
                    */
                    if(connectionState == ConnectionState.DISCONNECTED){
                        Log.d(TAG,"is my device + disconnected "+deviceID);
                        // Every disconnect of this device restarts the scan, so the find, connect
                        // and setup chain repeats; the isScanning guard keeps this to one scan.
                        startBackgroundScan();
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothDevice dev, BluetoothService[] bluetoothServices) {

                if(dev. getAddress().equals(deviceID)) {
                    if (serviceConnectedToDevice) {
                        if(dev. getAddress().equals(deviceID)){
                            // An MTU of 92 is requested after discovery; its callback continues
                            // the setup in onMtuChanged.
                            ble.changeMTU(deviceID,92);
                        }
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothDevice dev, int mtu, int status) {
                if(dev. getAddress().equals(deviceID)) {
                    if (serviceConnectedToDevice) {
                        if(dev. getAddress().equals(deviceID)){
                            // Notifications are enabled on a second characteristic of the same
                            // service, not on the one listed in getCharacteristics that receives
                            // writes.
                            ble.enableNotification(deviceID,"0000FDCE-0000-1000-8000-00805F9B34FB","63331339-23C1-11E5-B696-FEFF819CDC9F", null);
                            // Each Timer runs its task on its own thread; the 300 ms and 800 ms
                            // delays send the keep-alive before the event registration, both after
                            // the notification request.
                            Timer stayConnectedTimer = new Timer();
                            stayConnectedTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runStayConnectedCommand();
                                }
                            }, 300);
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    registerEvent();
                                }
                            }, 800);
                        }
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
            public void onWriteConfirm(boolean success) {

            }

            @Override
            public void onDataReceived(BluetoothDevice device, String serviceUuid, String characteristicUuid, Integer instanceId, byte[] data) {

                Log.d(TAG,"onDataReceived "+device.getName()+" "+device.getAddress()+" "+serviceUuid+" "+characteristicUuid+" "+convertBytesToHex(data));
                Log.d(TAG,"onDataReceived My MMI Event data "+ convertBytesToHex(mmiEvent));
                Log.d(TAG,"onDataReceived My device "+ deviceID);

                // The payload is checked first, then the sender's address, so an equal payload
                // from another device is ignored.
                if(Arrays.equals(data,mmiEvent)){
                    if(device.getAddress().equals(deviceID)){
                        ble.write(deviceID, bluetoothService, mmiAck);

                        OkHttpClient client = new OkHttpClient();

                        // The form body is empty; the request carries only its cache-control and
                        // bearer token headers.
                        RequestBody formBody = new FormBody.Builder()
                                .build();

                        // The relay address; the system property ifttt.relay.url points it elsewhere.
                        String relayUrl = System.getProperty("ifttt.relay.url", "https://tap-relay.example/record");
                        Request request = new Request.Builder()
                                .url(relayUrl)
                                .post(formBody)
                                .addHeader("cache-control", "no-cache")
                                .addHeader("Authorization","Bearer "+token)
                                .build();

                        Log.d(TAG,"sending request "+relayUrl);
                        // enqueue returns at once and runs the callbacks on an OkHttp thread; a
                        // failed request is only printed and not retried.
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // The body is read and logged only on a 2xx status; the response
                                // is closed in both cases.
                                if (response.isSuccessful()) {
                                    String jsonData = response.body().string();
                                    Log.d(TAG,jsonData);
                                }
                                response.close();
                            }
                        });
                    }
                }
            }

            @Override
            public void onBluetoothError(BluetoothDevice bluetoothDevice, BluetoothError bluetoothError, int status) {

            }

            @Override
            public void onBluetoothBondChanged(BluetoothDevice bluetoothDevice, BluetoothBonding bluetoothBonding) {

            }
        };
        // register
        ble.registerBluetoothListener(listener);

        /*
         * if device is already connected, then subscribe data receiver;
         */
        if(ble.isDeviceConnected(deviceID)){
            registerEvent();
        }
        else{
            // start a scan
            startBackgroundScan();
        }
    }

    /**
     * Each byte is masked with 0xFF to avoid sign extension and printed without zero padding, each
     * followed by a space: {0x0A, (byte)0x86} gives "A 86 ".
     */
    private static String convertBytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Integer.toHexString(b & 0xFF).toUpperCase());
            sb.append(" ");
        }
        return sb.toString();
    }
}
