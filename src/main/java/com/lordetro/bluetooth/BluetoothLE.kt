/*
 * Wraps the Android Bluetooth LE stack as a process-wide singleton. It scans in the foreground
 * through scanCallback, or in the background through a PendingIntent. It opens GATT connections
 * and tracks them by MAC address, and relays scan results, connection changes, service discovery,
 * reads, notifications, write confirmations and bond changes to the registered BluetoothListener
 * objects. Calls such as connect, read, write and enableNotification act on the BluetoothGatt
 * stored in connections, and the platform answers later through gattCallback. Writes go one at a
 * time: write queues Message objects, writeNextMessage starts one while holding messageBufferLock,
 * and the write callback or the retry path releases the lock and starts the next. Whether an
 * address is in connections separates caller-requested links from the internal links that scan
 * opens to devices the system already holds a GATT link to; those are checked against scanFilters
 * once their services are known, and then closed.
 */
package com.lordetro.bluetooth

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelUuid
import android.util.SparseArray
import com.lordetro.util.Logger
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue

/**
 * The constructor is private, so instances come only from getInstance. Creating the instance
 * registers a broadcast receiver and starts the Bluetooth HandlerThread; nothing in this class
 * unregisters the receiver or quits the thread.
 */
@Suppress("MemberVisibilityCanBePrivate")
class BluetoothLE private constructor(private val applicationContext: Context) : BluetoothInterface {

    companion object {
        private const val LOG_TAG = "BluetoothLE"
        private const val ACTION_FOUND = "com.lordetro.bluetooth.ACTION_FOUND"
        private const val PENDING_INTENT_ID = 1
        /**
         * Set by the first getInstance call that passes a context.
         */
        private var instance: BluetoothLE? = null

        /**
         * Delay, counted from a successful startDiscovery in connect, before the handler thread
         * calls cancelDiscovery; classic discovery therefore runs for about 30 ms before each new
         * connection attempt.
         */
        private const val BLE_STOP_DISCOVERY_DELAY: Long = 30 // in ms

        /**
         * Spacing between write retries in retryWriteCharacteristic. With BLE_MAX_RETRY_COUNT at
         * 50, a write the stack keeps refusing gets 51 delayed attempts, about 5.1 s, before its
         * message is dropped.
         */
        private const val BLE_RETRY_DELAY: Long = 100 // in ms
        private const val BLE_MAX_RETRY_COUNT = 50

        /**
         * Descriptor that enableNotification writes ENABLE_NOTIFICATION_VALUE to, so that the
         * remote side starts sending notifications.
         */
        private val CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        @JvmStatic
        @JvmOverloads
        fun getInstance(applicationContext: Context? = null): BluetoothLE? {
            return if (applicationContext == null) {
                instance 
            } else { 
                instance ?: BluetoothLE(applicationContext).also {
                    instance = it
                }
            }
        }

        // GATT status codes
        private const val STATUS_SUCCESS = 0x0000 // [0] Success
        private const val STATUS_INSUFFICIENT_AUTHENTICATION = 0x0005 // [5] Authentication Required
        private const val STATUS_INSUFFICIENT_AUTHORIZATION = 0x0008 // [8] Authorization Required
        /**
         * Same value, 8, as STATUS_INSUFFICIENT_AUTHORIZATION. handleStatusError treats 8 as a
         * request for classic pairing, while a disconnect with status 8 is reported to listeners
         * as LOST_CONNECTION.
         */
        private const val STATUS_OUT_OF_RANGE = STATUS_INSUFFICIENT_AUTHORIZATION // [8] Out Of Range
        private const val STATUS_INVALID_ATTRIBUTE_LENGTH = 0x000d // [13] Invalid Attribute Length
        private const val STATUS_INSUFFICIENT_ENCRYPTION = 0x000F // [15] Insufficient encryption

        private const val STATUS_REMOTE_DISCONNECT = 0x0013 // [19] Remote device terminated connection
        /**
         * Retried before it is reported: up to two reconnects in onConnectionStateChange and one
         * re-read in onCharacteristicRead.
         */
        private const val STATUS_UNKNOWN_ERROR = 0x0085 // [133] Unknown Error
        private const val STATUS_AUTHORIZATION_FAILURE = 0x0089 // [137] Authorization failure

        /**
         * Only logs a warning when called off the main looper; it never throws and never moves the
         * call to another thread.
         */
        private fun checkThread() {
            if (!Looper.getMainLooper().isCurrentThread) {
                Logger.warn(LOG_TAG, "The current thread is ${Thread.currentThread().name}")
            }
        }
    }

    private val bluetoothManager: BluetoothManager =
        applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
    /**
     * Runs the delayed tasks posted through bluetoothCommandHandler: the discovery cancel, the
     * scan timeout and the write retries. Work started from those tasks, such as writeNextMessage
     * after a retry gives up or onScanComplete, therefore runs on this thread and not on the main
     * thread.
     */
    private val bluetoothCommandHandlerThread = HandlerThread("Bluetooth")
    /**
     * Assigned in init only after the thread has started, since a HandlerThread has no looper
     * before start.
     */
    private val bluetoothCommandHandler: Handler
    private var isScanning: Boolean = false
    /**
     * Pending writes for all devices share one FIFO. ArrayBlockingQueue.add in write throws
     * IllegalStateException once 500 messages are waiting. disconnect and any lost link clear the
     * queue for every device, not only the affected one.
     */
    private val messageBuffer: ArrayBlockingQueue<Message> = ArrayBlockingQueue(500)
    /**
     * True while a write taken from messageBuffer is in flight; writeNextMessage starts nothing
     * while it is set. It is cleared by onCharacteristicWrite, by retryWriteCharacteristic giving
     * up, by disconnect, by a disconnected callback, and by each early exit in writeNextMessage.
     */
    private var messageBufferLock = false
    /**
     * Caller-requested links, keyed by MAC address. connect stores an entry as soon as connectGatt
     * returns, before the link is up, and disconnect or the disconnected callback removes it. An
     * address that is absent marks a GATT opened internally, for example by scan.
     */
    private val connections: HashMap<String, BluetoothGatt> = HashMap()
    /**
     * Each event goes to each listener in registration order, so a listener registered twice is
     * called twice.
     */
    private val bluetoothListeners: MutableList<BluetoothListener> = ArrayList()

