/*
 * Runs Ble against Robolectric's shadow Bluetooth adapter, scanner and GATT, driven the way the
 * page drives it. Each test posts JSON ops through the browser page and checks the JSON the page
 * gets back, the active scans and the bytes written to the device. setUp resets the shared state,
 * grants the scan and connect permissions, switches the adapter on and launches AppLauncher, so a
 * channel is open. Time moves only when a test idles the main looper, so timeouts and the
 * once-a-second limit are reached by idling.
 */
package nl.galvinor.app

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import android.os.ParcelUuid
import host.Browser
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** Picking, connecting and GATT operations, as the page drives them, with Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class BleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    /**
     * Keeps one BluetoothDevice object per address. It is the same instance that the sightings
     * hand to Ble, so shadowOf(device(...)).bluetoothGatts lists the connections Ble opened.
     */
    private val devices = HashMap<String, BluetoothDevice>()
    private lateinit var page: Browser

    private val ftms = "00001826-0000-1000-8000-00805f9b34fb"
    private val data = UUID.fromString("00002ad2-0000-1000-8000-00805f9b34fb")
    private val status = UUID.fromString("00002ada-0000-1000-8000-00805f9b34fb")
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val bike = "00:11:22:33:44:55"
    private val at = """"device":"$bike","service":"$ftms","char":"$data""""

    @Before
    fun setUp() {
        reset()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        Robolectric.buildActivity(AppLauncher::class.java).setup()
        page = Browser.last
        idle(1000) // Robolectric's clock starts at 100 ms; a first sighting needs 1 s.
        page.received.clear()
    }

    /**
     * Runs whatever falls due within ms of fake time. The default of 300 ms stays below the 1 s
     * between reported sightings.
     */
    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun send(message: String) {
        page.post(message)
        idle()
    }

    private fun said() = page.received.toList().also { page.received.clear() }

    private fun scans() = shadowOf(adapter.bluetoothLeScanner).activeScans

    private fun device(address: String) = devices.getOrPut(address) { adapter.getRemoteDevice(address) }

    /** A sighting of a bike advertising one 16-bit service (little-endian hex) with service data. */
    private fun sight(address: String = bike, uuid: String = "2618", serviceData: String = "000102") {
        // Builds three AD structures, each written as length, type, data. 0303 plus the UUID is a
        // complete list of 16-bit service UUIDs. Next comes service data (type 16), whose length
        // byte counts the type, the two UUID bytes and the data. Last is a complete local name
        // (type 09), which the tests expect as Bike. With the defaults, 3 + 6 / 2 = 6 gives 0616,
        // so the middle structure reads 0616 2618 000102.
        val ad = "0303$uuid" + "%02x16".format(3 + serviceData.length / 2) + uuid + serviceData + "05094269" + "6b65"
        val result = ScanResult(device(address), ScanRecord.parseFromBytes(ad.hexToByteArray()), -50, 0)
        // Delivers the result, with RSSI -50, to the callback of the newest active scan. last()
        // throws if none is running, so every call needs Ble to have a scan open.
        scans().last().scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        idle()
    }

    private fun characteristic(uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, 0).apply { addDescriptor(BluetoothGattDescriptor(cccd, 0)) }

    /** Picks the bike, connects to it and lets the device stand-in finish discovery. */
    private fun ready(): BluetoothGatt {
        send("""{"op":"scan","services":["$ftms"]}""")
        sight()
        send("""{"op":"connect","id":2,"device":"$bike","name":"Bike"}""")
        val gatt = shadowOf(device(bike)).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.fromString(ftms), 0).apply {
            addCharacteristic(characteristic(data, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY or PROPERTY_INDICATE))
            addCharacteristic(characteristic(status, PROPERTY_INDICATE))
        })
        shadowOf(gatt).notifyConnection(bike)
        idle()
        return gatt
    }

    @Test
    fun scanReportsMatchingMachines() {
        send("""{"op":"scan","id":1,"services":["$ftms"]}""")
        assertEquals(listOf("""{"re":1}"""), said())
        val scan = scans().single()
        // Picking scans filter on each requested service and run in low-latency mode, unlike the
        // low-power scan that a connect starts for a device it has not seen.
        assertEquals(ParcelUuid.fromString(ftms), scan.scanFilters().single().serviceUuid)
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings()!!.scanMode)
        sight()
        // machine 513 is 0x0201, the second and third bytes of the default service data 000102
        // read little-endian.
        assertEquals(listOf("""{"op":"found","device":"$bike","name":"Bike","rssi":-50,"services":["$ftms"],"machine":513}"""), said())
    }

    @Test
    fun sightingsAreReportedOnceASecondWithAPickedService() {
        send("""{"op":"scan","services":["$ftms"]}""")
        sight(serviceData = "0001")
        sight()
        sight("00:11:22:33:44:66", uuid = "0d18")
        val found = said()
        // Only the first sighting is reported. Its two-byte service data 0001 gives machine 0. The
        // bike's next sighting, 300 ms later, falls within the same second. The other address
        // advertises 0x180d (0d18 little-endian), which is not a picked service.
        assertEquals(1, found.size)
        assertTrue(found[0].endsWith(""""machine":0}"""))
    }

    @Test
    fun scansStopAndNeedBluetooth() {
        send("""{"op":"scan","services":["$ftms"]}""")
        send("""{"op":"stopScan"}""")
        assertEquals(0, scans().size)
        send("""{"op":"scan","services":["$ftms"]}""")
        // A scan that is never stopped ends on its own: after 120 s of fake time none is active.
        idle(120_000)
        assertEquals(0, scans().size)

        shadowOf(adapter).setEnabled(false)
        send("""{"op":"connect","id":3,"device":"$bike"}""")
        assertEquals(listOf("""{"re":3,"error":"uit"}"""), said())
        send("""{"op":"scan","services":["$ftms"]}""")
        shadowOf(adapter).setEnabled(true)
        // A scan asked for while the adapter was off is not started later when it is switched on.
        assertEquals(0, scans().size)
    }

    @Test
    fun connectDiscoversTheServices() {
        ready()
        assertEquals(listOf("""{"op":"found","device":"$bike","name":"Bike","rssi":-50,"services":["$ftms"],"machine":513}""",
            """{"name":"Bike","services":{"$ftms":["$data","$status"]},"re":2}"""), said())
    }

    @Test
    fun connectScansForAnUnseenDeviceUntilDisconnected() {
        send("""{"op":"connect","id":3,"device":"$bike","services":["$ftms"]}""")
        // The bike was never sighted in this test, so the connect starts its own low-power scan
        // for the given services and connects on the sighting that follows.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scans().single().scanSettings()!!.scanMode)
        sight()
        val gatt = shadowOf(device(bike)).bluetoothGatts.single()
        send("""{"op":"disconnect","id":4,"device":"$bike"}""")
        assertEquals(listOf("""{"re":3,"error":"gestopt"}""", """{"re":4}"""), said())
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(0, scans().size)
    }

    @Test
    fun lostLinksAndFailedDiscovery() {
        val ready = ready()
        said()
        shadowOf(ready).notifyDisconnection(bike)
        idle()
        assertEquals("""{"op":"lost","device":"$bike"}""", said().last())

        // No services to discover: the link is dropped, and its caller waits for a new sighting.
        sight()
        send("""{"op":"connect","id":5,"device":"$bike"}""")
        val gatt = shadowOf(device(bike)).bluetoothGatts.last()
        shadowOf(gatt).notifyConnection(bike)
        idle()
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(emptyList<String>(), said().filter { it.contains("\"re\":5") })
    }

    @Test
    fun aNewSessionDropsLinksNotAskedForAgain() {
        val gatt = ready()
        // With again set, the hello leaves the existing link open through the 15 s that follow.
        send("""{"op":"hello","id":6,"again":true}""")
        idle(15_000)
        assertFalse(shadowOf(gatt).isClosed)
        send("""{"op":"hello","id":7}""")
        // After a plain hello, a connect to the same bike within 15 s claims the link again, so it
        // is not closed.
        send("""{"op":"connect","id":8,"device":"$bike"}""")
        idle(15_000)
        assertFalse(shadowOf(gatt).isClosed)
        send("""{"op":"hello","id":9}""")
        assertEquals("""{"op":"state","allowed":true,"on":true,"re":9}""", said().last())
        idle(15_000)
        // With no connect after the plain hello, the link is closed once 15 s have passed.
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun readWriteAndNotify() {
        val gatt = ready()
        val c = gatt.getService(UUID.fromString(ftms)).getCharacteristic(data)
        said()
        c.value = byteArrayOf(0xab.toByte(), 1)
        send("""{"op":"read","id":7,$at}""")
        send("""{"op":"write","id":8,$at,"value":"0aff"}""")
        assertArrayEquals(byteArrayOf(0x0a, 0xff.toByte()), shadowOf(gatt).latestWrittenBytes)
        // Until the shadow allows notifications for c, turning them on fails and the op is
        // answered with meldingen.
        send("""{"op":"notify","id":9,$at}""")
        shadowOf(gatt).allowCharacteristicNotification(c)
        send("""{"op":"notify","id":10,$at}""")
        // c has both notify and indicate set, and the notification value is what goes to its
        // descriptor. status, which has indicate only, gets the indication value below.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        c.value = byteArrayOf(5)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, c, byteArrayOf(5))
        idle()
        assertEquals(listOf("""{"value":"ab01","re":7}""", """{"re":8}""", """{"re":9,"error":"meldingen"}""",
            """{"re":10}""", """{"op":"value",$at,"value":"05"}"""), said())

        val indicate = gatt.getService(UUID.fromString(ftms)).getCharacteristic(status)
        shadowOf(gatt).allowCharacteristicNotification(indicate)
        send("""{"op":"notify","id":11,"device":"$bike","service":"$ftms","char":"$status"}""")
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun operationsRunOneAtATimeAndTimeOut() {
        val gatt = ready()
        said()
        // The characteristic has no value, so the device stand-in never answers the read.
        send("""{"op":"read","id":7,$at}""")
        send("""{"op":"write","id":8,$at,"value":"01"}""")
        // The read is never answered, so the write waits behind it. 5.6 s after the read was sent
        // nothing has been written yet. By 6.6 s the read has failed with lezen and the write has
        // gone out.
        idle(5000)
        assertNull(shadowOf(gatt).latestWrittenBytes)
        idle(1000)
        assertArrayEquals(byteArrayOf(1), shadowOf(gatt).latestWrittenBytes)
        assertEquals(listOf("""{"re":7,"error":"lezen"}""", """{"re":8}"""), said())
    }

    @Test
    fun badOperationsAnswerAnError() {
        send("""{"op":"read","id":1,$at}""")
        send("""{"op":"connect","id":2,"device":"$bike","services":["$ftms"]}""")
        send("""{"op":"read","id":3,$at}""")
        send("""{"op":"write","id":4,$at,"value":"zz"}""")
        send("""{"op":"read","id":5,"device":"$bike"}""")
        // The connect waits for a sighting and so has no answer yet.
        val errors = said().map { JSONObject(it) }
        // Read 1 comes before any connect and gets niet verbonden. Read 3 comes while the connect
        // waits for a sighting and gets lezen. Write 4 carries zz, which is not hex, and read 5
        // names no service or characteristic.
        assertEquals(listOf(1, 3, 4, 5), errors.map { it.getInt("re") })
        assertEquals(listOf("niet verbonden", "lezen"), errors.take(2).map { it.getString("error") })
        assertTrue(errors.all { it.has("error") })
    }

    @Test
    fun notificationNamesTheReadyLink() {
        val service = Robolectric.buildService(BleService::class.java).create().get()
        ready()
        val shown = app.getSystemService(NotificationManager::class.java).activeNotifications.single()
        assertEquals(app.getString(R.string.bluetooth_linked, "Bike"), shown.notification.extras.getCharSequence("android.text").toString())
        service.stopSelf()
    }
}
