/*
 * Gives Android Bluetooth Classic serial-port (RFCOMM) access behind BluetoothInterface through
 * one shared instance, turning system bond, discovery, found-device, UUID and ACL-disconnect
 * broadcasts into BluetoothListener callbacks. During discovery, headsets and headphones found
 * without service UUIDs are collected by ServiceDiscoveryListenerOnScan. When discovery finishes,
 * they are queued in devicesWithoutUuids and fetched one at a time over SDP. Each ACTION_UUID
 * result passes through handleDiscoverServiceResult before the scan is reported complete. connect
 * opens an RFCOMM socket on a background thread and stores it per MAC address as an SppConnection,
 * whose read thread forwards incoming bytes and whose write thread drains a queue filled by write.
 * A socket error on either thread calls disconnect, which closes every connection for that address
 * and reports DISCONNECTING, then DISCONNECTED.
 */
package com.lordetro.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.ParcelUuid
import android.os.Parcelable
import android.util.SparseArray
import androidx.collection.CircularArray
import com.lordetro.util.Logger
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor is private, so instances come only from getInstance; the receiver registration
 * and A2DP proxy request in init therefore happen once per created instance.
 */
class BluetoothSPP private constructor(private val applicationContext: Context) : BluetoothInterface {
    companion object {
        const val TAG = "SPP_ANDROID"
        /**
         * The number of socket connect() calls connect makes before giving up; with 1, a single
         * failed attempt ends the retry loop.
         */
        const val SPP_MAX_CONNECTION_ATTPEMTS = 1

        private var instance: BluetoothSPP? = null
        @JvmStatic
        fun getInstance(applicationContext: Context? = null): BluetoothSPP? {
            // A null context returns whatever instance exists, which is null until some call has
            // passed a context; the first non-null context creates the instance and later contexts
            // are ignored.
            if (applicationContext == null) return instance
            if (instance == null) {
                instance = BluetoothSPP(applicationContext)
            }
            return instance
        }
    }

    /**
     * Taken from the BluetoothManager system service in init; every adapter call in the class goes
     * through it.
     */
    private val mBluetoothAdapter: BluetoothAdapter
    /**
     * Cleared whenever the scan is reported complete, either directly on ACTION_DISCOVERY_FINISHED
     * or after post-scan service discovery ends.
     */
    private var isScanning = false

    /**
     * The single main listener; registerBluetoothListener replaces it and
     * unregisterBluetoothListener clears it, so only one receives callbacks at a time.
     */
    var listener: BluetoothListener? = null

    /**
     * Name filters read by notifyListenersOnNewDeviceWithFilters; null or empty lets every device
     * through.
     */
    private var scanFilters: Array<ScanFilter>? = null
    /**
     * Secondary listener, set to the ServiceDiscoveryListenerOnScan while post-scan service
     * discovery runs, so SDP results reach it as well as the main listener.
     */
    private var scanListener: BluetoothListener? = null

