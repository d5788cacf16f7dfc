/*
 * Declares the C functions of the aldelia_agent native library, which JNA binds by method name.
 * The library is loaded once, on first use of INSTANCE. Most calls return an Int code, where the
 * adapters treat only 0 as success, and return handles through PointerByReference out-parameters.
 * Each allocating call has a matching _free call. Results typed String? are copied by JNA, while
 * those typed Pointer? must be handed back to aldelia_agent_string_free.
 */
package io.aldelia.aldelia

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

interface AldeliaAgentLibrary : Library {

    fun aldelia_agent_version(): String?

    fun aldelia_agent_init_logging(): Int

    /**
     * On success, config.value receives a handle that must later go to aldelia_agent_config_free.
     */
    fun aldelia_agent_config_load_or_generate(path: String, config: PointerByReference): Int

    fun aldelia_agent_config_free(config: Pointer)

    /**
     * pk is a caller-allocated buffer that the native side writes into.
     */
    fun aldelia_agent_config_id_pk(config: Pointer, pk: ByteArray): Int

    /**
     * count is passed as an int pointer so the native side can write the number of entries into
     * its first slot, next to the list handle in networks.
     */
    fun aldelia_agent_config_networks(
        path: String,
        networks: PointerByReference,
        count: IntArray
    ): Int

    /**
     * index must lie between 0 and the count returned by aldelia_agent_config_networks.
     */
    fun aldelia_agent_network_name(networks: Pointer, index: Int): String?

    fun aldelia_agent_network_url(networks: Pointer, index: Int): String?

    fun aldelia_agent_network_disabled(networks: Pointer, index: Int): Int

    /**
     * Takes back the same count that aldelia_agent_config_networks reported.
     */
    fun aldelia_agent_config_networks_free(networks: Pointer, count: Int)

    /**
     * The add, remove, disable and enable calls work on the config file at path rather than on a
     * loaded config handle.
     */
    fun aldelia_agent_config_network_add(path: String, networkUrl: String): Int

    fun aldelia_agent_config_network_remove(path: String, networkUrl: String): Int

    fun aldelia_agent_config_network_disable(path: String, networkUrl: String): Int

    fun aldelia_agent_config_network_enable(path: String, networkUrl: String): Int

    /**
     * The returned state is read through ControllerAuthState and released with
     * aldelia_agent_controller_auth_state_free.
     */
    fun aldelia_agent_config_controller_auth_state(path: String, state: PointerByReference): Int

    fun aldelia_agent_controller_auth_session_create(
        configPath: String,
        osVersion: String,
        session: PointerByReference
    ): Int

    /**
     * The get-state, login and logout calls each return a new state through the out-parameter, and
     * every one of those states needs its own free.
     */
    fun aldelia_agent_controller_auth_session_get_state(
        session: Pointer,
        state: PointerByReference
    ): Int

    fun aldelia_agent_controller_auth_session_login(
        session: Pointer,
        state: PointerByReference
    ): Int

    fun aldelia_agent_controller_auth_session_logout(
        session: Pointer,
        state: PointerByReference
    ): Int

    /**
     * Reports the flag as an Int rather than a Boolean.
     */
    fun aldelia_agent_controller_auth_session_sync_in_progress(session: Pointer): Int

    fun aldelia_agent_controller_auth_session_free(session: Pointer)

    fun aldelia_agent_controller_auth_state_free(state: Pointer)

    fun aldelia_agent_runtime(runtime: PointerByReference): Int

    fun aldelia_agent_runtime_free(runtime: Pointer)

    fun aldelia_agent_tun_device_create(runtime: Pointer, fd: Int, tunDevice: PointerByReference): Int

    /**
     * newTunDevice may be null.
     */
    fun aldelia_agent_update_tun_device(runtime: Pointer, agent: Pointer, newTunDevice: Pointer?): Int

    fun aldelia_agent_shutdown(runtime: Pointer, agent: Pointer): Int

    fun aldelia_agent_free(agent: Pointer)

    /**
     * On success, agent.value receives the handle that AgentAdapter wraps.
     */
    fun aldelia_agent_start(
        runtime: Pointer,
        config: Pointer,
        configPath: String,
        tunDevice: Pointer?,
        networksChangeCallback: NetworksChangeCallback,
        dnsServers: String,
        osVersion: String,
        agent: PointerByReference
    ): Int

    /**
     * JNA converts these results to Java strings. Nothing here goes through
     * aldelia_agent_string_free, unlike status and network details.
     */
    fun aldelia_agent_network_change_ips(change: Pointer): String?

    fun aldelia_agent_network_change_routes(change: Pointer): String?

    fun aldelia_agent_network_change_dns_server(change: Pointer): String?

    fun aldelia_agent_status(runtime: Pointer, agent: Pointer): Pointer?

    fun aldelia_agent_network_details_json(
        runtime: Pointer,
        agent: Pointer,
        networkUrl: String
    ): Pointer?

    fun aldelia_agent_string_free(value: Pointer)

    companion object {
        // Kotlin's default lazy is synchronized, so the library loads only once even when several
        // threads access INSTANCE; if the library cannot be found, the failure appears on first
        // access.
        val INSTANCE: AldeliaAgentLibrary by lazy {
            Native.load("aldelia_agent", AldeliaAgentLibrary::class.java)
        }
    }
}