    /**
     * One counter shared by all devices. It is reset on any successful connection and on each
     * disconnect that is not retried.
     */
    private var connectionRetryCount = 0
    /**
     * Shared by all reads. It allows one re-read after status 133 and is reset on the next success
     * or final failure.
     */
    private var retryReadCount = 0
    /**
     * Cleared only when onScanFailed gives up, so a successful scan between two failures does not
     * reset it.
     */
    private var retryScanCount = 0
    /**
     * When set, writeNextMessage sleeps for one second on the calling thread before each first
     * write attempt.
     */
    internal var fixWriting = false
    /**
     * When set, writeNextMessage skips its own gatt.writeCharacteristic and goes straight to
     * retryWriteCharacteristic, whose delayed attempts do write to the device.
     */
    internal var simulateWriteErrors = false

    /**
     * Acts on bond changes and on the adapter shutting down. The filter in init also delivers ACL
     * disconnect, disconnect-requested and UUID broadcasts; those reach only the first log line,
     * because neither branch below matches them.
     */
    private val bondingBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val action = intent.action ?: return
            
            Logger.info(LOG_TAG,"receiver called with: $action")
            
            if (action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                val bondedDevice: BluetoothDevice =
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                // A missing extra yields 0, which matches none of the BOND_ constants, so it falls
                // into the unknown branch.
                val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0)
                when (bondState) {
                    BluetoothDevice.BOND_NONE -> {
                        Logger.info(LOG_TAG,"bonding state: BOND_NONE")
                        bluetoothListeners.forEach {
                            it.onBluetoothBondChanged(bondedDevice, BluetoothBonding.NOT_BONDED)
                        }
                    }
                    BluetoothDevice.BOND_BONDING -> {
                        Logger.info(LOG_TAG,"bonding state: BOND_BONDING")
                        bluetoothListeners.forEach {
                            it.onBluetoothBondChanged(bondedDevice, BluetoothBonding.BONDING)
                        }
                    }
                    BluetoothDevice.BOND_BONDED -> {
                        Logger.info(LOG_TAG, "bonding state: BOND_BONDED")
                        bluetoothListeners.forEach {
                            it.onBluetoothBondChanged(
                                bondedDevice,
                                BluetoothBonding.BONDED
                            )
                        }
                    }
                    else -> {
                        Logger.info(LOG_TAG,"bonding state: unknown")
                    }
                }
            } else
                if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    // Only STATE_OFF and STATE_TURNING_OFF lead to any action; other states, and a
                    // missing extra read as 0, are only logged.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    when (state) {
                        BluetoothAdapter.STATE_OFF,
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            // copy the keys, disconnect() removes entries from connections
                            connections.keys.toList().forEach {
                                // The reason is only logged. Listeners receive DISCONNECTING from
                                // the public disconnect, which also empties messageBuffer for all
                                // devices.
                                disconnect(it, ConnectionState.BLUETOOTH_DISABLED)
                            }
                        }
                        else -> {
                            Logger.info(LOG_TAG,"state: unknown")
                        }
                    }
                }
        }
    }

    /**
     * The receiver is registered on the application context, so it lives as long as the singleton.
     * The handler is created only after start, so that the thread's looper exists.
     */
    init {
        val intent = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_UUID)
        }

        applicationContext.registerReceiver(bondingBroadcastReceiver, intent)
        
        bluetoothCommandHandlerThread.start()
        bluetoothCommandHandler = Handler(bluetoothCommandHandlerThread.looper)
    }

    /**
     * Decides whether a GATT opened internally belongs in the scan results. A null or empty filter
     * array accepts any device. Otherwise a filter can match only through its serviceUUID,
     * compared without case against each discovered service UUID, so filters holding only a name,
     * a macAddress or a serviceDataUUID never match here. The GATT is disconnected and closed
     * whether or not it matches.
     */
    private fun notifyListenersOnNewDeviceWithFilters(gatt: BluetoothGatt) {
        gatt.services.forEach { service ->
            Logger.debug(LOG_TAG, service.uuid.toString())
        }

        var matchFound = false
        if (scanFilters == null || scanFilters?.isEmpty() == true) {
            matchFound = true
        } else
            for (filter in scanFilters!!) {
                if (gatt.services != null) {
                    for (service in gatt.services) {
                        // For example, a filter serviceUUID written in upper case still matches,
                        // because equals is called with ignoreCase true against
                        // service.uuid.toString().
                        if (filter.serviceUUID != null && filter.serviceUUID.equals(
                                service.uuid.toString(),
                                true
                            )
                        ) {
                            matchFound = true
                            break
                        }
                    }
                } else {
                    Logger.debug(LOG_TAG, "Got error while reading uuids")
                    gatt.disconnect()
                    gatt.close()
                }
                if (matchFound) {
                    break
                }
            }

        if (matchFound) {
            Logger.debug(
                LOG_TAG,
                "manual filter: device " + gatt.device.name + " " + gatt.device.address
            )
            // Listeners get rssi -1 and null manufacturer data, service data, sid and
            // advertisement data, since only the GATT connection is at hand and no advertisement.
            // UUIDs are lower-cased, as in the scan paths.
            val uuids = ArrayList<String>()
            gatt.services?.forEach { service ->
                uuids.add(service.uuid.toString().lowercase())
            }

            // The GATT is closed before listeners run. gatt.device can still be passed on, but
            // using the device again requires a new connect.
            gatt.disconnect()
            gatt.close()

            bluetoothListeners.forEach {
                it.onDeviceFound(gatt.device, -1, uuids, null, null, null, null)
            }
        } else {
            Logger.debug(LOG_TAG, "manual filter: no match found")
            gatt.disconnect()
            gatt.close()
        }
    }

    /**
     * Runs after a successful onServicesDiscovered. A null or empty service list reports
     * DISCOVERY_FAILED with status 0. Untracked GATTs go to the scan filter check; tracked ones
     * are turned into BluetoothService wrappers and delivered through onServicesDiscovered.
     */
    private fun handleServiceDiscovery(gatt: BluetoothGatt) {
        Logger.info(LOG_TAG, "handleServiceDiscovery: ")

        val services = gatt.services

        if (services == null || services.size == 0) {
            Logger.info(LOG_TAG, "DISCOVERY_FAILED: ")
            bluetoothListeners.forEach {
                it.onBluetoothError(gatt.device, BluetoothError.DISCOVERY_FAILED, 0)
            }

            return
        }

        // device found by an internal connect (not in connections): apply the scan filters
        if (!connections.containsKey(gatt.device.address)) {
            Logger.info(LOG_TAG, "handle Discovery of internal connect")
            notifyListenersOnNewDeviceWithFilters(gatt)
            return
        }

        val list = ArrayList<BluetoothService>()
        for (service in services) {
            val characteristics = service.characteristics
            Logger.debug(
                LOG_TAG,
                "onServicesDiscovered: service uuid "+ service.uuid +
                "with chars: "+ characteristics.map { it.uuid }
            )
            
            // Built once per service, so getCharacteristics always returns the same JSON strings,
            // each holding the uuid and instanceId found at discovery.
            val characteristicJsons: Array<String> =
                characteristics.map {
                    BleCharacteristic(it.uuid.toString(), it.instanceId).toJson()
                }.toTypedArray()
            
            list.add(object : BluetoothService {
                override fun getServiceUUID(): String {
                    return service.uuid.toString()
                }

                override fun getCharacteristics(): Array<String> {
                    return characteristicJsons
                }

                // Starts empty, and read and write refuse a service until the caller fills it
                // through setActiveCharacteristics, for example with strings taken from
                // getCharacteristics.
                private var bleCharacteristics: Array<BleCharacteristic> = arrayOf()
                
                override fun getActiveCharacteristics(): Array<String> {
                    return bleCharacteristics.map { it.toJson() }.toTypedArray()
                }

                override fun setActiveCharacteristics(activeCharacteristics: Array<String>) {
                    // The strings are parsed here. getActiveCharacteristics serializes them again
                    // with toJson, so it can return different text from the strings passed in.
                    bleCharacteristics = activeCharacteristics.map({ BleCharacteristic.fromJson(it) }).toTypedArray()
                }

            })
        }
        
        Logger.info(LOG_TAG, "Notifying listeners with new services")
        bluetoothListeners.forEach {
            it.onServicesDiscovered(gatt.device, list.toTypedArray())
        }
    }

    /**
     * Maps a failing GATT status to a listener error. Statuses 5 and 137 ask for LE pairing, 8
     * asks for classic pairing, 13 reports an invalid value length, and 15 is dropped without any
     * event. Any other status, including 0 and 133, reports UNKNOWN and disconnects the device,
     * which also empties messageBuffer.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun handleStatusError(device: BluetoothDevice, status: Int) {

        when (status) {
            STATUS_AUTHORIZATION_FAILURE,
            STATUS_INSUFFICIENT_AUTHENTICATION -> {
                bluetoothListeners.forEach {
                    it.onBluetoothError(device, BluetoothError.PENDING_LE_PAIRING, status)
                }
            }
            STATUS_INSUFFICIENT_AUTHORIZATION -> {
                bluetoothListeners.forEach {
                    it.onBluetoothError(device, BluetoothError.PENDING_CLASSIC_PAIRING, status)
                }
            }
            STATUS_INSUFFICIENT_ENCRYPTION -> {
                // ignored
            }
            STATUS_INVALID_ATTRIBUTE_LENGTH -> {
                bluetoothListeners.forEach {
                    it.onBluetoothError(device, BluetoothError.INVALID_VALUE_LENGTH, status)
                }
            }
            else -> {
                bluetoothListeners.forEach {
                    it.onBluetoothError(device, BluetoothError.UNKNOWN, status)
                }
                disconnect(device.address, ConnectionState.CONNECTION_ERROR)
            }
        }
    }

    /**
     * Receives the results of foreground scans started by scan.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            checkThread()

            val device = result?.device
            val deviceServices = result?.scanRecord?.serviceUuids
            val sid = result?.advertisingSid

            // These values are read before the device check. With a null result they are all null,
            // and the method returns at that check.
            val serviceData = result?.scanRecord?.serviceData?.map {
                Pair<String, ByteArray>(it.key.uuid.toString(), it.value)
            }?.toMap()

            device ?: return

            val uuidList = ArrayList<String>()
            val manufacturerSpecificData: SparseArray<ByteArray>? = result?.scanRecord?.manufacturerSpecificData
            
            val advertisementData = ScanRecordParser.parseScanRecord(result?.scanRecord)
            
            deviceServices?.forEach { uuidList.add(it.toString().lowercase(Locale.ROOT)) }

            bluetoothListeners.forEach {
                // result!! cannot fail here: device was read from result, so a non-null device
                // means result was non-null.
                it.onDeviceFound(device, result!!.rssi, uuidList, manufacturerSpecificData, serviceData, sid, advertisementData)
            }
        }

        // Batched results skip any device whose scan record lists no service UUIDs. They pass no
        // service data, sid or parsed advertisement to listeners.
        override fun onBatchScanResults(results: List<ScanResult>?) {
            checkThread()

            results ?: return
            Logger.debug(LOG_TAG, "onBatchScanResults size: ${results.size}")

            results.forEach { result ->
                val device = result.device
                val scanRecord = result.scanRecord
                val deviceServices = scanRecord?.serviceUuids
                if (device != null && deviceServices != null) {
                    val tempServiceList = ArrayList<String>()
                    val manufacturerSpecificData: SparseArray<ByteArray>? = result.scanRecord?.manufacturerSpecificData
                    deviceServices.forEach {
                        tempServiceList.add(it.toString().lowercase(Locale.ROOT))
                    }

                    bluetoothListeners.forEach {
                        it.onDeviceFound(
                            result.device,
                            result.rssi,
                            tempServiceList,
                            manufacturerSpecificData,
                            null,
                            null,
                            null
                        )
                    }
                }
            }
        }

        // The first failure calls scan once more. The next failure resets the counter and reports
        // onDeviceFound with a null device, rssi -1 and an empty list as the failure signal. A
        // successful scan never clears the counter, so after one retried failure the next failure,
        // however much later, is reported at once.
        override fun onScanFailed(errorCode: Int) {
            checkThread()
            Logger.debug(LOG_TAG,"onScanFailed")

            when {
                retryScanCount == 0 -> {
                    retryScanCount++
                    scan()
                }
                else -> {
                    retryScanCount = 0
                    bluetoothListeners.forEach {
                        it.onDeviceFound(null, -1, ArrayList(), null, null, null, null)
                    }
                }
            }
        }
    }

    /**
     * Shared by every GATT this class opens, except the temporary one in clearGattCache. Each
     * callback therefore uses connections to tell caller-requested links from internal ones.
     */
    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            checkThread()
            Logger.info(LOG_TAG, "onConnectionStateChange: gatt = $gatt, status = $status, newState = $newState")
            if (gatt == null) {
                Logger.warn(LOG_TAG, "Invalid parameters. Ignoring...")
                return
            }

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Any successful link resets the shared reconnect counter. Only untracked
                    // links start service discovery here; a caller that used connect must request
                    // services through getServicesFromDevice.
                    connectionRetryCount = 0
                    Logger.info(LOG_TAG, "Connected to GATT server.")

                    bluetoothListeners.forEach {
                        it.onConnectionStateChange(gatt.device, ConnectionState.CONNECTED)
                    }
                    // scan()'s internal connects are matched against the filters once their services are known
                    if (!connections.containsKey(gatt.device.address)) gatt.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Logger.info(LOG_TAG, "Disconnected from GATT server.")
                    // A write in flight on the lost link is never confirmed.
                    messageBufferLock = false

                    val deviceAddress = gatt.device.address

                    // The entry must be removed before the retry below, because connect does
                    // nothing for an address that is still in connections.
                    val connectionExisted = connections.containsKey(deviceAddress)
                    if (connectionExisted) {
                        connections.remove(deviceAddress)
                    }

                    // Status 133 gets up to two reconnects. The first 133 sets the count to 1 and
                    // reconnects, the second sets it to 2 and reconnects, and the third fails the
                    // check and is reported as UNKNOWN_ERROR. A retry returns early, so the write
                    // queue is kept and no disconnected state is reported.
                    if (status == STATUS_UNKNOWN_ERROR 
                        && connectionRetryCount < 2)  {
                        connectionRetryCount++
                        Logger.info(LOG_TAG, "Retrying connection due to GATT $STATUS_UNKNOWN_ERROR, connectionRetryCount = $connectionRetryCount")
                        gatt.close()
                        // A link that the public disconnect already removed counts as untracked
                        // here. A 133 at that point reconnects through connectGatt directly, and
                        // the discovery and scan-filter check for internal links then follow.
                        if (connectionExisted) {
                            connect(deviceAddress, null, withTimeout = true)
                        } else {
                            gatt.device.connectGatt(
                                applicationContext,
                                false,
                                this,
                                BluetoothDevice.TRANSPORT_LE
                            )
                        }
                        return
                    }
                    connectionRetryCount = 0
                    
                    // This clears queued writes for every device, not only this one. close
                    // releases this GATT, and the device is now absent from connections.
                    messageBuffer.clear()
                    gatt.close()
                    
                    // Status 0 and any unlisted status both report DISCONNECTED, 19 reports
                    // REMOTE_DISCONNECT, and 133 appears here only after its reconnects are used
                    // up.
                    when (status) {
                        BluetoothGatt.GATT_SUCCESS -> {
                            bluetoothListeners.forEach {
                                it.onConnectionStateChange(gatt.device, ConnectionState.DISCONNECTED)
                            }
                        }

                        STATUS_OUT_OF_RANGE -> {
                            bluetoothListeners.forEach {
                                it.onConnectionStateChange(gatt.device, ConnectionState.LOST_CONNECTION)
                            }
                        }
                        STATUS_REMOTE_DISCONNECT -> {
                            bluetoothListeners.forEach {
                                it.onConnectionStateChange(
                                    gatt.device,
                                    ConnectionState.REMOTE_DISCONNECT
                                )
                            }
                        }
                        STATUS_UNKNOWN_ERROR -> {
                            bluetoothListeners.forEach {
                                it.onConnectionStateChange(
                                    gatt.device,
                                    ConnectionState.UNKNOWN_ERROR
                                )
                            }
                        }
                        else -> {
                            bluetoothListeners.forEach {
                                it.onConnectionStateChange(gatt.device, ConnectionState.DISCONNECTED)
                            }
                        }
                    }
                }
                else -> {
                    // Any newState other than connected or disconnected goes through
                    // handleStatusError with its status. That includes the default branch, which
                    // reports UNKNOWN and disconnects.
                    Logger.info(LOG_TAG, "State $newState with status $status not handled - doing error handling")
                    handleStatusError(gatt.device, status)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            checkThread()
            Logger.debug(LOG_TAG, "onServicesDiscovered: gatt = $gatt, status = $status")

            // A failed discovery is only logged; no listener is told.
            if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
                Logger.warn(LOG_TAG, "Invalid parameters. Ignoring...")
                return
            }

            handleServiceDiscovery(gatt)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            checkThread()
            Logger.info(
                LOG_TAG,
                "onCharacteristicRead: gatt = $gatt characteristic = ${characteristic?.uuid}, ${characteristic?.instanceId} status = $status"
            )
            if (gatt == null || characteristic == null) {
                Logger.warn(LOG_TAG, "Invalid parameters. Ignoring...")
                return
            }
            // Example: a first 133 re-reads the same characteristic with retryReadCount at 1. A
            // second 133 resets the count and goes to handleStatusError, whose default branch
            // reports UNKNOWN and disconnects.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                retryReadCount = 0
                bluetoothListeners.forEach {
                    it.onDataReceived(
                        gatt.device,
                        characteristic.service.uuid.toString(),
                        characteristic.uuid.toString(),
                        characteristic.instanceId,
                        characteristic.value
                    )
                }
            } else if (status == STATUS_UNKNOWN_ERROR && retryReadCount < 1) {
                retryReadCount++
                gatt.readCharacteristic(characteristic)
            } else {
                retryReadCount = 0
                handleStatusError(gatt.device, status)
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            checkThread()
            Logger.info(
                LOG_TAG,
                "onCharacteristicWrite: characteristic = ${characteristic?.uuid}, status = $status"
            )
            if (gatt == null || characteristic == null) {
                Logger.warn(LOG_TAG, "Invalid parameters. Ignoring...")
                return
            }
            // Listeners get onWriteConfirm before the status is mapped. If handleStatusError
            // disconnects, messageBuffer is already empty by the time writeNextMessage runs below.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                bluetoothListeners.forEach {
                    it.onWriteConfirm(false)
                }
                handleStatusError(gatt.device, status)
            } else {
                bluetoothListeners.forEach {
                    it.onWriteConfirm(true)
                }
            }

            // Each completed write, successful or not, releases the lock and starts the next queued
            // one. This chain is what drains messageBuffer.
            messageBufferLock = false
            writeNextMessage()
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            checkThread()
            Logger.info(
                LOG_TAG,
                "onCharacteristicChanged: gatt = $gatt, characteristic = $characteristic instanceId ${characteristic?.instanceId}"
            )
            if (gatt == null || characteristic == null) {
                Logger.warn(LOG_TAG, "Invalid parameters. Ignoring...")
                return
            }
            // Notifications reach listeners through the same onDataReceived call as reads, with
            // the same arguments, so the call alone does not tell them apart.
            bluetoothListeners.forEach {
                it.onDataReceived(
                    gatt.device,
                    characteristic.service.uuid.toString(),
                    characteristic.uuid.toString(),
                    characteristic.instanceId,
                    characteristic.value
                )
            }
        }

        // Descriptor reads, descriptor writes, reliable writes and RSSI reads are only logged. In
        // particular, the outcome of the descriptor write in enableNotification never reaches
        // listeners.
        override fun onDescriptorRead(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            Logger.info(
                LOG_TAG,
                "onDescriptorRead: gatt = $gatt, descriptor = ${descriptor?.uuid}, status = $status"
            )
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            //TODO: check onCharacteristicWrite, in order to collect status codes and write to messages
            Logger.info(
                LOG_TAG,
                "onDescriptorWrite: gatt = $gatt, descriptor = ${descriptor?.uuid}, status = $status"
            )
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
            Logger.info(
                LOG_TAG,
                "onReliableWriteCompleted: gatt = $gatt, status = $status"
            )
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            Logger.info(
                LOG_TAG,
                "onReadRemoteRssi: gatt = $gatt, rssi = $rssi, status = $status"
            )
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            checkThread()
            Logger.info(
                LOG_TAG,
                "onMtuChanged: gatt = $gatt, mtu = $mtu, status = $status"
            )
            if (gatt == null) {
                Logger.warn(LOG_TAG, "Invalid parameters. Ignoring...")
                return
            }
            // The MTU and status go to listeners as received, including on failure; this is how
            // the result of changeMTU arrives.
            bluetoothListeners.forEach {
                it.onMtuChanged(gatt.device, mtu, status)
            }
        }
    }

    /**
     * Retries a write the stack refused to start, every 100 ms on the handler thread. It writes
     * the same characteristic object, whose value was set in writeNextMessage. Once the count
     * passes 50, it gives up: the message is dropped, the lock is released and the next message
     * starts. A retry that starts reports through onCharacteristicWrite, which releases the lock.
     */
    private fun retryWriteCharacteristic(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        retryCount: Int
    ) {
        if (retryCount > BLE_MAX_RETRY_COUNT) {
            messageBufferLock = false
            writeNextMessage()
            return
        }

        Logger.warn(
            LOG_TAG,
            "Write to characteristic failed. Keeping msg in buffer for retry in $BLE_RETRY_DELAY ms"
        )
        bluetoothCommandHandler.postDelayed({
            val success = gatt.writeCharacteristic(characteristic)
            if (!success) {
                retryWriteCharacteristic(gatt, characteristic, retryCount + 1)
            }

        }, BLE_RETRY_DELAY)
    }

    /**
     * Starts at most one write at a time. write calls it after each enqueue, and each write
     * completion calls it again. While a write is in flight it does nothing, so queued messages
     * wait for the onCharacteristicWrite chain. take is reached only after the size check.
     */
    private fun writeNextMessage() {
        if (messageBuffer.size > 0 && !messageBufferLock) {
            try {
                messageBufferLock = true

                Logger.debug(LOG_TAG, "write")

                val msg = messageBuffer.take()
                val gatt = connections[msg.macAddress]
                // This exit, like the two below, drops the message already taken and releases the
                // lock without starting the next message. The rest of the queue waits for the next
                // write call or write completion.
                if (gatt == null) {
                    Logger.warn(LOG_TAG, "Cannot write: BluetoothGatt is null")
                    messageBufferLock = false
                    return
                }

                val service = gatt.getService(UUID.fromString(msg.serviceUUID))
                if (service == null) {
                    Logger.warn(LOG_TAG, "Cannot write: BluetoothGattService is null")
                    messageBufferLock = false
                    return
                }
                // The lookup uses the UUID alone, so getCharacteristic returns the first
                // characteristic with that UUID; write puts no instanceId into Message.
                val characteristic =
                    service.getCharacteristic(UUID.fromString(msg.characteristicUUID))

                if (characteristic != null) {
                    Logger.debug(LOG_TAG, "char = : ${characteristic.uuid}")
                    // retryWriteCharacteristic later writes this same object, so the value set
                    // here is what every retry sends.
                    characteristic.value = msg.data

                    if (fixWriting) {
                        Thread.sleep(1000)
                    }

                    val successfulInit =
                        if (!simulateWriteErrors) gatt.writeCharacteristic(characteristic) else false

                    Logger.debug(
                        LOG_TAG,
                        "writing to characteristic: ${characteristic.uuid} successfulInit: $successfulInit"
                    )

                    // A started write keeps the lock until onCharacteristicWrite confirms it.
                    if (!successfulInit) {
                        // The lock stays set during the retries. No other message starts until a
                        // retry begins and its callback arrives, or the retries give up.
                        retryWriteCharacteristic(gatt, characteristic, 0)
                    }
                } else {
                    Logger.warn(LOG_TAG, "Cannot write: BluetoothGattCharacteristic is null")
                    messageBufferLock = false
                }

            } catch (e: InterruptedException) {
                // An interrupted take means nothing is written, and the lock is released.
                messageBufferLock = false
                e.printStackTrace()
            }
        }
    }

    override fun isBluetoothAvailable(): Boolean {
        // Reports only whether the adapter is on.
        return bluetoothAdapter.isEnabled
    }

    /**
     * Read by scan and scanInBackground to build platform filters, and by the filter check for
     * internal GATTs. Null and empty both mean no filtering.
     */
    private var scanFilters: Array<ScanFilter>? = null

    override fun setScanFilters(scanFilters: Array<ScanFilter>) {
        checkThread()
        this.scanFilters = scanFilters
    }

    /**
     * Starts a foreground LE scan in balanced mode, with extended advertising allowed. A null or
     * empty scanFilters gives an empty filter list, so every advertisement is reported. With a
     * timeout above 0, a task on the handler thread stops the scan after that many ms and calls
     * onScanComplete; with 0 or less, nothing here stops it.
     */
    override fun scan(timeout: Int) {
        val scanner: BluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner

        val settingsBuilder = ScanSettings.Builder()
        settingsBuilder.setLegacy(false) 

        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED)
        
        val filters = scanFilters
        
        val filterList = ArrayList<android.bluetooth.le.ScanFilter>()

        // The size check is also true for null, but forEach on null does nothing, so null and
        // empty both leave filterList empty.
        if (filters?.size != 0) {
            filters?.forEach {
                val filterBuilder = android.bluetooth.le.ScanFilter.Builder()
                if (it.name != null) {
                    filterBuilder.setDeviceName(it.name)
                }
                if (it.macAddress != null) {
                    filterBuilder.setDeviceAddress(it.macAddress)
                }

                // serviceUUID must be a well-formed UUID string; otherwise UUID.fromString throws
                // before startScan is reached.
                if (it.serviceUUID != null) {
                    filterBuilder.setServiceUuid(ParcelUuid(UUID.fromString(it.serviceUUID)))
                }

                if (it.serviceDataUUID != null) {
                    // An empty pattern and mask, so any payload under this service-data UUID
                    // matches, however short; only its presence is required.
                    filterBuilder.setServiceData(
                        ParcelUuid(UUID.fromString(it.serviceDataUUID)),
                        byteArrayOf(),
                        byteArrayOf()
                    )
                }
                filterList.add(filterBuilder.build())
            }
        }

        Logger.debug(LOG_TAG, "starting LE scan")

        // START SCAN
        scanner.startScan(filterList, settingsBuilder.build(), scanCallback)
        if (timeout > 0) {
            bluetoothCommandHandler.postDelayed({
                Logger.debug(LOG_TAG, "scan: timeout reached, stopping LE scan")
                // Errors from stopScan are swallowed, and the finally block still calls
                // onScanComplete on each listener.
                try {
                    scanner.stopScan(scanCallback)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    isScanning = false
                    bluetoothListeners.forEach {
                        it.onScanComplete()
                    }
                }
            }, timeout.toLong())
        }

        // connect to GATT devices that are already connected to the system but not tracked here
        val devices: MutableList<BluetoothDevice>  = bluetoothManager.getConnectedDevices(
            BluetoothProfile.GATT
        )

        // Devices the system already holds a GATT link to get an internal connectGatt, one per
        // untracked device. Once connected, gattCallback discovers their services, and
        // notifyListenersOnNewDeviceWithFilters reports them with rssi -1 if they pass the
        // filters. This runs on every scan call, whatever the timeout.
        devices.forEach { device ->
            if (!connections.containsKey(device.address)) {
                Logger.info(LOG_TAG, "Already connected device: ${device.address} ${device.name}")
                device.connectGatt(applicationContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            }
        }
    }

    /**
     * Every call uses the same component, action and request code, so the platform treats each
     * PendingIntent as the same one, and stopBackgroundScan can stop a scan started earlier.
     * FLAG_MUTABLE lets the system add scan results as extras. FLAG_UPDATE_CURRENT keeps the
     * existing PendingIntent and replaces its extras with those of this intent.
     */
    private fun createBackgroundScanningPendingIntent() : PendingIntent {
        val intent = Intent(applicationContext, BackgroundScanBroadcastReceiver::class.java).apply {
            action = ACTION_FOUND
        }
        return PendingIntent.getBroadcast(applicationContext, PENDING_INTENT_ID, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Results go to BackgroundScanBroadcastReceiver through the PendingIntent instead of
     * scanCallback. Unlike scan, it applies the given scan mode, builds no service-data filter and
     * has no timeout.
     */
    override fun scanInBackground(scanMode: Int) {
        checkThread()
        Logger.debug(LOG_TAG, "scanInBackground")

        val settingsBuilder = ScanSettings.Builder()
        settingsBuilder.setScanMode(scanMode)
        settingsBuilder.setLegacy(false) 

        val filters = scanFilters
        // This local hides the field of the same name; the field's value was copied into filters
        // just above.
        val scanFilters = ArrayList<android.bluetooth.le.ScanFilter>()

        if (filters?.isNotEmpty() == true) {
            filters.forEach {
                val filterBuilder = android.bluetooth.le.ScanFilter.Builder()
                if (it.name != null) {
                    filterBuilder.setDeviceName(it.name)
                }
                if (it.macAddress != null) {
                    filterBuilder.setDeviceAddress(it.macAddress)
                }
                if (it.serviceUUID != null) {
                    filterBuilder.setServiceUuid(ParcelUuid(UUID.fromString(it.serviceUUID)))
                }
                
                scanFilters.add(filterBuilder.build())
                
            }
        }

        // START SCAN IN BACKGROUND
        bluetoothAdapter.bluetoothLeScanner.startScan(
            scanFilters,
            settingsBuilder.build(),
            createBackgroundScanningPendingIntent()
        )
    }

    /**
     * Targets a single address and uses the same PendingIntent as scanInBackground, so
     * stopBackgroundScan ends this scan as well.
     */
    fun scanInBackgroundForDevice(macAddress: String, scanMode: Int) {
        Logger.debug(LOG_TAG, "scanInBackgroundForDevice")

        val settingsBuilder = ScanSettings.Builder()
        settingsBuilder.setScanMode(scanMode)
        settingsBuilder.setLegacy(false) 

        val filters = ArrayList<android.bluetooth.le.ScanFilter>()
        val filter = android.bluetooth.le.ScanFilter.Builder().setDeviceAddress(macAddress).build()
        filters.add(filter)

        // START SCAN IN BACKGROUND
        bluetoothAdapter.bluetoothLeScanner.startScan(
            filters,
            settingsBuilder.build(),
            createBackgroundScanningPendingIntent()
        )
    }

    /**
     * This works because createBackgroundScanningPendingIntent yields an equivalent PendingIntent
     * on every call.
     */
    override fun stopBackgroundScan() {
        Logger.debug(LOG_TAG, "stopBackgroundScan")
        bluetoothAdapter.bluetoothLeScanner.stopScan(createBackgroundScanningPendingIntent())
    }

    /**
     * True from the moment connect stores the GATT, so also while the link is still being set up.
     * False once disconnect or a disconnected callback removes the entry.
     */
    fun isDeviceConnected(macAddress: String): Boolean {
        return connections[macAddress] != null
    }

    /**
     * Does nothing when the address is already tracked. Otherwise it runs a brief classic
     * discovery, opens the GATT and reports CONNECTING; CONNECTED or a failure arrives later
     * through gattCallback. withTimeout true passes autoConnect false, a direct attempt that the
     * stack ends on timeout; false lets the stack connect whenever the device becomes available.
     */
    @SuppressLint("MissingPermission")
    override fun connect(
        macAddress: String, 
        service: BluetoothService?, 
        withTimeout: Boolean
    ) {
        checkThread()
        // macAddress must be a valid Bluetooth address; otherwise getRemoteDevice throws
        // IllegalArgumentException.
        val device: BluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress)

        if (connections[macAddress] == null) {
            var discovering = bluetoothAdapter.isDiscovering

            if (!discovering) {
                // On success the handler thread cancels discovery 30 ms later. Discovery that is
                // already running is left alone.
                if(bluetoothAdapter.startDiscovery()) {
                    Logger.debug(LOG_TAG, "successfull started device discovery before connect")
                    bluetoothCommandHandler.postDelayed({
                        bluetoothAdapter.cancelDiscovery()
                    }, BLE_STOP_DISCOVERY_DELAY) 
                } else {
                    Logger.debug(LOG_TAG, "failed to start device discovery before connect")
                }
                
            } else {
                Logger.debug(LOG_TAG, "device discovery already running")
            }

            device.connectGatt(
                applicationContext,
                !withTimeout,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE
            ).let {
                bluetoothListeners.forEach { listener ->
                    listener.onConnectionStateChange(it.device, ConnectionState.CONNECTING)
                }

                // The entry is stored after listeners hear CONNECTING. From here on, gattCallback
                // treats this link as caller-requested.
                connections[macAddress] = it
            }
        }
    }

    /**
     * An untracked address returns without any event. For a tracked one it reports DISCONNECTING,
     * drops the queued writes of every device, releases the write lock, asks the stack to
     * disconnect and forgets the GATT. close and the final state come later in
     * onConnectionStateChange, which then sees the link as untracked.
     */
    override fun disconnect(macAddress: String) {
        Logger.info(LOG_TAG,"disconnect")
        val bluetoothGatt: BluetoothGatt = connections[macAddress] ?: return

        bluetoothListeners.forEach {
            it.onConnectionStateChange(bluetoothGatt.device, ConnectionState.DISCONNECTING)
        }
        messageBuffer.clear()
        messageBufferLock = false
        bluetoothGatt.disconnect()
        connections.remove(macAddress)
    }

    // internal use
    private fun disconnect(macAddress: String, reason: ConnectionState) {
        Logger.info(LOG_TAG, "Disconnecting with ${reason.name}")
        disconnect(macAddress)
    }

    /**
     * Returns the GATT's device for a tracked address, and otherwise asks the adapter. A malformed
     * address makes getRemoteDevice throw IllegalArgumentException.
     */
    override fun getDeviceForAddress(macAddress: String): BluetoothDevice? {
        Logger.info(LOG_TAG, "getDeviceForAddress: $macAddress")

        val connectedGatt: BluetoothGatt? = connections[macAddress]
        if (connectedGatt != null) {
            Logger.info(
                LOG_TAG,
                "getDeviceForAddress: found already connected device and returning it"
            )
            return connectedGatt.device
        }

        val device: BluetoothDevice? = bluetoothAdapter.getRemoteDevice(macAddress)

        if (device != null) {
            Logger.info(LOG_TAG, "getDeviceForAddress: got device from adapter.")
            return device
        } else {
            Logger.info(LOG_TAG, "getDeviceForAddress: no device found, return null")
            return null
        }
    }

    /**
     * Only tracked links are handled; untracked addresses are ignored. Results arrive through
     * onServicesDiscovered and handleServiceDiscovery as BluetoothService wrappers.
     */
    override fun getServicesFromDevice(device: BluetoothDevice) {
        checkThread()
        
        connections[device.address]?.discoverServices()
    }

    @Suppress("MemberVisibilityCanBePrivate", "SameParameterValue")
    override fun changeMTU(macAddress: String, mtu: Int): Boolean {
        checkThread()

        Logger.info(LOG_TAG, "Attempting to change MTU to $mtu...")
        var success = false
        connections[macAddress]?.apply {
            success = requestMtu(mtu)
        }
        return success
    }

    /**
     * Returns without notice at the first missing piece: link, service or characteristic. When
     * instanceId is given, the characteristic UUID argument is not used, which picks one of
     * several characteristics that share a UUID. The descriptor write goes straight to the GATT
     * rather than through messageBuffer, and its outcome is only logged in onDescriptorWrite.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    override fun enableNotification(macAddress: String, service: String, characteristic: String, instanceId: Int?) {
        checkThread()
        Logger.info(
            LOG_TAG, 
            "enableNotification: macAdress = $macAddress service = $service, characteristic = $characteristic"
        )

        val bluetoothGatt: BluetoothGatt = connections[macAddress] ?: return

        val bluetoothGattService: BluetoothGattService =
            bluetoothGatt.getService(UUID.fromString(service)) ?: return

        val bluetoothGattCharacteristic: BluetoothGattCharacteristic? = if (instanceId != null)
            // Use instanceId (more specific)
            bluetoothGattService.characteristics.firstOrNull { it.instanceId == instanceId }
        else
            // Use characteristic UUID
            bluetoothGattService.getCharacteristic(UUID.fromString(characteristic) )

        if (bluetoothGattCharacteristic == null){
            return
        }

        val descriptor = bluetoothGattCharacteristic.getDescriptor(
            CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID
        )

        Logger.debug(LOG_TAG, "gatt.setCharacteristicNotification(${bluetoothGattCharacteristic.uuid} instanceId: ${bluetoothGattCharacteristic.instanceId}, true)")

        // Enable notification for the local Android device
        bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true)

        if (descriptor != null) {
            // Enable notifications for the remote device so that it can send updates
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            Logger.debug(LOG_TAG, "Enabling notifications for ${bluetoothGattCharacteristic.uuid} instanceId: ${bluetoothGattCharacteristic.instanceId}")
            Logger.debug(LOG_TAG, "gatt.writeDescriptor($CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID, value=0x01-00)")
            // writeType is set to WRITE_TYPE_DEFAULT for the descriptor write and restored right
            // after, so later characteristic writes keep their previous type.
            val oldWriteType = bluetoothGattCharacteristic.writeType
            bluetoothGattCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            bluetoothGatt.writeDescriptor(descriptor)
            bluetoothGattCharacteristic.writeType = oldWriteType
        }
    }

    /**
     * Clear the GATT cache by invoking the hidden BluetoothGatt.refresh() via reflection.
     *
     * @param gatt the gatt
     * @return true if the cache was cleared, false if unable to clear it.
     */
    private fun clearGattCache(gatt: BluetoothGatt): Boolean {
        Logger.info(LOG_TAG, "Refreshing GATT cache...")

        try {
            val gattRefresh =
                gatt.javaClass.getMethod(
                    "refresh"
                )
            // invoke returns a boxed result. A missing method, an access failure or a result that
            // is not a Boolean all land in the catch and yield false.
            return gattRefresh.invoke(gatt) as Boolean
        } catch (e: Exception) {
            Logger.warn(LOG_TAG, "Error invoking BluetoothGatt.refresh()", e)
        }

        return false
    }

    @Suppress("unused")
    override fun clearGattCache(macAddress: String) {
        checkThread()

        try {
            Logger.debug(LOG_TAG, "clearGattCache")

            // Without a tracked connection, a temporary GATT with an empty callback is opened just
            // to call refresh, then disconnected and closed. refresh runs immediately, before that
            // connection completes.
            var gatt = connections[macAddress]
            // Marks the GATT as created here, so only that one is disconnected and closed
            // afterwards; a tracked link is refreshed and left open.
            var tempGatt = false
            if (gatt == null) {
                Logger.debug(LOG_TAG, "Creating temporary GATT device")

                // Create a temporary GATT object
                val device = bluetoothAdapter.getRemoteDevice(macAddress)
                gatt = device.connectGatt(applicationContext, false, object : BluetoothGattCallback() {}, BluetoothDevice.TRANSPORT_LE)
                tempGatt = true
            }

            clearGattCache(gatt)

            if (tempGatt) {
                gatt.disconnect()
                gatt.close()
            }
        } catch (e: Exception) {
            Logger.error(LOG_TAG, "clearGattCache error", e)
        }
    }

    /**
     * Needs a tracked link, a service whose activeCharacteristics are set, and well-formed UUID
     * strings. Each active characteristic is found by instanceId when it has one, otherwise by
     * UUID. The reads start back to back without waiting for onCharacteristicRead, and a refused
     * start is only logged, not retried. Values arrive through onDataReceived.
     */
    override fun read(macAddress: String, service: BluetoothService) {

        val bluetoothGatt: BluetoothGatt = connections[macAddress] ?: run {
            Logger.warn(LOG_TAG, "Cannot read: BluetoothGatt is null")
            return
        }

        val bluetoothGattService: BluetoothGattService =
            bluetoothGatt.getService(UUID.fromString(service.serviceUUID)) ?: run {
                Logger.warn(LOG_TAG, "Cannot read: BluetoothGattService is null")
                return
            }

        val activeCharacteristics = service.activeCharacteristics.map {
            BleCharacteristic.fromJson(it)
        }

        if (activeCharacteristics.isEmpty()) {
             Logger.warn(LOG_TAG, "Cannot read: please specify activeCharacteristics")
             return
        }
                
        activeCharacteristics.forEach {
            if (it != null) {
                Logger.info(LOG_TAG, "Will read characteristic: ${it.uuid} ${it.instanceId}")
                val characteristic: BluetoothGattCharacteristic? = if (it.instanceId != null) {
                    bluetoothGattService.characteristics.firstOrNull { char -> char.instanceId == it.instanceId }
                } else {
                    bluetoothGattService.getCharacteristic(UUID.fromString(it.uuid))
                }

                if (characteristic != null) {
                    val successful = bluetoothGatt.readCharacteristic(characteristic)
                    if (successful) {
                        Logger.info(LOG_TAG, "read characteristic: $it successful initiated")
                    } else {
                        Logger.warn(
                            LOG_TAG,
                            "Cannot init read from characteristic: " + "$it but stack may ne busy, try again later!"
                        )
                    }
                } else {
                    Logger.warn(LOG_TAG, "Cannot read: characteristic not found: $it")
                }
            } else {
                Logger.warn(LOG_TAG, "Cannot read: characteristic not found: $it")
            }
        }
    }

    /**
     * Queues one Message per active characteristic, all with the same data, and calls
     * writeNextMessage after each. With two active characteristics, the first write starts at once
     * and the second waits in messageBuffer until the first one's onCharacteristicWrite. Only the
     * UUID is kept, not the instanceId. No link check happens here; a message for an untracked
     * address is dropped when its turn comes.
     */
    override fun write(macAddress: String, service: BluetoothService, data: ByteArray) {
        
        val activeCharacteristics = service.activeCharacteristics.map {
            BleCharacteristic.fromJson(it)
        }

        if (activeCharacteristics.isEmpty()) {
            Logger.warn(LOG_TAG, "Cannot write: please specify activeCharacteristics")
            return
        }
        
        activeCharacteristics.forEach {
            Logger.debug(LOG_TAG, "activeChar = : ${it}")
            messageBuffer.add(Message(data, it.uuid, service.serviceUUID, macAddress))
            writeNextMessage()
        }
    }

    /**
     * Lets other code in the module pass a device to listeners, with null service data, sid and
     * advertisement data.
     */
    internal fun fireOnDeviceFound(
        device: BluetoothDevice,
        rssi: Int,
        serviceUuidList: ArrayList<String>,
        manufacturerSpecificData: SparseArray<ByteArray>?
    ) {
        checkThread()
        bluetoothListeners.forEach {
            it.onDeviceFound(device, rssi, serviceUuidList, manufacturerSpecificData, null, null, null)
        }
    }
    

    /**
     * Adds without a duplicate check; unregister removes one occurrence.
     */
    override fun registerBluetoothListener(bluetoothListener: BluetoothListener) {
        checkThread()
        bluetoothListeners.add(bluetoothListener)
    }

    override fun unregisterBluetoothListener(bluetoothListener: BluetoothListener) {
        checkThread()
        bluetoothListeners.remove(bluetoothListener)
    }

    /**
     * Always returns an empty array; the adapter's bonded devices are not read here.
     */
    override fun getPairedDevices(): Array<BluetoothDevice> {
        return arrayOf()
    }
}
