/*
 * Connects JSON requests to Android Bluetooth LE. handle() parses each message, runs a scan,
 * connection or GATT operation, and answers through Bridge.send with "re" set to the request id.
 * Scan and GATT callbacks post their work to the main looper, so changes to seen, links, sent and
 * the scan flags are made there. A connect request waits in Link.waiting until the scan finds the
 * device and its services are discovered. After that, read, write and notify requests run one at a
 * time per link through pump() and finish(). init() must come first, because calls that need a
 * Context return early or report off while it is null.
 */
package nl.galvinor.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lint's permission check is switched off for the whole object. Scan and connect requests first
 * check on(), which includes allowed().
 */
@SuppressLint("MissingPermission")
object Ble {

    /** Teller voor busy(): groter dan nul betekent bezig. */
    var active = 0

    /**
     * Name of the SharedPreferences file that holds the "keep" flag.
     */
    private const val Prefs = "bluetooth"
    /**
     * Grace time in ms after a hello without again. Links not asked for again within it are
     * dropped by orphans.
     */
    private const val Orphaned = 15_000L
    /**
     * Longest time in ms a "scan" request keeps picking active before stopPicking clears it.
     */
    private const val PickLongest = 120_000L
    /**
     * Minimum gap in ms between two found reports for one address. For example, results at 10,000
     * and 10,600 ms give only one report.
     */
    private const val FoundEvery = 1000L
    /**
     * Time in ms a started GATT operation may wait for its callback before finish() ends it with
     * status -2.
     */
    private const val OpTimeout = 6000L
    /**
     * Service whose advertised service data found() reads the machine value from.
     */
    private val Ftms: UUID = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb")

