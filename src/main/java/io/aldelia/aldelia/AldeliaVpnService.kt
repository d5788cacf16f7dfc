package io.aldelia.aldelia

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.util.concurrent.Executors

/**
 * VPN Service which controls the aldelia-agent
 */
class AldeliaVpnService : VpnService() {

    companion object {
        private const val TAG = "AldeliaVpnService"

        const val ACTION_START_VPN = "io.aldelia.aldelia.START_VPN"
        const val ACTION_STOP_VPN = "io.aldelia.aldelia.STOP_VPN"
    }

    private var isRunning = false
    private var vpnInterface: ParcelFileDescriptor? = null
    private var agentAdapter: AgentAdapter? = null
    private var configAdapter: AgentConfigAdapter? = null
    private var runtimeAdapter: AgentRuntimeAdapter? = null
    private var tunDeviceAdapter: AgentTunDeviceAdapter? = null
    /**
     * Native code may call the agent's callback while the agent runs, so JNA needs it kept here.
     */
    private var networksChangeCallback: NetworksChangeCallback? = null

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var physicalDnsServers = setOf<String>()
    private var privateDnsServer: String? = null
    private var agentIps = setOf<String>()
    private var agentRoutes = setOf<String>()
    private var agentDnsServer: String? = null
    /**
     * A single thread runs TUN rebuilds one at a time, in the order they were scheduled, so two
     * rebuilds never close and establish interfaces at the same time.
     */
    private val tunUpdateExecutor = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate() called")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand() called - Intent: $intent, Flags: $flags, StartId: $startId")

        // A null intent or an unknown action starts nothing but still returns START_STICKY.
        when (intent?.action) {
            ACTION_START_VPN -> {
                startVpn()
            }

            ACTION_STOP_VPN -> {
                stopVpn()
                // START_NOT_STICKY keeps the system from recreating the service after an explicit
                // stop.
                return START_NOT_STICKY
            }
        }

        return START_STICKY
    }

    inner class LocalBinder : Binder() {
        // Both run under the service's lock, so a stop cannot free the agent while it is asked.
        fun getStatus(): String = synchronized(this@AldeliaVpnService) {
            if (isRunning && agentAdapter != null) {
                val status = agentAdapter?.getStatus()
                // A null or empty agent status is reported as "Running".
                if (status.isNullOrEmpty()) {
                    "Running"
                } else {
                    status
                }
            } else {
                "Aldelia agent not running"
            }
        }

        fun getNetworkDetails(networkUrl: String): String? = synchronized(this@AldeliaVpnService) {
            if (isRunning && agentAdapter != null) {
                agentAdapter?.getNetworkDetails(networkUrl)
            } else {
                null
            }
        }
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder {
        Log.d(TAG, "onBind() called")
        return binder
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy() called")
        stopVpn()
        tunUpdateExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * The system calls this when VPN permission is withdrawn or another VPN takes over, and the
     * tunnel is torn down in the same way as a stop.
     */
    override fun onRevoke() {
        Log.d(TAG, "onRevoke() called")
        stopVpn()
        super.onRevoke()
    }

    @Synchronized
    private fun startVpn() {
        Log.d(TAG, "startVpn() called")

        // A repeated start intent must not build a second interface or agent.
        if (isRunning) {
            Log.d(TAG, "VPN is already running")
            return
        }

        try {
            // Initialize DNS servers first (before configuring VPN)
            updateDnsConfiguration()
            Log.d(TAG, "Current DNS servers: $physicalDnsServers")

            // On a first start agentIps is empty, so the interface gets the placeholder address.
            // Real addresses arrive later through handleNetworkChange. Exceptions from here reach
            // the catch below, which runs stopVpn.
            vpnInterface = configureVpnInterface()

            // Set up network monitoring for change detection
            setupNetworkMonitoring()

            if (vpnInterface != null) {
                // isRunning becomes true before the agent exists, so readers also check
                // agentAdapter.
                isRunning = true
                Log.d(TAG, "VPN Interface successfully created: ${vpnInterface!!.fd}")

                val file = File(getExternalFilesDir(null), "config.yml")
                configAdapter = AgentConfigAdapter.create(file.absolutePath)
                Log.d(TAG, "Configuration loaded from: ${file.absolutePath}")

                runtimeAdapter = AgentRuntimeAdapter.create()
                Log.d(TAG, "Runtime created")

                // startAgent catches its own errors and stops the VPN itself when the agent fails
                // to start.
                startAgent()

            } else {
                Log.e(TAG, "Error creating VPN interface")
                cleanupNetworkMonitoring()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting VPN: ${e.message}", e)
            stopVpn()
        }
    }

    private fun configureVpnInterface(): ParcelFileDescriptor? {
        Log.d(TAG, "Configuring VPN interface")
        return try {
            val builder = Builder()
            builder.setSession("aldelia")

            builder.allowFamily(OsConstants.AF_INET)
            builder.setMtu(1280) // minIPv6MTU

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 a VPN counts as metered unless marked otherwise.
                builder.setMetered(false)
            }

            // Configure VPN address(es)
            if (agentIps.isNotEmpty()) {
                for (ip in agentIps) {
                    val networkInfo = parseNetworkString(ip)
                    if (networkInfo != null) {
                        val (address, prefixLength) = networkInfo
                        builder.addAddress(address, prefixLength)
                        Log.d(TAG, "Added VPN address: $address/$prefixLength (mask: ${calculateSubnetMask(prefixLength)})")
                    } else {
                        Log.w(TAG, "Failed to parse IP: $ip, skipping")
                    }
                }
            } else {
                // establish needs an address before the agent has reported any IPs. A /32 adds no
                // route, so no traffic is steered into the tunnel by this address alone.
                builder.addAddress("198.18.0.1", 32) // dummy
                Log.d(TAG, "Added placeholder VPN address: 198.18.0.1/32")
            }

            // Configure VPN routes
            if (agentRoutes.isNotEmpty()) {
                for (route in agentRoutes) {
                    val routeInfo = parseNetworkString(route)
                    if (routeInfo != null) {
                        val (address, prefixLength) = routeInfo
                        builder.addRoute(address, prefixLength)
                        Log.d(TAG, "Added VPN route: $address/$prefixLength")
                    } else {
                        Log.w(TAG, "Failed to parse route: $route, skipping")
                    }
                }
            }

            // Configure DNS server (only if no Private DNS is configured)
            // If Private DNS is detected, we skip configuring DNS for the TUN interface
            // to avoid "No Internet connection" issues in Android's connectivity checks
            if (privateDnsServer != null) {
                Log.i(TAG, "Private DNS server detected ($privateDnsServer) - skipping DNS configuration for TUN interface to ensure compatibility. Otherwise Android states the Network has no Internet connection.")
            } else {
                // No Private DNS configured - use the DNS server from network change if available
                if (agentDnsServer != null) {
                    builder.addDnsServer(agentDnsServer!!)
                    Log.d(TAG, "Added DNS server: $agentDnsServer")
                } else {
                    Log.d(TAG, "No DNS server available from network state")
                }
            }

            // establish returns null when the app is not, or no longer, prepared through
            // VpnService.prepare. Callers check for null.
            builder.establish()
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring VPN interface: ${e.message}", e)
            // The error is logged here and rethrown, so startVpn or updateAgentTunDevice decides
            // the cleanup.
            throw e
        }
    }

    /**
     * This is reached from onDestroy, onRevoke, a stop intent and a failed start, so it can run
     * more than once. Every step null-checks and clears its field.
     */
    @Synchronized
    private fun stopVpn() {
        Log.d(TAG, "stopVpn() called")

        // This is cleared first so that rebuilds already queued on tunUpdateExecutor, and late
        // network callbacks, return early instead of establishing a new interface during shutdown.
        isRunning = false

        // Clean up network monitoring
        cleanupNetworkMonitoring()

        // The agent's TUN adapter was created from vpnInterface's descriptor, so the agent is shut
        // down before that descriptor is closed.
        stopAgent()

        vpnInterface?.let {
            try {
                it.close()
                Log.d(TAG, "VPN Interface closed")
            } catch (e: Exception) {
                Log.e(TAG, "Error closing VPN interface: ${e.message}", e)
            }
        }
        vpnInterface = null

        Log.d(TAG, "VPN Interface prepared for next start")

        try {
            stopSelf()
            Log.d(TAG, "VPN Service stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping VPN service: ${e.message}", e)
        }
    }

    private fun startAgent() {
        try {
            Log.d(TAG, "Starting aldelia agent...")

            // Create TUN device adapter if VPN interface is available
            tunDeviceAdapter = vpnInterface?.let { vpnIf ->
                val fd = vpnIf.fd
                // runtimeAdapter is always assigned in startVpn before startAgent is called.
                AgentTunDeviceAdapter.create(runtimeAdapter!!, fd).also {
                    Log.d(TAG, "TunDeviceAdapter created with fd: $fd")
                }
            } ?: run {
                Log.d(TAG, "Starting agent without TUN interface (vpnInterface is null)")
                null
            }

            val networksChangeCallback = NetworksChangeCallback { networkChange ->
                Log.d(TAG, "Network change detected")
                val networkData = AgentNetworkChangeAdapter.create(networkChange)
                Log.d(TAG, "  IPs: ${networkData.ips}")
                Log.d(TAG, "  Routes: ${networkData.routes}")
                Log.d(TAG, "  DNS Server: ${networkData.dnsServer}")

                handleNetworkChange(networkData)
            }
            this.networksChangeCallback = networksChangeCallback

            // Use the existing configAdapter that was already loaded in startVpn()
            agentAdapter = AgentAdapter.start(
                runtimeAdapter!!,
                configAdapter!!,
                tunDeviceAdapter,
                networksChangeCallback,
                physicalDnsServers,
            )

            // The agent may run without a TUN device when the interface could not be created.
            val hasTun = tunDeviceAdapter != null
            Log.d(TAG, "Agent started successfully ${if (hasTun) "with TUN interface" else "without TUN interface"}")

            Log.i(TAG, "Aldelia Agent started with pointer: ${agentAdapter?.pointer}")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to start aldelia agent: ${e.message}", e)
            stopVpn()
        }
    }

    private fun stopAgent() {
        Log.d(TAG, "stopAgent() called")

        agentAdapter?.let { agent ->
            try {
                val result = agent.shutdown()
                Log.d(TAG, "Aldelia agent shutdown with result: $result")
            } catch (e: Exception) {
                Log.e(TAG, "Error shutting down aldelia agent: ${e.message}", e)
            }
        }
        // The field is cleared even if shutdown threw, so a later start does not find a stale
        // agent.
        agentAdapter = null
        networksChangeCallback = null
    }

    @Synchronized
    private fun updateAgentTunDevice() {
        Log.d(TAG, "updateAgentTunDevice() called")

        // This runs on tunUpdateExecutor and can start after stopVpn, so all state is checked
        // again here.
        if (!isRunning) {
            Log.w(TAG, "Cannot update TUN device: VPN service is not running")
            return
        }

        val agent = agentAdapter
        if (agent == null) {
            Log.w(TAG, "Cannot update TUN device: Agent is null")
            return
        }

        if (runtimeAdapter == null) {
            Log.w(TAG, "Cannot update TUN device: Runtime adapter is null")
            return
        }

        // The agent uses the old interface's descriptor until it is handed the new TUN device (or
        // none), so the old interface is closed only then. After a failure below the agent keeps
        // the old one, and so does vpnInterface.
        val oldVpnInterface = vpnInterface
        val closeOldVpnInterface = {
            oldVpnInterface?.let {
                try {
                    it.close()
                    Log.d(TAG, "Old VPN interface closed")
                } catch (e: Exception) {
                    Log.e(TAG, "Error closing old VPN interface: ${e.message}", e)
                }
            }
        }

        // Handle empty IPs case - remove TUN device from agent
        if (agentIps.isEmpty()) {
            // An empty IP set means the agent has no addresses. The agent is detached from any TUN
            // device, and the interface is closed.
            Log.d(TAG, "No IPs available - removing TUN device from agent")
            try {
                val result = agent.updateTunDevice(null)
                // A result of 0 means success. On any other result tunDeviceAdapter keeps its
                // previous value.
                if (result == 0) {
                    tunDeviceAdapter = null
                    closeOldVpnInterface()
                    vpnInterface = null
                    Log.d(TAG, "TUN device removed from agent successfully")
                } else {
                    Log.e(TAG, "Failed to remove TUN device from agent with result: $result")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error removing TUN device from agent: ${e.message}", e)
            }
            return
        }

        // Create new VPN interface with updated network data from the agent's current state
        try {
            Log.d(TAG, "Creating new VPN interface with current network data...")

            // Create a fresh VPN interface with the updated agentIps/agentRoutes/agentDnsServer
            val newVpnInterface = configureVpnInterface()
            // configureVpnInterface reads agentIps, agentRoutes, agentDnsServer and
            // privateDnsServer, which callers assign before scheduling this task.
            if (newVpnInterface == null) {
                Log.e(TAG, "Failed to create new VPN interface")
                return
            }

            // Store the new VPN interface
            vpnInterface = newVpnInterface
            Log.d(TAG, "New VPN interface created: ${newVpnInterface.fd}")

            // Create new TUN device adapter with the new interface
            val fd = newVpnInterface.fd
            // runtimeAdapter was checked for null at the top of this method.
            val newTunDeviceAdapter = AgentTunDeviceAdapter.create(runtimeAdapter!!, fd)
            Log.d(TAG, "New TunDeviceAdapter created with fd: $fd")

            // Update the agent with the new TUN device
            val result = agent.updateTunDevice(newTunDeviceAdapter)
            if (result == 0) {
                tunDeviceAdapter = newTunDeviceAdapter
                closeOldVpnInterface()
                Log.d(TAG, "Agent TUN device updated successfully")
            } else {
                Log.e(TAG, "Failed to update agent TUN device with result: $result")
                // Clean up the VPN interface if the update failed
                newVpnInterface.close()
                vpnInterface = oldVpnInterface
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating agent TUN device: ${e.message}", e)
            // Clean up on error: a new interface is closed, and the agent keeps the old one.
            if (vpnInterface !== oldVpnInterface) vpnInterface?.close()
            vpnInterface = oldVpnInterface
        }
    }

    private fun parseNetworkString(networkString: String): Pair<String, Int>? {
        return try {
            val parts = networkString.trim().split("/")
            if (parts.size == 2) {
                val address = parts[0].trim()
                val prefixLength = parts[1].trim().toInt()

                // Validate prefix length
                if (prefixLength in 0..32) {
                    Pair(address, prefixLength)
                } else {
                    Log.w(TAG, "Invalid prefix length: $prefixLength (must be 0-32)")
                    null
                }
            } else {
                Log.w(TAG, "Invalid network format: $networkString (expected: ip/prefix)")
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse network string: $networkString - ${e.message}")
            null
        }
    }

    private fun calculateSubnetMask(prefixLength: Int): String {
        val mask = (0xFFFFFFFFL shl (32 - prefixLength)).toInt()
        // shr on a negative Int copies the sign bit into the top bits, so each octet is masked
        // with 0xFF to stay in 0..255.
        return "${(mask shr 24) and 0xFF}.${(mask shr 16) and 0xFF}.${(mask shr 8) and 0xFF}.${mask and 0xFF}"
    }

    /**
     * Handle network changes detected by the agent's monitoring
     */
    private fun handleNetworkChange(change: AgentNetworkChangeAdapter) {
        try {
            Log.d(TAG, "Processing network change...")

            // Check if VPN service is still running
            if (!isRunning) {
                Log.d(TAG, "Service not running - ignoring network change")
                return
            }

            // Parse IPs, Routes, and DNS server from network change
            val newIps = change.ips?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
            val newRoutes = change.routes?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
            val newDnsServer = change.dnsServer?.trim()?.takeIf { it.isNotEmpty() && it != "0.0.0.0" }

            Log.d(TAG, "Current Agent IPs: $agentIps")
            Log.d(TAG, "New Agent IPs: $newIps")
            Log.d(TAG, "Current Agent Routes: $agentRoutes")
            Log.d(TAG, "New Agent Routes: $newRoutes")
            Log.d(TAG, "Current Agent DNS Server: $agentDnsServer")
            Log.d(TAG, "New Agent DNS Server: $newDnsServer")

            // Check if anything actually changed
            val ipsChanged = agentIps != newIps
            val routesChanged = agentRoutes != newRoutes
            val dnsChanged = agentDnsServer != newDnsServer

            if (!ipsChanged && !routesChanged && !dnsChanged) {
                Log.d(TAG, "No actual network changes detected (IPs, Routes, DNS) - skipping TUN device update")
                return
            }

            Log.d(TAG, "Network change detected - IPs changed: $ipsChanged, Routes changed: $routesChanged, DNS changed: $dnsChanged")

            if (ipsChanged) {
                val addedIps = newIps - agentIps
                val removedIps = agentIps - newIps

                if (addedIps.isNotEmpty()) {
                    Log.d(TAG, "Added Agent IPs: $addedIps")
                }
                if (removedIps.isNotEmpty()) {
                    Log.d(TAG, "Removed Agent IPs: $removedIps")
                }
            }

            if (routesChanged) {
                val addedRoutes = newRoutes - agentRoutes
                val removedRoutes = agentRoutes - newRoutes

                if (addedRoutes.isNotEmpty()) {
                    Log.d(TAG, "Added Agent Routes: $addedRoutes")
                }
                if (removedRoutes.isNotEmpty()) {
                    Log.d(TAG, "Removed Agent Routes: $removedRoutes")
                }
            }

            if (dnsChanged) {
                Log.d(TAG, "Agent DNS Server changed from '$agentDnsServer' to '$newDnsServer'")
            }

            // Update IPs, Routes, and DNS server
            agentIps = newIps
            agentRoutes = newRoutes
            agentDnsServer = newDnsServer

            // Update the agent's TUN device asynchronously
            // If there are no IPs, updateAgentTunDevice() will close the interface and remove the TUN device
            // If there are IPs, it will create a new interface with the updated network data
            if (isRunning) {
                Log.d(TAG, "Scheduling TUN device update due to network change...")
                tunUpdateExecutor.execute {
                    updateAgentTunDevice()
                }
            } else {
                Log.d(TAG, "Service stopped - skipping TUN device update")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error handling network change: ${e.message}", e)
            // Don't crash the service on network change errors
        }
    }

    /**
     * Extract DNS configuration from link properties.
     * Returns both regular DNS servers and Private DNS server (if available).
     *
     * @param linkProperties The link properties to extract DNS from
     * @return Pair of regular DNS servers and optional Private DNS server
     */
    private fun extractDnsConfiguration(linkProperties: LinkProperties): Pair<List<String>, String?> {
        val dnsServers = mutableListOf<String>()
        linkProperties.dnsServers.forEach { dns ->
            try {
                // An address that fails to convert is skipped, and the rest are kept.
                dnsServers.add(dns.hostAddress)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to add DNS address: $dns", e)
            }
        }

        // Check for Private DNS (Android 9+ / API 28+)
        var privateDnsServerName: String? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // This is non-null only when Private DNS is set to a specific hostname. Automatic mode
            // yields null.
            privateDnsServerName = linkProperties.privateDnsServerName
            if (privateDnsServerName != null) {
                Log.d(TAG, "Private DNS server detected: $privateDnsServerName")
            } else {
                Log.d(TAG, "No Private DNS server configured")
            }
        }

        return Pair(dnsServers, privateDnsServerName)
    }

    /**
     * Update DNS servers from current network (initial DNS retrieval)
     */
    private fun updateDnsConfiguration() {
        val cm = getSystemService(ConnectivityManager::class.java)
        if (cm == null) {
            Log.w(TAG, "ConnectivityManager is null")
            return
        }

        val activeNetwork = cm.activeNetwork
        if (activeNetwork == null) {
            Log.w(TAG, "No active network found")
            return
        }

        val linkProperties = cm.getLinkProperties(activeNetwork)
        if (linkProperties == null) {
            Log.w(TAG, "No link properties found for active network")
            return
        }

        val (dnsServers, privateDns) = extractDnsConfiguration(linkProperties)
        // On any early return above, the previous values (initially empty and null) are kept.
        physicalDnsServers = dnsServers.toSet()
        privateDnsServer = privateDns

    }

    /**
     * Set up network monitoring for DNS server changes
     */
    private fun setupNetworkMonitoring() {
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        if (connectivityManager == null) {
            Log.w(TAG, "ConnectivityManager is null, cannot set up network monitoring")
            return
        }

        // NOT_VPN keeps this service's own tunnel out of the matches. The transport types are
        // alternatives: Wi-Fi, cellular or Ethernet each satisfy the request.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network available: $network")
                // The first callback compares against the values read in updateDnsConfiguration,
                // so an unchanged network does not cause a rebuild.
                checkDnsServers(network)
            }

            // Stored DNS state is left as is until another network reports its link properties.
            override fun onLost(network: Network) {
                Log.d(TAG, "Network lost: $network")
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties
            ) {
                Log.d(TAG, "Link properties changed: $network")
                checkDnsServers(network)
            }
        }

        try {
            connectivityManager?.requestNetwork(networkRequest, networkCallback!!)
            Log.d(TAG, "Network monitoring set up successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set up network monitoring", e)
        }
    }

    /**
     * Check and log DNS servers for a specific network.
     * If the physical or Private DNS configuration changed, the state is updated
     * and a TUN device update is scheduled while the service is running.
     */
    private fun checkDnsServers(network: Network) {
        val linkProperties = connectivityManager?.getLinkProperties(network)
        if (linkProperties == null) {
            Log.w(TAG, "No link properties found for network: $network")
            return
        }

        val (dnsServers, currentPrivateDnsServer) = extractDnsConfiguration(linkProperties)
        val currentDnsServers = dnsServers.toSet()

        Log.d(TAG, "DNS servers for network $network:")
        dnsServers.forEach { dns ->
            Log.d(TAG, "  - $dns")
        }
        currentPrivateDnsServer?.let { privateDns ->
            Log.d(TAG, "  - Private DNS: $privateDns")
        }

        // Compare with previous DNS servers and private DNS
        val dnsServersChanged = physicalDnsServers != currentDnsServers
        val privateDnsChanged = privateDnsServer != currentPrivateDnsServer

        if (dnsServersChanged || privateDnsChanged) {
            Log.d(TAG, "DNS configuration changed!")
            if (dnsServersChanged) {
                Log.d(TAG, "  Physical DNS servers changed:")
                Log.d(TAG, "    Previous: $physicalDnsServers")
                Log.d(TAG, "    New: $currentDnsServers")
            }
            if (privateDnsChanged) {
                Log.d(TAG, "  Private DNS server changed:")
                Log.d(TAG, "    Previous: $privateDnsServer")
                Log.d(TAG, "    New: $currentPrivateDnsServer")
            }

            physicalDnsServers = currentDnsServers
            privateDnsServer = currentPrivateDnsServer

            // Reconfigure TUN device to update DNS server forwarding
            if (isRunning) {
                Log.d(TAG, "Scheduling TUN device update due to DNS server change...")
                tunUpdateExecutor.execute {
                    updateAgentTunDevice()
                }
            }

        } else {
            Log.d(TAG, "Physical DNS servers unchanged: $currentDnsServers")
        }
    }

    /**
     * Clean up network monitoring
     */
    private fun cleanupNetworkMonitoring() {
        networkCallback?.let { callback ->
            try {
                // This must be the same callback instance that was passed to requestNetwork.
                connectivityManager?.unregisterNetworkCallback(callback)
                Log.d(TAG, "Network monitoring cleaned up")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister network callback", e)
            }
        }
        networkCallback = null
    }
}
