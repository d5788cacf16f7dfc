/*
 * Wraps a pointer received through NetworksChangeCallback and reads the IPs, routes and DNS server
 * from it. Nothing is cached: each property read calls into native code again. Each read is valid
 * only while the native side keeps that pointer alive.
 */
package io.aldelia.aldelia

import com.sun.jna.Pointer

class AgentNetworkChangeAdapter private constructor(
    private val networkChangePointer: Pointer
) {
    /**
     * Null when the native function returns a null string pointer.
     */
    val ips: String? 
        get() = AldeliaAgentLibrary.INSTANCE.aldelia_agent_network_change_ips(networkChangePointer)
    
    val routes: String? 
        get() = AldeliaAgentLibrary.INSTANCE.aldelia_agent_network_change_routes(networkChangePointer)
    
    val dnsServer: String? 
        get() = AldeliaAgentLibrary.INSTANCE.aldelia_agent_network_change_dns_server(networkChangePointer)
    
    val pointer: Pointer
        get() = networkChangePointer
    
    companion object {
        /**
         * Creates a new network change adapter
         */
        fun create(networkChangePointer: Pointer): AgentNetworkChangeAdapter {
            // Only wraps the pointer; it makes no native call and does no null check.
            return AgentNetworkChangeAdapter(networkChangePointer)
        }
    }
    
    /**
     * No manual cleanup needed for the callback
     */
}