    /**
     * Keeps only the first context, as its application context, and registers the receiver once;
     * later calls do nothing. Each adapter state change sends the new state and schedules a
     * rescan, so scanning resumes when Bluetooth is turned back on.
     */
    fun init(c: Context) {
        if (context != null) return
        context = c.applicationContext
        context?.registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    changed()
                    rescan()
                }
            },
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
    }

    /**
     * Null until init(). While it is null, allowed() and on() are false, and preference, service
     * and activity calls are skipped.
     */
    private var context: Context? = null
    private val adapter: BluetoothAdapter?
        get() = (context?.getSystemService(Context.BLUETOOTH_SERVICE)
                as BluetoothManager?)?.adapter

    /**
     * Runtime permissions to request: the two Bluetooth permissions from Android 12 (S) on, and
     * fine location before it.
     */
    fun needed(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT
            )
        else arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * True only when every permission from needed() is granted. It is false before init().
     */
    fun allowed(): Boolean {
        val ctx = context ?: return false
        return needed().all {
            ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun on(): Boolean = allowed() && adapter?.isEnabled == true

    /** Moet de verbinding blijven wachten? */
    private var keep: Boolean
        get() = context?.getSharedPreferences(Prefs, Context.MODE_PRIVATE)
            ?.getBoolean("keep", false) ?: false
        set(value) {
            // The flag is written to the "bluetooth" preferences file, so it lasts beyond the
            // current process.
            context?.getSharedPreferences(Prefs, Context.MODE_PRIVATE)
                ?.edit()?.putBoolean("keep", value)?.apply()
        }

    fun busy(): Boolean = active > 0

    /** Moeten verbindingen blijven, of zijn er nog? */
    fun waits(): Boolean = keep || links.isNotEmpty()

    /** Namen (of adressen) van de klaarstaande verbindingen. */
    fun connected(): List<String> = links.values
        .filter { it.ready }
        .map { it.name.ifEmpty { it.address } }

    /** Stuurt de stand naar de pagina en werkt de dienst bij. */
    fun changed() {
        // The state message carries allowed and on. BleService.update receives the application
        // context and is skipped before init().
        Bridge.send(state())
        context?.let { BleService.update(it) }
    }

    /**
     * Parses one request. Text that is not JSON is dropped without a reply, because no id is known
     * yet. An id of 0, which is also the default when absent, means no reply, since reply() and
     * fail() skip it.
     */
    fun handle(text: String) {
        val m = try {
            JSONObject(text)
        } catch (e: Exception) {
            return
        }
        val id = m.optInt("id", 0)
        // Any exception in an operation becomes a failure reply carrying the exception message.
        // Examples are a missing "device" field, a malformed UUID or no link for the address.
        try {
            when (m.optString("op")) {
                "hello" -> hello(id, m.optBoolean("keep"), m.optBoolean("again"))
                "keep" -> {
                    // The flag is only stored here; unlike hello, this does not mark links as
                    // unwanted.
                    keep = m.optBoolean("keep")
                    context?.let { BleService.update(it) }
                }
                "ping" -> reply(id, JSONObject())
                // BluetoothActivity answers with the state when it is done.
                "allow" -> context?.let {
                    it.startActivity(Intent(it, BluetoothActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                "scan" -> {
                    // Replaces the services to pick from. Clearing sent lets every matching device
                    // be reported again at once, and the 120 s stop timer restarts from this
                    // request.
                    picking = uuids(m.optJSONArray("services"))
                    sent.clear()
                    main.removeCallbacks(stopPicking)
                    main.postDelayed(stopPicking, PickLongest)
                    rescan()
                    reply(id, JSONObject())
                }
                "stopScan" -> {
                    // No reply is sent. The scan still runs afterwards if a link is waiting for
                    // its device.
                    picking = emptyList()
                    rescan()
                }
                "connect" -> connect(
                    id,
                    m.getString("device"),
                    m.optString("name"),
                    uuids(m.optJSONArray("services"))
                )
                "disconnect" -> {
                    // Any waiting connect and any queued operation for that device fail with
                    // "gestopt" before this reply goes out.
                    drop(m.getString("device"))
                    reply(id, JSONObject())
                }
                "read" -> read(id, m)
                "write" -> write(id, m)
                "notify" -> notify(id, m)
                else -> fail(id, "onbekend")
            }
        } catch (e: Exception) {
            fail(id, e.message ?: "fout")
        }
    }

    private fun state() = JSONObject()
        .put("op", "state")
        .put("allowed", allowed())
        .put("on", on())

    // Gevonden toestellen, om er direct mee te kunnen verbinden
    private val seen = HashMap<String, BluetoothDevice>()

    // De verbindingen die dit deel onderhoudt
    private val links = HashMap<String, Link>()
    /**
     * Maps each address to the elapsedRealtime of its last found report, used for throttling. It
     * is cleared on each scan request.
     */
    private val sent = HashMap<String, Long>()
    /**
     * Handler on the main looper. Scan and GATT callbacks post here, so their state changes run on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // Stand van de scan en de diensten waarnaar gekozen wordt
    private var scanning = false
    /**
     * Services whose advertisers are reported as found. An empty list means no picking.
     */
    private var picking: List<UUID> = emptyList()

    /**
     * Drops each link whose wanted flag is still false when this runs, meaning connect has not
     * asked for it since the last hello without again.
     */
    private val orphans = Runnable {
        links.values.filter { !it.wanted }.forEach { drop(it.address) }
    }

    /**
     * Ends picking once PickLongest has passed. The restarted scan then filters only on the
     * services of waiting links.
     */
    private val stopPicking = Runnable {
        picking = emptyList()
        rescan()
    }

    /**
     * Adds "re" to the given object itself, so every reply needs its own JSONObject.
     */
    private fun reply(id: Int, data: JSONObject) {
        if (id != 0) Bridge.send(data.put("re", id))
    }

    private fun fail(id: Int, why: String) {
        if (id != 0) Bridge.send(JSONObject().put("re", id).put("error", why))
    }

    /**
     * A null list gives an empty result. A malformed UUID string throws, and handle() turns that
     * into a failure.
     */
    private fun uuids(list: JSONArray?): List<UUID> {
        val out = ArrayList<UUID>()
        if (list != null) for (i in 0 until list.length()) out.add(UUID.fromString(list.getString(i)))
        return out
    }

    /** De scan na een korte pauze opnieuw instellen. */
    private fun rescan() {
        // Debounces restarts: calls within 300 ms collapse into one restartScan, run 300 ms after
        // the last call.
        main.removeCallbacks(restart)
        main.postDelayed(restart, 300)
    }

    private val restart = Runnable { restartScan() }

    private fun restartScan() {
        val scanner = adapter?.bluetoothLeScanner
        // A running scan is always stopped first, because the filters and scan mode can differ
        // between runs.
        if (scanning) {
            try { scanner?.stopScan(scanCallback) } catch (e: Exception) {}
            scanning = false
        }
        // With Bluetooth off, permission missing or no scanner, scanning stays stopped until a
        // later rescan.
        if (!on() || scanner == null) return

        // Filter op de gekozen diensten plus die van verbindingen die nog op een toestel wachten
        val want = LinkedHashSet<UUID>()
        want.addAll(picking)
        for (link in links.values) {
            // Only links with no GATT and at least one waiting connect still need the scan to find
            // their device.
            if (link.gatt == null && link.waiting.isNotEmpty()) want.addAll(link.services)
        }
        // With no services to filter on, no scan starts, so an unfiltered scan is never run.
        if (want.isEmpty()) return

        val filters = want.map {
            ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build()
        }
        // Wordt er gekozen, dan snel scannen; anders zuinig
        val mode = if (picking.isNotEmpty()) ScanSettings.SCAN_MODE_LOW_LATENCY
                   else ScanSettings.SCAN_MODE_LOW_POWER
        // If startScan throws, scanning stays false, and the next restartScan does not try to stop
        // it.
        try {
            scanner.startScan(filters, ScanSettings.Builder().setScanMode(mode).build(), scanCallback)
            scanning = true
        } catch (e: Exception) {
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(type: Int, result: ScanResult) {
            // Scan results arrive off the main thread. Posting runs found() on the main looper
            // along with the other state changes.
            main.post { found(result) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            main.post { for (r in results) found(r) }
        }

        override fun onScanFailed(code: Int) {
            // Marks the scan as stopped so restartScan will not stop it. No retry is scheduled
            // here.
            main.post { scanning = false }
        }
    }

    private fun found(result: ScanResult) {
        val device = result.device
        val mac = device.address
        // Remembered so connect can open a device seen earlier without waiting for a new scan
        // result.
        seen[mac] = device
        // De geadverteerde naam gaat voor de bewaarde naam van het toestel
        val name = result.scanRecord?.deviceName ?: device.name ?: ""

        // Een verbinding die op dit toestel wacht, nu openen
        val link = links[mac]
        // The gatt == null check stops a second result for the same device from opening another
        // connection.
        if (link != null && link.gatt == null && link.waiting.isNotEmpty()) {
            if (name.isNotEmpty()) link.name = name
            open(link, device)
        }

        // Alleen tijdens het kiezen toestellen met een gezochte dienst melden
        if (picking.isEmpty()) return
        // A device is reported only if one of its advertised service UUIDs is in picking. A record
        // without service UUIDs counts as offering none.
        val offered = result.scanRecord?.serviceUuids?.map { it.uuid } ?: emptyList()
        if (offered.none { it in picking }) return

        // Per toestel hooguit eens per FoundEvery melden
        val now = SystemClock.elapsedRealtime()
        // An address never reported counts 0 as its last report time.
        if (now - (sent[mac] ?: 0L) < FoundEvery) return
        sent[mac] = now

        // Het soort toestel staat in bytes 1 en 2 van de FTMS-dienstdata
        val meta = result.scanRecord?.getServiceData(ParcelUuid(Ftms))
        // The two bytes are read little-endian. For example, service data [x, 0x34, 0x12] gives
        // 0x34 | (0x12 << 8) = 0x1234 = 4660. No service data, or fewer than 3 bytes, gives 0.
        val machine = if (meta != null && meta.size >= 3)
            (meta[1].toInt() and 0xFF) or ((meta[2].toInt() and 0xFF) shl 8) else 0

        Bridge.send(
            JSONObject()
                .put("op", "found")
                .put("device", mac)
                .put("name", name)
                .put("rssi", result.rssi)
                .put("services", JSONArray(offered.map { it.toString() }))
                .put("machine", machine)
        )
    }

    private fun connect(id: Int, address: String, name: String, services: List<UUID>) {
        // Fails at once when Bluetooth is off or permission is missing. Otherwise the link is
        // created or reused and marked wanted, which keeps orphans from dropping it.
        if (!on()) return fail(id, "uit")
        val link = links.getOrPut(address) { Link(address) }
        link.wanted = true
        // A name given here is used only if the link has none yet; a name from a later scan result
        // can still replace it.
        if (name.isNotEmpty() && link.name.isEmpty()) link.name = name
        // Opgegeven diensten vervangen de bekende; daarop wordt gescand
        if (services.isNotEmpty()) link.services = services

        // A ready link answers at once with its services. Otherwise the id waits until
        // discovered() or drop() answers it.
        if (link.ready) {
            reply(id, ready(link))
            return
        }
        link.waiting.add(id)
        // If a GATT already exists, the connection is in progress, and this id just joins the
        // waiting list.
        if (link.gatt == null) {
            // Al eens gezien? Dan gewoon nu al een verbinding op laten zetten
            val device = seen[address]
            // A device not in seen makes the next scan filter on link.services, so found() can
            // open it.
            if (device != null) open(link, device) else rescan()
        }
        context?.let { BleService.update(it) }
    }

    private fun open(link: Link, device: BluetoothDevice) {
        // Without init(), the link gets no GATT and keeps waiting.
        val ctx = context ?: return
        // Direct verbinden, zonder autoConnect, via LE
        link.gatt = device.connectGatt(ctx, false, callback(link), BluetoothDevice.TRANSPORT_LE)
        // Deze verbinding wacht niet meer op de scan
        rescan()
    }

    /** Begin van een sessie: zonder again vervallen verbindingen die niet opnieuw gevraagd worden. */
    private fun hello(id: Int, keepThem: Boolean, again: Boolean) {
        // Stored in preferences, so it also holds for a new process.
        keep = keepThem
        // With again, links keep their wanted flag and no orphan check is scheduled.
        if (!again) {
            for (link in links.values) link.wanted = false
            main.removeCallbacks(orphans)
            main.postDelayed(orphans, Orphaned)
        }
        reply(id, state())
        context?.let { BleService.update(it) }
    }

    /**
     * Copies the keys first, because drop() removes entries from links during the loop.
     */
    fun closeAll() {
        for (addr in links.keys.toList()) drop(addr)
        picking = emptyList()
        rescan()
    }

    /**
     * Maps each discovered service UUID to a list of its characteristic UUIDs. The map is empty
     * when the link has no GATT.
     */
    private fun ready(link: Link): JSONObject {
        val services = JSONObject()
        for (service in link.gatt?.services.orEmpty()) {
            services.put(
                service.uuid.toString(),
                JSONArray(service.characteristics.map { it.uuid.toString() })
            )
        }
        return JSONObject()
            .put("name", link.name)
            .put("services", services)
    }

    /**
     * Each link gets its own callback object that captures it, and every event is posted to the
     * main looper.
     */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    private fun callback(link: Link) = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            main.post { stateChanged(link, gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            main.post { discovered(link, gatt, status) }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // The value is copied on the callback thread, so the posted bytes are those present at
            // the time of the event.
            val value = c.value?.copyOf()
            main.post { changed(link, gatt, c, value) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val value = c.value?.copyOf()
            main.post { done(link, gatt, status, value) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            main.post { done(link, gatt, status, null) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            main.post { done(link, gatt, status, null) }
        }
    }

    private fun stateChanged(link: Link, gatt: BluetoothGatt, status: Int, newState: Int) {
        // A callback from a GATT that is no longer the link's, or from a link already removed or
        // replaced in links, only closes that GATT.
        if (link.gatt !== gatt || links[link.address] !== link) {
            gatt.close()
            return
        }
        if (newState == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (link.name.isEmpty()) link.name = gatt.device.name ?: ""
            // If discovery cannot start, disconnecting leads back here as a disconnect, and that
            // branch clears the link.
            if (!gatt.discoverServices()) gatt.disconnect()
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // On a failed connect or a disconnect, queued operations fail with "kwijt", but
            // waiting connect ids stay. The rescan therefore includes this link's services, and
            // found() reconnects when the device advertises again.
            val wasReady = link.ready
            gatt.close()
            link.gatt = null
            link.ready = false
            flush(link, "kwijt")
            // Forgetting the device makes a later connect wait for a fresh scan result instead of
            // reusing this one.
            seen.remove(link.address)
            // "lost" is sent only for a link that had reached ready.
            if (wasReady) Bridge.send(JSONObject().put("op", "lost").put("device", link.address))
            rescan()
            context?.let { BleService.update(it) }
        }
    }

    private fun discovered(link: Link, gatt: BluetoothGatt, status: Int) {
        // Callbacks from a stale GATT are ignored.
        if (link.gatt !== gatt) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Failed discovery disconnects, and stateChanged then resets the link.
            gatt.disconnect()
            return
        }
        link.ready = true
        val info = ready(link)
        // Each waiting id gets its own copy, because reply() puts "re" into the object it is
        // given.
        for (id in link.waiting) reply(id, JSONObject(info.toString()))
        link.waiting.clear()
        context?.let { BleService.update(it) }
    }

    private fun changed(link: Link, gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray?) {
        // Notifications from an old GATT, or without a value, are dropped.
        if (link.gatt !== gatt || value == null) return
        Bridge.send(
            JSONObject()
                .put("op", "value")
                .put("device", link.address)
                .put("service", c.service.uuid.toString())
                .put("char", c.uuid.toString())
                .put("value", hex(value))
        )
    }

    // Descriptor voor het aanzetten van meldingen
    private val Cccd: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Throws when no link exists for the device. The returned lookup runs when the operation
     * starts, against the GATT current at that moment. It gives null if the service or
     * characteristic is missing.
     */
    private fun characteristic(
        m: JSONObject
    ): Pair<Link, (BluetoothGatt) -> BluetoothGattCharacteristic?> {
        val link = links[m.getString("device")]
            ?: throw IllegalStateException("niet verbonden")
        val service = UUID.fromString(m.getString("service"))
        val char = UUID.fromString(m.getString("char"))
        return link to { gatt: BluetoothGatt -> gatt.getService(service)?.getCharacteristic(char) }
    }

    private fun read(id: Int, m: JSONObject) {
        val (link, find) = characteristic(m)
        // start returns 0 once the read has begun, so pump waits for onCharacteristicRead. The
        // read succeeds only with callback status 0 and a value, which is returned as hex.
        enqueue(link, Op(id, { gatt ->
            val c = find(gatt)
            if (c != null && gatt.readCharacteristic(c)) 0 else -1
        }, { status, value ->
            if (status == 0 && value != null) reply(id, JSONObject().put("value", hex(value)))
            else fail(id, "lezen")
        }))
    }

    @Suppress("DEPRECATION")
    private fun write(id: Int, m: JSONObject) {
        val (link, find) = characteristic(m)
        // The value arrives as hex; for example, "0a1b" gives bytes 10 and 27. A non-hex digit
        // throws and becomes a failure reply.
        val bytes = unhex(m.getString("value"))
        // Writes with response unless "response" is explicitly false.
        val type = if (m.optBoolean("response", true)) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                   else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        enqueue(link, Op(id, { gatt ->
            val c = find(gatt)
            when {
                c == null -> -1
                // From Android 13 the bytes are passed to the call. Before that, they are set on
                // the characteristic itself.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    if (gatt.writeCharacteristic(c, bytes, type) == BluetoothStatusCodes.SUCCESS) 0 else -1
                else -> {
                    c.writeType = type
                    c.value = bytes
                    if (gatt.writeCharacteristic(c)) 0 else -1
                }
            }
        }, { status, _ ->
            if (status == 0) reply(id, JSONObject()) else fail(id, "schrijven")
        }))
    }

    /** Meldingen of indicaties aanzetten; 1 betekent klaar zonder te wachten (geen CCCD). */
    @Suppress("DEPRECATION")
    private fun notify(id: Int, m: JSONObject) {
        val (link, find) = characteristic(m)
        enqueue(link, Op(id, { gatt ->
            val c = find(gatt)
            if (c != null && gatt.setCharacteristicNotification(c, true)) {
                val descriptor = c.getDescriptor(Cccd)
                // Notification is chosen when the characteristic supports it; otherwise indication
                // is used.
                val bytes = if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                when {
                    // Without the descriptor there is nothing to write, so 1 makes pump finish the
                    // operation as a success at once.
                    descriptor == null -> 1
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                        if (gatt.writeDescriptor(descriptor, bytes) == BluetoothStatusCodes.SUCCESS) 0 else -1
                    else -> {
                        descriptor.value = bytes
                        if (gatt.writeDescriptor(descriptor)) 0 else -1
                    }
                }
            } else -1
        }, { status, _ ->
            if (status == 0) reply(id, JSONObject()) else fail(id, "meldingen")
        }))
    }

    /**
     * Operations on one link run in order, one at a time.
     */
    private fun enqueue(link: Link, op: Op) {
        link.ops.addLast(op)
        pump(link)
    }

    /** Start de volgende opdracht zodra er geen meer loopt. */
    private fun pump(link: Link) {
        // Loops so an operation that ends at once lets the next start in the same call. Operations
        // on a link without a GATT, or not yet ready, fail with -1 immediately.
        while (link.current == null) {
            val op = link.ops.removeFirstOrNull() ?: break
            val gatt = link.gatt
            if (gatt == null || !link.ready) {
                op.finish(-1, null)
                continue
            }
            link.current = op
            // An exception while starting counts as a failed start.
            val started = try {
                op.start(gatt)
            } catch (e: Exception) {
                -1
            }
            // 0 means started and waiting for a callback, with a 6 s timeout that gives -2. 1
            // means done without a callback, and any other value means the start failed.
            when (started) {
                0 -> {
                    val timeout = Runnable { finish(link, -2, null) }
                    link.timeout = timeout
                    main.postDelayed(timeout, OpTimeout)
                }
                1 -> finish(link, 0, null)
                else -> finish(link, -1, null)
            }
        }
    }

    /**
     * Callbacks from a replaced GATT do not end the current operation.
     */
    private fun done(link: Link, gatt: BluetoothGatt, status: Int, value: ByteArray?) {
        if (link.gatt === gatt) finish(link, status, value)
    }

    private fun finish(link: Link, status: Int, value: ByteArray?) {
        // With nothing running, for example when a timeout and a callback race, the call is
        // ignored.
        val current = link.current ?: return
        // The timeout is cancelled and current is cleared before the operation's finish runs, so a
        // request it triggers queues normally. pump then starts the next operation.
        link.timeout?.let { main.removeCallbacks(it) }
        link.timeout = null
        link.current = null
        current.finish(status, value)
        pump(link)
    }

    /**
     * Fails the running operation and every queued one with the given reason. Waiting connect ids
     * are left untouched.
     */
    private fun flush(link: Link, why: String) {
        link.timeout?.let { main.removeCallbacks(it) }
        link.timeout = null
        val all = listOfNotNull(link.current) + link.ops
        link.current = null
        link.ops.clear()
        for (op in all) fail(op.id, why)
    }

    /**
     * Two lowercase digits per byte; for example, bytes -1 and 10 give "ff0a".
     */
    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun unhex(text: String): ByteArray {
        // The length is halved, so an odd final digit is ignored.
        val out = ByteArray(text.length / 2)
        for (i in out.indices) out[i] = text.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        return out
    }

    /** Verbinding opheffen en wie erop wacht laten falen. */
    private fun drop(address: String) {
        // Removed from links first, so late callbacks from its GATT fail the check in stateChanged
        // and only close it.
        val link = links.remove(address) ?: return
        for (id in link.waiting) fail(id, "gestopt")
        link.waiting.clear()
        flush(link, "gestopt")
        link.gatt?.disconnect()
        link.gatt?.close()
        link.gatt = null
        link.ready = false
        rescan()
        context?.let { BleService.update(it) }
    }

    /**
     * One per device address. It holds the GATT, the ready flag, waiting connect ids and the queue
     * of operations.
     */
    private class Link(val address: String) {
        var gatt: BluetoothGatt? = null
        var ready = false
        var name = ""
        var services: List<UUID> = emptyList()
        val waiting = ArrayList<Int>()
        val ops = ArrayDeque<Op>()
        var current: Op? = null
        var timeout: Runnable? = null
        var wanted = true // false na een nieuwe hello, tot de verbinding opnieuw gevraagd wordt
    }

    /**
     * start returns a code for pump (0, 1 or another value). finish receives the final status (the
     * GATT status, -1 or -2) and a read value or null.
     */
    private class Op(
        val id: Int,
        val start: (BluetoothGatt) -> Int,
        val finish: (Int, ByteArray?) -> Unit
    )
}
