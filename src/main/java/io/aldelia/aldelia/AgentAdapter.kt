/*
 * Wraps a native agent handle so Kotlin code can start, query, retarget and stop it through
 * AldeliaAgentLibrary.INSTANCE. The only way to get an instance is start, which joins the DNS set
 * into one string, adds the OS version and has the native side fill an out-pointer. Every later
 * call except the final free passes both the runtime pointer and the agent pointer. Status and
 * network details come back as native-owned strings, which readOwnedString copies and then
 * releases. The handle stays valid until shutdown(); no method may be called after that.
 */
package io.aldelia.aldelia

import android.os.Build
import android.util.Log
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * Keeping the runtime wrapper here does two things: every agent call can pass runtime.pointer, and
 * the AgentRuntimeAdapter stays reachable, so its finalizer cannot free the runtime while this
 * agent exists.
 */
class AgentAdapter private constructor(
    private val agentPointer: Pointer,
    private val runtime: AgentRuntimeAdapter
) {

    /**
     * Returns null for a null pointer and frees nothing in that case; otherwise copies the
     * NUL-terminated text into a Kotlin String.
     */
    private fun readOwnedString(stringPointer: Pointer?): String? {
        if (stringPointer == null) {
            return null
        }

        return try {
            stringPointer.getString(0)
        } finally {
            // The finally block frees the native string even if the copy throws, so each pointer
            // goes through aldelia_agent_string_free exactly once and must not be touched
            // afterwards.
            AldeliaAgentLibrary.INSTANCE.aldelia_agent_string_free(stringPointer)
        }
    }
    
    /**
     * Gets the raw agent pointer
     */
    val pointer: Pointer
        get() = agentPointer

    /**
     * Shuts down the agent and frees it
     */
    fun shutdown() {
        // Stops the agent before freeing it, because the free releases the memory that the
        // shutdown call still needs.
        AldeliaAgentLibrary.INSTANCE.aldelia_agent_shutdown(runtime.pointer, agentPointer)
        AldeliaAgentLibrary.INSTANCE.aldelia_agent_free(agentPointer)
    }

    /**
     * Updates the TUN device
     */
    fun updateTunDevice(newTunDevice: AgentTunDeviceAdapter?): Int {
        // A null newTunDevice is passed to native code as a null pointer; the native result code
        // is returned unchanged for the caller to check.
        return AldeliaAgentLibrary.INSTANCE.aldelia_agent_update_tun_device(
            runtime.pointer, 
            agentPointer, 
            newTunDevice?.pointer
        )
    }

    /**
     * Gets the status of the agent
     */
    fun getStatus(): String? {
        // Both native failures and read errors are logged and turned into null, so null covers "no
        // status" as well as "failed".
        return try {
            readOwnedString(AldeliaAgentLibrary.INSTANCE.aldelia_agent_status(
                runtime.pointer,
                agentPointer
            ))
        } catch (e: Exception) {
            Log.e("AgentAdapter", "Error getting agent status: ${e.message}", e)
            null
        }
    }

    /**
     * Gets network details for a specific network as JSON string
     */
    fun getNetworkDetails(networkUrl: String): String? {
        return try {
            readOwnedString(AldeliaAgentLibrary.INSTANCE.aldelia_agent_network_details_json(
                runtime.pointer,
                agentPointer,
                networkUrl
            ))
        } catch (e: Exception) {
            Log.e("AgentAdapter", "Error getting network details: ${e.message}", e)
            null
        }
    }

    companion object {
        /**
         * Initializes logging
         */
        fun initLogging(): Int {
            // Returns the native result code as is; nothing here checks it.
            return AldeliaAgentLibrary.INSTANCE.aldelia_agent_init_logging()
        }

        fun osVersion(): String {
            // Trims RELEASE and falls back to the SDK level when it is blank, so " 14 " gives "14"
            // and an empty release gives, say, "34".
            return Build.VERSION.RELEASE
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: Build.VERSION.SDK_INT.toString()
        }

        /**
         * Starts the agent with the given configuration
         */
        fun start(
            runtime: AgentRuntimeAdapter,
            config: AgentConfigAdapter,
            tunDevice: AgentTunDeviceAdapter?,
            networksChangeCallback: NetworksChangeCallback,
            dnsServers: Set<String>
        ): AgentAdapter {
            // Convert Set<String> to comma-separated string
            Log.d("AgentAdapter", "Starting agent with DNS servers: $dnsServers")
            val dnsServersString = dnsServers.joinToString(",")
            Log.d("AgentAdapter", "DNS servers as string: $dnsServersString")
            val osVersion = osVersion()
            
            val agentRef = PointerByReference()
            // JNA only keeps a callback usable while a Java reference to it exists, so the caller
            // must hold networksChangeCallback for as long as the agent runs.
            val resultCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_start(
                runtime.pointer,
                config.pointer,
                config.path,
                tunDevice?.pointer,
                networksChangeCallback,
                dnsServersString,
                osVersion,
                agentRef
            )
            
            // A zero code with a null handle is still treated as failure; when this throws, no
            // AgentAdapter exists and there is nothing to shut down.
            if (resultCode != 0 || agentRef.value == null) {
                throw RuntimeException("Failed to start aldelia_agent with result: $resultCode")
            }
            
            return AgentAdapter(agentRef.value, runtime)
        }
    }

    protected fun finalize() {
        // The native agent is freed by shutdown(), which must be called explicitly
    }
}
