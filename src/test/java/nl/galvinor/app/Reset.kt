/*
 * Writes the static fields behind the Ble, Bridge and BleService members by reflection. A renamed
 * field makes getDeclaredField throw, which fails every test that calls reset in its setup.
 */
package nl.galvinor.app

import java.util.UUID

/** Ble, Bridge and BleService.instance live for the whole process: clear them before each test. */
fun reset() {
    fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    val ble = Ble::class.java
    field(ble, "context").set(null, null)
    field(ble, "active").set(null, 0)
    field(ble, "scanning").set(null, false)
    field(ble, "picking").set(null, emptyList<UUID>())
    for (name in listOf("links", "seen", "sent")) (field(ble, name).get(null) as HashMap<*, *>).clear()
    field(Bridge::class.java, "session").set(null, null)
    field(Bridge::class.java, "open").set(null, false)
    field(BleService::class.java, "instance").set(null, null)
}