    /**
     * Registered in init without a handler, so onReceive runs on the main thread; it handles each
     * action from the filter built there and changes no state for any other action.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Logger.info(TAG, "receiver called with: $action")
            when (action) {
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // If reading the extra throws, bondState stays 0; a missing extra yields -1;
                    // neither equals a BOND_* constant, so both land in the unknown branch and no
                    // callback fires.
                    var bondState = 0
                    try {
                        bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                    } catch (e: Exception) {
                        Logger.info(TAG, "failed to get getIntExtra: $e")
                    }
                    when (bondState) {
                        BluetoothDevice.BOND_BONDING -> {
                            Logger.info(TAG, "bonding state: BOND_BONDING")
                            listener?.onBluetoothBondChanged(device!!, BluetoothBonding.BONDING)
                        }
                        BluetoothDevice.BOND_BONDED -> {
                            Logger.info(TAG, "bonding state: BOND_BONDED")
                            listener?.onBluetoothBondChanged(device!!, BluetoothBonding.BONDED)
                        }
                        BluetoothDevice.BOND_NONE -> {
                            Logger.info(TAG, "bonding state: BOND_NONE")
                            listener?.onBluetoothBondChanged(device!!, BluetoothBonding.NOT_BONDED)
                        }
                        else -> {
                            Logger.info(TAG, "bonding state: unknown")
                        }
                    }
                }
                // Each discovery start replaces the collector with a fresh one, so devices queued
                // during an earlier scan are dropped.
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    discoveryListener = ServiceDiscoveryListenerOnScan()
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // do we have devices without services found during scan?
                    if (discoveryListener != null && discoveryListener!!.deviceCount > 0) {
                        Logger.info(TAG, "onReceive: start service discovery for ${discoveryListener!!.deviceCount} devices with no services")
                        // onScanComplete is postponed here; the collector reports it once every
                        // queued device has had its services fetched, or at once if no fetch could
                        // be started.
                        discoveryListener!!.startServiceDisovery()
                    } else {
                        isScanning = false
                        Logger.info(TAG, "onReceive: scan complete (and no devices without services)")
                        listener?.onScanComplete()
                        scanListener?.onScanComplete()
                    }
                }
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)!!
                    // Falls back to 0 when the device reports no class; 0 matches neither headset
                    // constant, so such a device is not queued below.
                    val deviceclass = device.bluetoothClass?.deviceClass ?: 0
                    Logger.info(TAG, "device found: ${device.address}, name: ${device.name}, class: $deviceclass")

                    // do we have uuids without service discovery?
                    if (device.uuids == null) {
                        // headsets and headphones without uuids are queued for a later service discovery
                        // TODO: also accept uncategorized devices with all services empty (unknown)
                        if (deviceclass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
                            deviceclass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) {
                            // Nothing is queued when no ACTION_DISCOVERY_STARTED has created a
                            // collector; addDevice also ignores an address it already holds.
                            discoveryListener?.addDevice(device)
                        }
                    } else {
                        // Devices that already carry cached UUIDs are reported at once and need no
                        // SDP fetch.
                        notifyListenersOnNewDeviceWithFilters(device)
                    }
                }
                BluetoothDevice.ACTION_UUID -> {
                    val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)!!
                    // May be null, for example when the SDP fetch returned nothing;
                    // handleDiscoverServiceResult then reports an empty service list.
                    val uuid = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID)
                    Logger.debug(TAG, "handle uuid action for device: ${device.address}")
                    if (uuid != null) {
                        for (puuid in uuid) {
                            puuid as ParcelUuid
                            val idReceived = puuid.uuid
                            Logger.debug(TAG, "got uuid: $idReceived")
                        }
                    } else {
                        Logger.debug(TAG, "no uuid received")
                    }
                    // we use action_uuid also when we do NOT ask for uuids - only handle if we do
                    // and must do service discovery
                    handleDiscoverServiceResult(device, uuid)
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // TODO: check permission granted
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            listener?.onConnectionStateChange(device!!, ConnectionState.CHECK_CONNECTION)
                        }
                    }, 1000)
                }
            }
        }
    }

    /**
     * Only logs a warning when called off the main thread; execution continues either way.
     */
    private fun checkThread() {
        if (!Looper.getMainLooper().isCurrentThread) {
            Logger.warn(TAG, "The current thread is ${Thread.currentThread().name}")
        }
    }

    /**
     * Wraps the single device in a one-element array for the same callback the A2DP proxy uses.
     */
    internal fun fireOnClassicDeviceConnected(device: BluetoothDevice) {
        checkThread()
        listener?.onClassicDevicesConnected(arrayOf(device))
    }

    /**
     * Assigned only when the A2DP proxy connects; nothing in this class refreshes it afterwards.
     */
    private var mConnectedDevices: List<BluetoothDevice> = emptyList()

    // Get the A2DP profile proxy
    private val serviceListener: BluetoothProfile.ServiceListener = object : BluetoothProfile.ServiceListener {

        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
            // The proxy arrives asynchronously after getProfileProxy in init; if no listener is
            // registered by then, the list is stored but not reported.
            mConnectedDevices = proxy.connectedDevices
            listener?.onClassicDevicesConnected(mConnectedDevices.toTypedArray())
        }

