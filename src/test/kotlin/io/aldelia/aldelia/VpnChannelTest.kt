/*
 * Tests the VPN channel under Robolectric. Each test loads a config with two networks, office then
 * lab, and VpnService.prepare's result decides whether consent is given. Connecting starts the
 * service, whose agent builds interfaces through the shadowed VpnService.Builder; the tests wait
 * on the shared list of established interfaces and read the agent's status as JSON. DNS changes,
 * disabling networks, disconnecting and revoking are each shown to rebuild or close the interface.
 */
package io.aldelia.aldelia

import io.aldelia.aldelia.example.AndroidHost
import io.aldelia.aldelia.stubs.ShadowVpnServiceBuilder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnChannelTest {
    private val office = "https://controller.example/networks/office"
    private val lab = "https://lab.example"
    private val host = AndroidHost()
    private val path = host.call("io.aldelia/platform", "getConfigPath")!!.value as String
    /**
     * The list lives in a companion object shared by all tests, so it is emptied each time a test
     * instance is made.
     */
    private val interfaces = ShadowVpnServiceBuilder.established.apply { clear() }

    init {
        host.call("io.aldelia/aldelia_agent", "loadOrGenerateConfig", mapOf("path" to path))
        listOf(office, lab).forEach { setNetwork("addNetwork", it) }
    }

    @After
    fun endTheApp() {
        // Destroys a service that a test left running; tests that stopped it leave host.service
        // null.
        host.service?.destroy()
    }

    private fun vpn(method: String, arguments: Any? = null) = host.call("io.aldelia/vpn", method, arguments)!!

    private fun setNetwork(method: String, url: String) =
        host.call("io.aldelia/aldelia_agent", method, mapOf("path" to path, "networkUrl" to url))

    private fun status() = JSONObject(vpn("getAgentStatus").value as String)

    /** Connects with consent given, and waits for the interface built with the agent's addresses. */
    private fun connect(): ShadowVpnServiceBuilder.Interface {
        // A null prepare result means consent is given, so no dialog opens.
        ShadowVpnService.setPrepareResult(null)
        val before = interfaces.size
        assertEquals(true, vpn("connectVpn").value)
        // Only interfaces built after this call count. The agent's interface has two addresses,
        // one per network, while the first one built has a single address.
        assertTrue(host.await { interfaces.drop(before).any { it.addresses.size == 2 } })
        return interfaces.last()
    }

    @Test
    fun consentIsAskedForAndAnswered() {
        // Without consent, connectVpn still answers true, but no interface is established.
        assertEquals(true, vpn("connectVpn").value)
        assertTrue(interfaces.isEmpty())
        // Uses send rather than call, because the reply only arrives once the dialog is answered.
        val denied = host.send("io.aldelia/vpn", "configureVpn")
        assertTrue(host.consentDialogOpen)
        assertTrue(host.consent(false))
        assertEquals("VPN_PERMISSION_DENIED", denied[0]!!.errorCode)

        val granted = host.send("io.aldelia/vpn", "configureVpn")
        assertTrue(host.consent(true))
        assertEquals(true, granted[0]!!.value)
        // Once consent is given, configureVpn answers true at once, with no dialog.
        assertEquals(true, vpn("configureVpn").value)
        assertFalse(host.consentDialogOpen)
    }

    @Test
    fun connectRunsTheAgentOnTheInterfaceItReports() {
        // The status is notConfigured while consent is missing, and disconnected once prepare
        // returns null.
        assertEquals("notConfigured", vpn("getVpnStatus").value)
        ShadowVpnService.setPrepareResult(null)
        assertEquals("disconnected", vpn("getVpnStatus").value)
        assertEquals("notRunning", vpn("getAgentStatus").value)

        val tun = connect()
        assertEquals("198.18.0.1/32", interfaces.first().addresses.single())
        assertEquals("connected", vpn("getVpnStatus").value)

        val status = status()
        assertTrue(status.getBoolean("running"))
        assertTrue(status.getBoolean("tunDevice"))
        val networks = status.getJSONArray("networks")
        assertEquals(listOf(office, lab), (0 until networks.length()).map { networks.getJSONObject(it).getString("url") })
        assertEquals(tun.addresses, (0 until networks.length()).map { networks.getJSONObject(it).getString("address") })
        assertEquals(1, tun.dnsServers.size)
        // The first interface's descriptor is closed once a later interface has replaced it.
        assertTrue(interfaces.first().descriptor.fileDescriptor.valid().not())
    }

    @Test
    fun networkDetailsComeFromTheRunningAgent() {
        val tun = connect()
        val details = JSONObject(vpn("getNetworkDetails", lab).value as String)
        assertEquals("lab.example", details.getString("name"))
        assertEquals(tun.addresses[1], details.getString("address"))
        assertTrue(tun.routes.contains(details.getString("route")))

        // An unknown URL answers null; no URL at all answers VPN_ERROR.
        assertNull(vpn("getNetworkDetails", "https://other.example").value)
        assertEquals("VPN_ERROR", vpn("getNetworkDetails").errorCode)
    }

    @Test
    fun dnsChangesRebuildTheInterface() {
        val tun = connect()
        val descriptor = tun.descriptor.fd
        host.dns(listOf("192.0.2.53"), null)
        // Three interfaces: the first, the agent's, and the one rebuilt for the DNS change.
        assertTrue(host.await { interfaces.size == 3 })
        assertEquals(tun.dnsServers, interfaces.last().dnsServers)
        // The new interface is built while the agent still has the old one open.
        assertNotEquals(descriptor, interfaces.last().descriptor.fd)

        // With a Private DNS host reported, the rebuilt interface keeps its addresses but lists no
        // DNS servers.
        host.dns(listOf("192.0.2.53"), "dns.example")
        assertTrue(host.await { interfaces.size == 4 })
        assertEquals(tun.addresses, interfaces.last().addresses)
        assertEquals(emptyList<String>(), interfaces.last().dnsServers)
    }

    @Test
    fun disablingEveryNetworkTakesTheTunDeviceOff() {
        val tun = connect()
        setNetwork("disableNetwork", office)
        // Disabling one network rebuilds the interface with one address left.
        assertTrue(host.await { interfaces.last().addresses.size == 1 })
        setNetwork("disableNetwork", lab)
        // With every network disabled, the agent drops the tun device and both descriptors are
        // closed.
        assertTrue(host.await { !status().getBoolean("tunDevice") })
        assertFalse(interfaces.last().descriptor.fileDescriptor.valid())
        assertEquals(0, status().getJSONArray("networks").length())
        assertFalse(tun.descriptor.fileDescriptor.valid())
    }

    @Test
    fun disconnectAndRevokeStopTheAgent() {
        connect()
        assertEquals(true, vpn("disconnectVpn").value)
        // host.step saw the service stop itself and destroyed it.
        assertNull(host.service)
        assertFalse(interfaces.last().descriptor.fileDescriptor.valid())
        assertEquals("disconnected", vpn("getVpnStatus").value)
        assertEquals("notRunning", vpn("getAgentStatus").value)

        connect().let { tun ->
            val service = host.service!!.get()
            host.revoke()
            assertNull(host.service)
            assertFalse(tun.descriptor.fileDescriptor.valid())
            // The destroyed service's binder still answers, reporting that the agent is not
            // running.
            assertEquals("Aldelia agent not running", (service.onBind(null) as AldeliaVpnService.LocalBinder).getStatus())
        }
    }
}