        override fun onServiceDisconnected(profile: Int) {
        }
    }

    init {
        // getSystemService is cast directly to BluetoothManager, so the adapter is read from it
        // without a null check.
        mBluetoothAdapter = (applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_UUID)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
        }
        // Registration happens once per instance, using the context passed to getInstance.
        applicationContext.registerReceiver(receiver, filter)

        // try to get list of devices currently connected to us
        mBluetoothAdapter.getProfileProxy(applicationContext, serviceListener, BluetoothProfile.A2DP)
    }

    /**
     * Holds the device whose SDP fetch is running plus those waiting behind it, keyed by address;
     * discoverServices starts a fetch only when the map is empty, so at most one is started at a
     * time.
     */
    private val devicesWithoutUuids = mutableMapOf<String, BluetoothDevice>()

    /**
     * Handles one ACTION_UUID result: an empty map means the fetch was not ours; an unknown
     * address returns without touching the queue; otherwise the device is removed and reported to
     * both listeners. It then starts the next fetch in insertion order, returning to wait for its
     * broadcast. Example: with {A, B, C}, a result for A reports A and starts B; if B cannot
     * start, B is reported with its cached or empty services and C is tried.
     */
    private fun handleDiscoverServiceResult(device: BluetoothDevice, uuids: Array<Parcelable>?) {
        if (devicesWithoutUuids.size > 0) {
            if (devicesWithoutUuids.containsKey(device.address)) {
                var services = listOf<BluetoothService>()
                if (uuids != null) {
                    services = createServicesFromUuids(uuids)
                }
                devicesWithoutUuids.remove(device.address)
                listener?.onServicesDiscovered(device, services.toTypedArray())
                scanListener?.onServicesDiscovered(device, services.toTypedArray())
                Logger.info(TAG, "successfully got service uuids for device: ${device.address}")
            } else {
                // Returning here leaves the queue as it is, so the device whose fetch is running
                // still gets its own result.
                Logger.info(TAG, "got unknown device during scanning process")
                return
            }
            // handling of further devices in list
            while (devicesWithoutUuids.size > 0) {
                // mutableMapOf keeps insertion order, so the device queued earliest is tried
                // first.
                val nextDevice = devicesWithoutUuids.values.toTypedArray()[0]
                val serviceDiscoveryStarted = nextDevice.fetchUuidsWithSdp()
                if (serviceDiscoveryStarted) {
                    Logger.info(TAG, "next service discovery started for: ${nextDevice.address}")
                    return
                } else {
                    Logger.info(TAG, "failed to start uuid fetch for: ${nextDevice.address}")
                    // TODO: should anyone be informed?
                    devicesWithoutUuids.remove(nextDevice.address)
                    // A fetch that cannot start still produces a result: any UUIDs the device
                    // already caches, otherwise an empty service list, so waiting listeners are
                    // not left hanging.
                    if (nextDevice.uuids != null) {
                        listener?.onServicesDiscovered(nextDevice, createServicesFromUuids(nextDevice.uuids).toTypedArray())
                        scanListener?.onServicesDiscovered(nextDevice, createServicesFromUuids(nextDevice.uuids).toTypedArray())
                    } else {
                        listener?.onServicesDiscovered(nextDevice, arrayListOf<BluetoothService>().toTypedArray())
                        scanListener?.onServicesDiscovered(nextDevice, arrayListOf<BluetoothService>().toTypedArray())
                    }
                }
            }
            Logger.info(TAG, "no further service discovery necessary...done")
        } else {
            Logger.info(TAG, "got scan service result witch was not triggered by us")
        }
    }

    override fun isBluetoothAvailable(): Boolean {
        // Reports whether the adapter is switched on, not whether any device is connected.
        return mBluetoothAdapter.isEnabled
    }

    override fun getPairedDevices(): Array<out BluetoothDevice>? {
        // A snapshot copy of the adapter's bonded set at the time of the call.
        return mBluetoothAdapter.bondedDevices.toTypedArray()
    }

    override fun setScanFilters(scanFilters: Array<ScanFilter>) {
        // Replaces any earlier filters; they apply only to devices notified after this call.
        this.scanFilters = scanFilters
    }

    //-----------------------------------------
    //region SCAN
    override fun scan(timeout: Int) {
        // Only logs; nothing in this class starts discovery, so found devices arrive only through
        // the receiver's broadcasts.
        Logger.debug(TAG, "scan not implemented for SPP")
    }

    override fun scanInBackground(scanMode: Int) {
        // Always throws for this transport.
        throw UnsupportedOperationException("Scanning in background is not supported for Bluetooth Classic")
    }

    override fun stopBackgroundScan() {}
    //endregion

    //-----------------------------------------
    //region CONNECTION
    interface DataReceived {
        /**
         * Called on the read thread with a fresh array holding exactly the bytes of one read;
         * onSocketError is called once when that thread ends on an exception.
         */
        fun onDataReceived(uuid: String, data: ByteArray)
        fun onSocketError(e: Exception)
    }

    interface DataWritten {
        fun onDataWritten(uuid: String, data: ByteArray)
        fun onSocketError(e: Exception)
    }

    /**
     * Reads up to 1024 bytes at a time until interrupted, the socket or adapter goes down, or the
     * stream ends. Interrupting does not wake a blocked read; SppConnection.close also closes the
     * socket, and that makes the pending read throw.
     */
    private class SocketReadThread(val socket: BluetoothSocket, val uuid: String, val dataReceived: DataReceived, val adapter: BluetoothAdapter) : Thread() {
        override fun run() {
            var iStream: InputStream? = null

            try {
                iStream = socket.inputStream
                while (!isInterrupted) {
                    // Checked before every read, so switching the adapter off also ends the thread
                    // through the catch block.
                    if(!socket.isConnected || !adapter.isEnabled){
                        Logger.error(TAG, "run: lost connection to device")
                        throw RuntimeException("lost connection to device")
                    }
                    val buffer = ByteArray(1024)
                    val maxByteSize = buffer.size
                    val readByteSize = iStream.read(buffer, 0, maxByteSize)
                    // End of stream means the device closed its end; the catch block reports it.
                    if (readByteSize == -1) {
                        Logger.debug(TAG, "exit")
                        throw IOException("end of stream")
                    }
                    // Hands over only the bytes actually read: a 37-byte read yields a 37-byte
                    // array, not the 1024-byte buffer.
                    dataReceived.onDataReceived(uuid, buffer.copyOfRange(0, readByteSize))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    // The stream may be closed twice, here and in finally; both closes swallow
                    // their exceptions.
                    iStream!!.close()
                } catch (e: Exception) {
                }

                dataReceived.onSocketError(e)
                this.interrupt()
            } finally {
                if (iStream != null) {
                    Logger.debug(TAG, "closing input stream")
                    try {
                        iStream.close()
                    } catch (e: IOException) {
                    }
                }
            }
        }
    }

    /**
     * Queues writes and sends them from its own thread in the order they were queued. The thread
     * is started lazily by the first write, not when it is created. CircularArray grows when full,
     * so 2048 and 20 are starting capacities rather than limits.
     */
    private class SocketWriteThread(val socket: BluetoothSocket, val dataWritten: DataWritten) : Thread() {
        private val ringBuffer = CircularArray<Byte>(2048)
        /**
         * One entry per write call giving its byte count, so run can cut the shared byte queue
         * back into the original chunks.
         */
        private val lengthBuffer = CircularArray<Int>(20)

        fun write(data: ByteArray) {
            // Length and bytes are appended under the same lock that run holds while draining, so
            // run never sees a length without all its bytes. Example: write of 3 bytes, then 2
            // bytes gives lengths [3, 2] and 5 queued bytes, sent as a 3-byte write followed by a
            // 2-byte write.
            synchronized(ringBuffer) {
                lengthBuffer.addLast(data.size)
                for (value in data) {
                    ringBuffer.addLast(value)
                }
            }
            synchronized(this) {
                // Starts the thread on the first write; the lock on this keeps two concurrent
                // first writes from both calling start.
                if (!this.isAlive) {
                    this.start()
                }
            }
        }

        override fun run() {
            var oStream: OutputStream? = null
            try {
                oStream = socket.outputStream
                // Polls the queue on every pass without waiting; the ringBuffer lock is held
                // during oStream.write, so a caller of write blocks until that send finishes.
                while (!isInterrupted) {
                    if (!socket.isConnected) {
                        Logger.error(TAG, "run: lost connection to device")
                        throw RuntimeException("lost connection to device")
                    }
                    synchronized(ringBuffer) {
                        // A zero-length write adds only a length entry; it is consumed as an empty
                        // write the next time bytes are queued, and the real length is taken on
                        // the following pass.
                        if (!ringBuffer.isEmpty) {
                            val length = lengthBuffer.popFirst()
                            val buffer = ByteArray(length)
                            for (index in 0 until length) {
                                buffer[index] = ringBuffer.popFirst().toByte()
                            }

                            oStream.write(buffer)
                        }
                    }
                }
            } catch (e: Exception) {
                try {
                    oStream!!.close()
                } catch (e: Exception) {
                }
                // Reported once per thread ending; the connect code answers it by disconnecting
                // the whole address.
                dataWritten.onSocketError(e)
                this.interrupt()
            } finally {
                if (oStream != null) {
                    Logger.debug(TAG, "closing output stream")
                    try {
                        oStream.close()
                    } catch (e: IOException) {
                    }
                }
            }
        }
    }

    /**
     * One RFCOMM socket to one service UUID, owning the read and write threads that use it.
     */
    private class SppConnection(val socket: BluetoothSocket, val uuid: String) {
        private var readThread: SocketReadThread? = null
        private var writeThread: SocketWriteThread? = null

        fun createReadThread(dataReceived: DataReceived, adapter: BluetoothAdapter){
            // Repeated calls do nothing while a read thread exists, so each connection has at most
            // one reader.
            if (readThread == null)
            {
                readThread = SocketReadThread(socket, uuid, dataReceived, adapter)
                readThread!!.start()
            }
        }

        fun stopReadThread(){
            if (readThread != null)
            {
                // The reference is dropped at once; a read that is still blocked ends only when
                // close() closes the socket.
                readThread!!.interrupt()
                readThread = null
            }
        }

        fun createWriteThread(dataWritten: DataWritten){
            // Creates the thread but does not start it; SocketWriteThread.write starts it on first
            // use.
            if (writeThread == null)
                writeThread = SocketWriteThread(socket, dataWritten)
        }

        fun stopWriteThread(){
            if (writeThread != null)
            {
                writeThread!!.interrupt()
                writeThread = null
            }
        }

        /**
         * Has an empty body; incoming data reaches listeners only through the read thread.
         */
        fun read(){
        }

        fun write(data: ByteArray){
            // Data passed before createWriteThread, or after stopWriteThread, is dropped without
            // notice.
            if (writeThread != null)
                writeThread!!.write(data)
        }

        fun close(){
            // Both threads are stopped before the socket is closed; closing the socket is what
            // unblocks a pending read.
            try {
                stopWriteThread()
                stopReadThread()
                socket.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    // map by macAddress
    private val connections: MutableMap<String , MutableList<SppConnection>> = ConcurrentHashMap()

    /**
     * Returns at once and does the work on a new thread: reports CONNECTING, closes old
     * connections, opens and connects a socket, and then either registers an SppConnection or goes
     * through disconnect. A null service is only logged and produces no callback.
     */
    override fun connect(macAddress: String, service: BluetoothService?, withoutTimeout: Boolean) {
        if (service == null) {
            Logger.error(TAG, "service = null")
            return
        }

        Logger.info(TAG, "starting connection thread")
        object : Thread() {
            override fun run() {
                val remoteDevice = mBluetoothAdapter.getRemoteDevice(macAddress)

                // Requires a registered listener; with none, the !! throws and ends this thread
                // before any socket is opened.
                listener!!.onConnectionStateChange(remoteDevice, ConnectionState.CONNECTING)

                if (connections.get(macAddress) != null) {
                    //TODO dieses nicht einfach killen... (connection getting existing is already connected to service uuid)
                    Logger.debug(TAG, "old connection does still exist - cleanup before reconnect")
                    // Closes every connection to this address, including those to other service
                    // UUIDs, so only the new one remains afterwards.
                    for (conn in connections[macAddress]!!) {
                        conn.close()
                    }
                    connections.remove(macAddress)
                }

                var bluetoothSocket: BluetoothSocket? = null
                try {
                    bluetoothSocket = remoteDevice.createRfcommSocketToServiceRecord(UUID.fromString(service.serviceUUID))
                    // Discovery is cancelled before connecting because an ongoing inquiry slows
                    // RFCOMM connection setup.
                    mBluetoothAdapter.cancelDiscovery()

                    var attemptCount = 0

                    // With SPP_MAX_CONNECTION_ATTPEMTS at 1, one failed connect leaves
                    // attemptCount at 1, the next pass sees 1 < 1 is false, and the loop breaks
                    // with the socket unconnected.
                    while (!bluetoothSocket.isConnected) {
                        if (attemptCount < SPP_MAX_CONNECTION_ATTPEMTS) {
                            try {
                                attemptCount++
                                bluetoothSocket.connect()
                            } catch (e: IOException) {
                                Logger.error(TAG, "Exception opening connection: ")
                                e.printStackTrace()
                            }
                        } else {
                            break
                        }
                    }
                } catch (e: IOException) {
                    // An IOException from creating the socket leaves bluetoothSocket null, which
                    // is the only case that reaches the listening branch below.
                    e.printStackTrace()
                }

                // Listening is used only when socket creation itself threw. accept() then blocks
                // this thread until a peer connects to the same service UUID; the server socket is
                // closed after it.
                if (bluetoothSocket == null) {
                    try {
                        bluetoothSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("BluetoothSPPSecure", UUID.fromString(service.serviceUUID)).use { it.accept() }
                    } catch (e: Exception) {
                        Logger.error(TAG, "Exception listening to connection: ")
                        e.printStackTrace()
                    }
                }

                // A socket counts as usable only if it exists and reports itself connected; any
                // other outcome goes to the failure branch.
                var socketIsAlive = false
                if (bluetoothSocket != null) {
                    if (bluetoothSocket.isConnected) {
                        socketIsAlive = true
                    }
                }

                if (socketIsAlive) {
                    Logger.info(TAG, "connect: established")
                    // reuse existing list or create a new one
                    var connectionList = connections.get(macAddress)
                    if (connectionList == null) {
                        connectionList = mutableListOf()
                        connections.put(macAddress, connectionList)
                    }
                    // create a new connection
                    val conn = SppConnection(bluetoothSocket!!, service.serviceUUID)
                    connectionList!!.add(conn)

                    // The read thread starts now; the write thread is created below but starts
                    // only on the first write.
                    conn.createReadThread(object : DataReceived {
                        override fun onDataReceived(uuid: String, data: ByteArray) {
                            try {
                                // Exceptions from the listener are caught here, so a throwing
                                // callback does not end the read loop.
                                listener!!.onDataReceived(remoteDevice, uuid, null, null, data)
                            }
                            catch (e: Exception){
                                e.printStackTrace()
                            }
                        }

                        override fun onSocketError(e: Exception) {
                            e.printStackTrace()
                            Logger.debug(TAG, "onSocketError")
                            // Tears down every connection for this address, not just the one whose
                            // socket failed.
                            disconnect(macAddress)
                        }
                    }, mBluetoothAdapter)

                    conn.createWriteThread(object : DataWritten {
                        override fun onDataWritten(uuid: String, data: ByteArray) {

                        }
                        override fun onSocketError(e: Exception) {
                            e.printStackTrace()
                            disconnect(macAddress)
                        }
                    })

                    // CONNECTED is reported only after both threads are set up, so a write issued
                    // from this callback is queued.
                    listener!!.onConnectionStateChange(remoteDevice, ConnectionState.CONNECTED)

                } else {
                    // Failure is reported through the normal disconnect path, so listeners see
                    // DISCONNECTING and DISCONNECTED after CONNECTING. The unconnected socket is
                    // closed first.
                    try { bluetoothSocket?.close() } catch (e: IOException) { e.printStackTrace() }
                    disconnect(macAddress)
                }
            }
        }.start()
    }

    /**
     * Runs on the caller's thread and always reports DISCONNECTING and then DISCONNECTED, even
     * when no connection exists for the address.
     */
    override fun disconnect(macAddress: String) {
        val device = mBluetoothAdapter.getRemoteDevice(macAddress)
        listener?.onConnectionStateChange(device, ConnectionState.DISCONNECTING)

        val connectionList = connections.get(macAddress)
        if (connectionList != null) {
            for (connection in connectionList) {
                connection.close()
            }
            connections.remove(macAddress)
        }

        listener?.onConnectionStateChange(device, ConnectionState.DISCONNECTED)
    }

    /**
     * Follows the same teardown as the public disconnect and differs only in the final state
     * reported, which is the given reason instead of DISCONNECTED.
     */
    private fun disconnect(macAddress: String, reason: ConnectionState) {
        val device = mBluetoothAdapter.getRemoteDevice(macAddress)
        listener?.onConnectionStateChange(device, ConnectionState.DISCONNECTING)

        val connectionList = connections.get(macAddress)
        if (connectionList != null) {
            for (connection in connectionList) {
                connection.close()
            }
            connections.remove(macAddress)
        }

        listener?.onConnectionStateChange(device, reason)
    }

    private fun createServiceFromUuid(puuid: ParcelUuid): BluetoothService {
        return createServiceFromUuid(puuid.uuid)
    }

    /**
     * Builds a service whose UUID is the string form of uuid and that has no characteristics;
     * setting active characteristics has no effect.
     */
    private fun createServiceFromUuid(uuid: UUID): BluetoothService {
        return object : BluetoothService {
            override fun getServiceUUID(): String = uuid.toString()

            override fun getCharacteristics(): Array<String> {
                val temp = arrayListOf<String>()
                return temp.toTypedArray()
            }

            override fun setActiveCharacteristics(activeCharacteristics: Array<String>) {}

            override fun getActiveCharacteristics(): Array<String> {
                val temp = arrayListOf<String>()
                return temp.toTypedArray()
            }
        }
    }

    private fun createServicesFromUuids(uuids: Array<ParcelUuid>): List<BluetoothService> {
        val returnList = mutableListOf<BluetoothService>()
        // map is used only for its side effect; the result keeps the input order.
        uuids.map {
            returnList.add(createServiceFromUuid(it))
        }
        return returnList
    }

    private fun createServicesFromUuids(uuids: Array<Parcelable>): List<BluetoothService> {
        val returnList = mutableListOf<BluetoothService>()
        uuids.map {
            // An element that is not a ParcelUuid makes the cast throw ClassCastException.
            returnList.add(createServiceFromUuid(it as ParcelUuid))
        }
        return returnList
    }

    /**
     * Looks the address up among bonded devices only, ignoring case. A bonded device without a
     * name gives null. Otherwise the device is returned, and when it has cached UUIDs its services
     * are delivered 50 ms later on a Timer thread.
     */
    override fun getDeviceForAddress(macAddress: String) : BluetoothDevice? {
        val bondedDevices = mBluetoothAdapter.bondedDevices
        Logger.debug(TAG, "bonded devices: ${bondedDevices.size}")

        var dev : BluetoothDevice? = null

        for(d in bondedDevices) {
            if(d.address.equals(macAddress, true)) {
                Logger.debug(TAG, "Device ($macAddress) found in bonded devices")
                dev = d
                break
            }
        }

        if (dev != null) {
            if (dev.name == null) {
                Logger.error(TAG, "Got device whithout Bluetooth name. Assuming that this is a dummy")
               // Returns null even though a bonded device with this address exists, and no
               // services are reported for it.
               return null
            } else {
                Logger.debug(TAG, "Got device with Bluetooth name: ${dev.name}")
                /* delay delivering the services a bit to give the bluetooth manager
                some time to handle the calls
                 */
                if (dev.uuids != null) {
                    Logger.debug(TAG, "Got UUIDs for device, deferring onServicesDiscovered for 50 ms")
                    val device: BluetoothDevice = dev
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            // UUIDs are read again when the timer fires, because the cached set
                            // may have changed during the delay.
                            if (device.uuids != null) {
                                listener?.onServicesDiscovered(device, createServicesFromUuids(device.uuids).toTypedArray())
                            } else {
                                listener?.onServicesDiscovered(device, arrayListOf<BluetoothService>().toTypedArray())
                            }
                        }
                    }, 50L)
                } else {
                    Logger.debug(TAG, "Got device with Bluetooth name: ${dev.name}, but without services!");
                }
            }
        } else {
            Logger.debug(TAG, "Device ($macAddress) not found in bonded devices")
        }

        return dev
    }

    /**
     * Returns true when a fetch was started or the device was queued behind a running one.
     * Example: with an empty map the device is added and fetched, and if fetchUuidsWithSdp returns
     * false it is removed and false is returned. With a non-empty map it is only added, and
     * handleDiscoverServiceResult starts its fetch later.
     */
    private fun discoverServices(device: BluetoothDevice) : Boolean {
        var serviceDiscoveryOngoing = true
        if (devicesWithoutUuids.isEmpty()) {
            Logger.debug(TAG, "discoverServices: add new device because list is empty")
            devicesWithoutUuids.put(device.address, device)
            if (!device.fetchUuidsWithSdp()) {
                devicesWithoutUuids.remove(device.address)
                serviceDiscoveryOngoing = false
                Logger.debug(TAG, "discoverServices: service fetch failed")
            }
        } else {
            if (!devicesWithoutUuids.containsKey(device.address)) {
                Logger.debug(TAG, "discoverServices: add new device")
                devicesWithoutUuids.put(device.address,device)
            } else {
                Logger.debug(TAG, "discoverServices: device already in the list")
            }
        }

        if (serviceDiscoveryOngoing) {
            Logger.debug(TAG, "discoverServices: service fetch started")
        }

        return serviceDiscoveryOngoing
    }

    override fun getServicesFromDevice(device: BluetoothDevice) {
        // The return value is ignored; results arrive later as onServicesDiscovered from the
        // ACTION_UUID handling.
        discoverServices(device)
    }

    //endregion

    //region CHARACTERISTIC
    override fun enableNotification(macAddress: String, service: String, characteristic: String, instanceId:Int?) {
    }
    //endregion

    override fun clearGattCache(macAddress: String) {
        // Always throws for this transport.
        throw UnsupportedOperationException("Clearing the GATT cache is only supported for BLE")
    }

    //region READ WRITE
    override fun read(macAddress: String, service: BluetoothService) {
        // Picks the first connection for the address whose service UUID matches ignoring case, and
        // does nothing when none matches.
        val connectionList = connections.get(macAddress)
        if (connectionList != null) {
            for (con in connectionList) {
                if (con.uuid.equals(service.serviceUUID, true)) {
                    con.read()
                    break
                }
            }
        }
    }

    /**
     * Queues data on the first connection whose service UUID matches ignoring case; sending
     * happens later on its write thread. With no matching connection the data is dropped without
     * notice.
     */
    override fun write(macAddress: String, service: BluetoothService, data: ByteArray) {
        val connectionList = connections.get(macAddress)
        if (connectionList != null) {
            for (con in connectionList) {
                if (con.uuid.equals(service.serviceUUID, true)) {
                    con.write(data)
                    break
                }
            }
        }
    }
    //endregion

    //-----------------------------------------
    //region OTHER

    private fun notifyListenersOnNewDeviceWithFilters(device: BluetoothDevice) {
        // if the user wants to filter the devices based on name
        // check if the name exist in the name list and only let
        // devices pass the filter
        var isDeviceServicesFound = true
        // A device with a null name, or a filter with a null name, never matches, so while filters
        // are set, unnamed devices are always dropped.
        if (scanFilters != null && scanFilters!!.isNotEmpty()) {
            isDeviceServicesFound = false

            for (filter in scanFilters!!) {
                var isNameFound = false
                if (device.name != null) {
                    if (filter.name != null) isNameFound = device.name.equals(filter.name, ignoreCase = true)
                } else {
                    Logger.debug(TAG, "Got error while reading name")
                }

                if (isNameFound) {
                    isDeviceServicesFound = true
                    break
                }
            }

            if (!isDeviceServicesFound) {
                Logger.debug(TAG, "scan: ignoring device " + device.name + " " + device.address + " as it does not match our filtering")
                return
            }
        }

        // onDeviceFound fires even when the device has no UUIDs, in which case the list is empty
        // and onServicesDiscovered is skipped below.
        val uuids = arrayListOf<String>()
        if (device.uuids != null) {
            Logger.debug(TAG, "scan: device " + device.name + " " + device.address + " with uuids: " + Arrays.toString(device.uuids))
            device.uuids.mapTo(uuids) { parceluuid -> parceluuid.toString() }
        } else {
            Logger.debug(TAG, "scan: device " + device.name + " " + device.address + " with uuids = null")
            isDeviceServicesFound = false
        }

        // Notify the device is found
        listener?.onDeviceFound(device, -1, uuids, null, null, null,null)
        // Notify that the services are discovered
        if (isDeviceServicesFound) {
            Logger.debug(TAG, "scan: forwarding found uuids for " + device.name + " " + device.address + " to onServicesDiscovered")
            // device.uuids is read again here and turned into service objects in the same order.
            listener?.onServicesDiscovered(device, createServicesFromUuids(device.uuids).toTypedArray())
        }
    }

    /**
     * Collects devices found during a scan without service uuids and runs the
     * service discovery for them once the scan has finished.
     */
    private var discoveryListener: ServiceDiscoveryListenerOnScan? = null
    /**
     * Implements BluetoothListener so it can be installed as scanListener and receive
     * onServicesDiscovered from handleDiscoverServiceResult; the other callbacks are empty. It is
     * inner so it can reach discoverServices, both listeners and isScanning.
     */
    private inner class ServiceDiscoveryListenerOnScan : BluetoothListener {
        /**
         * Devices from the current scan that still need services, keyed by address; an entry
         * leaves when its result arrives or its fetch cannot start.
         */
        private val waitingFor = mutableMapOf<String, BluetoothDevice>()

        fun addDevice(device: BluetoothDevice) {
            if (!waitingFor.containsKey(device.address)) {
                waitingFor[device.address] =  device
            }
        }

        val deviceCount: Int
            get() = waitingFor.size

        override fun onBluetoothError(device: BluetoothDevice, error: BluetoothError, status: Int) {}
        override fun onConnectionStateChange(device: BluetoothDevice, state: ConnectionState) {}
        override fun onMtuChanged(device: BluetoothDevice, mtuSize: Int, status: Int){}
        override fun onClassicDevicesConnected(devices: Array<BluetoothDevice>) {}
        override fun onDataReceived(device: BluetoothDevice, serviceUUID: String, characteristicUUID: String?, characteristicInstanceId: Int? , data: ByteArray) {}
        override fun onBluetoothBondChanged(device: BluetoothDevice, bondingStatus: BluetoothBonding) {}
        override fun onDeviceFound(device: BluetoothDevice?, rssi: Int, serviceUuidList: ArrayList<String>, manufacturerSpecificData: SparseArray<ByteArray>?, serviceData: Map<String, ByteArray>?, advertisingSetId: Int?,advertisingDataMap: Map<Int, ByteArray>? ) {}
        override fun onWriteConfirm(success: Boolean) {}

        /**
         * Hands each waiting device to discoverServices, which fetches only the first and queues
         * the rest. It reports the scan complete at once if nothing could be started. Example:
         * with A and B, if A's fetch fails A is removed and the map is empty again, so B's fetch
         * is tried immediately.
         */
        fun startServiceDisovery() {
            // add this listener to the list
            addScanBluetoothListener(this)
            var serviceDiscoveryStarted = false

            Logger.info(TAG, "startServiceDisovery: will do service discovery for $deviceCount devices")

            // start service discovery for each device. This method returns immediately,
            // so we have to register callbacks for fetching the result(s).
            // The result(s) will be delivered to us by means of handleDiscoverServiceResult()
            for ((deviceAddress, device) in waitingFor.toMap()) {
                Logger.info(TAG, "start service discovery for device: ${device.address}")
                val serviceDiscoveryStartedForThisDevice = discoverServices(device)
                if(serviceDiscoveryStartedForThisDevice) {
                    serviceDiscoveryStarted = true
                } else {
                    waitingFor.remove(deviceAddress)
                }
            }

            if(serviceDiscoveryStarted) {
                Logger.info(TAG, "startServiceDisovery: service discovery done")
            }
            else {
                Logger.info(TAG, "startServiceDisovery: service discovery failed, calling onScanComplete")
                listener?.onScanComplete()
                scanListener?.onScanComplete()
                removeScanBluetoothListener()
                isScanning = false
            }
        }

        /**
         * Called with the services of a device we are waiting for; when all waiting devices
         * have their services, the scan is reported as complete.
         * See discoverServices()
         */
        override fun onServicesDiscovered(device: BluetoothDevice, service: Array<BluetoothService>) {
            // Ignores results for devices not from this scan, such as fetches started by
            // getServicesFromDevice.
            if (!waitingFor.containsKey(device.address)) {
                return
            }

            // Runs the same filter and onDeviceFound path used for devices found with UUIDs
            // already cached.
            notifyListenersOnNewDeviceWithFilters(device)

            Logger.info(TAG, "onServicesDiscovered: scan complete for device: ${device.address}")

            waitingFor.remove(device.address)

            // after processing the event, remove the list listener
            if (waitingFor.size == 0) {
                Logger.info(TAG, "onServicesDiscovered: calling onScanComplete")
                listener?.onScanComplete()
                scanListener?.onScanComplete()
                removeScanBluetoothListener()
                isScanning = false
            }
        }

        override fun onScanComplete() {
            // Only logs; completion is decided in onServicesDiscovered and startServiceDisovery.
            Logger.info(TAG, "on scan discovery listener: scan complete callback received")
        }
    }

    private fun addScanBluetoothListener(listener: BluetoothListener) {
        // Replaces any earlier scan listener; only one is kept.
        scanListener = listener
    }

    private fun removeScanBluetoothListener() {
        scanListener = null
    }
    //endregion

    override fun registerBluetoothListener(bluetoothListener: BluetoothListener) {
        // Replaces any previous listener, so only the most recent registration receives callbacks.
        this.listener = bluetoothListener
    }

    override fun unregisterBluetoothListener(bluetoothListener: BluetoothListener) {
        // Clears the listener whatever argument is passed, even one that was never registered.
        this.listener  = null
    }

    override fun changeMTU(macAddress: String, mtu: Int ): Boolean {
        // Always returns false and changes nothing.
        return false
    }
}
