/*
 * Bridges a Flutter method channel to a native agent library called through JNA. register installs
 * a handler that runs each call on a background coroutine, dispatches on the method name, and
 * answers with success or error on the main thread. Config and network-list calls hand native
 * pointers to Dart as Long addresses, which Dart passes back to read entries and later to the
 * matching free call. Controller login calls keep at most one native auth session per config path
 * in a shared map guarded by one lock, creating it on login or logout and freeing it once its
 * reported state no longer needs it.
 */
package io.aldelia.aldelia

import android.util.Log
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles Flutter method channel calls and delegates to the Aldelia Agent library
 */
class AldeliaAgentChannelHandler {
    companion object {
        private val TAG = "AldeliaAgentChannelHandler"
        /**
         * Integer codes reported by the native auth state; controllerAuthStateName turns them into
         * the names Dart sees, and any other value is reported as "failed".
         */
        private const val CONTROLLER_AUTH_STATE_LOGGED_OUT = 0
        private const val CONTROLLER_AUTH_STATE_PENDING = 1
        private const val CONTROLLER_AUTH_STATE_LOGGED_IN = 2
        private const val CONTROLLER_AUTH_STATE_FAILED = 3
        /**
         * Maps a config path to its live native session pointer; it is only read or changed inside
         * synchronized(controllerAuthLock).
         */
        private val controllerAuthSessions = mutableMapOf<String, Pointer>()
        private val controllerAuthLock = Any()

        /**
         * Register the method channel for Aldelia Agent commands
         */
        fun register(messenger: BinaryMessenger) {
            // Dart must open a channel with this exact name for its calls to arrive here.
            val channel = MethodChannel(messenger, "io.aldelia/aldelia_agent")

            // The handler returns at once; the Result is answered later from the coroutine.
            channel.setMethodCallHandler { call, result ->
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        val response = handleMethodCall(call)
                        // Flutter requires MethodChannel.Result to be answered on the main thread,
                        // so both the success and error replies switch back to it.
                        withContext(Dispatchers.Main) {
                            result.success(response)
                        }
                    } catch (t: Throwable) {
                        Log.e(TAG, "Method ${call.method} failed", t)
                        withContext(Dispatchers.Main) {
                            result.error(
                                "NATIVE_ERROR",
                                t.message ?: "Native method failed",
                                Log.getStackTraceString(t)
                            )
                        }
                    }
                }
            }
        }

        /**
         * Handle method calls from Flutter
         */
        private suspend fun handleMethodCall(call: MethodCall): Any? {
            // Unknown names throw instead of calling result.notImplemented(), so Dart sees them as
            // NATIVE_ERROR.
            return when (call.method) {
                "initLogging" -> initAldeliaAgentLogging()
                "getVersion" -> getAldeliaAgentVersion()
                "loadOrGenerateConfig" -> loadOrGenerateConfig(call)
                "getConfigPk" -> getConfigPk(call)
                "freeConfig" -> freeConfig(call)
                "addNetwork" -> addNetwork(call)
                "removeNetwork" -> removeNetwork(call)
                "getNetworks" -> getNetworks(call)
                "getNetworkUrl" -> getNetworkUrl(call)
                "isNetworkDisabled" -> isNetworkDisabled(call)
                "getNetworkName" -> getNetworkName(call)
                "freeNetworks" -> freeNetworks(call)
                "enableNetwork" -> enableNetwork(call)
                "disableNetwork" -> disableNetwork(call)
                "startControllerLogin" -> startControllerLogin(call)
                "getControllerAuthState" -> getControllerAuthState(call)
                "logoutController" -> logoutController(call)
                else -> throw NotImplementedError("Method ${call.method} not implemented")
            }
        }

        // ---------- Init Logging ----------

        /**
         * Initialize Aldelia Agent logging
         */
        private suspend fun initAldeliaAgentLogging(): Boolean {
            try {
                // The native call returns 0 on success; any other code becomes false rather than
                // an error.
                val exitCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_init_logging()
                return exitCode == 0
            } catch (e: Exception) {
                // Only the message of the cause is kept in the rethrown Exception, and that
                // message is what register sends to Dart.
                throw Exception("Failed to initialize Aldelia Agent logging: ${e.message}")
            }
        }

        // ---------- Get Version ----------

        /**
         * Get Aldelia Agent version
         */
        private suspend fun getAldeliaAgentVersion(): String? {
            try {
                return AldeliaAgentLibrary.INSTANCE.aldelia_agent_version()
            } catch (e: Exception) {
                throw Exception("Failed to get Aldelia Agent version: ${e.message}")
            }
        }

        // ---------- Config Management ----------

        /**
         * Load or generate a configuration file
         */
        private suspend fun loadOrGenerateConfig(call: MethodCall): Any {
            try {
                val path = call.argument<String>("path") ?: throw IllegalArgumentException("Path is required")
                // Out parameter that the native call fills with the new config handle.
                val configPtrRef = PointerByReference()

                val exitCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_config_load_or_generate(path, configPtrRef)

                if (exitCode != 0) {
                    throw Exception("Failed to load or generate config: Exit code $exitCode")
                }

                // The handle becomes a raw Long so it can cross the channel; Dart keeps it and
                // passes it back as configPtr to getConfigPk and freeConfig.
                val memoryAddress = Pointer.nativeValue(configPtrRef.value)
                Log.i(TAG, "loadOrGenerateConfig: Returned memory address: $memoryAddress")

                // Return the memory address as a Long
                return memoryAddress
            } catch (e: Exception) {
                // The exit-code exception thrown above is caught here too, so Dart sees the prefix
                // twice, for example "Failed to load or generate config: Failed to load or
                // generate config: Exit code 2".
                throw Exception("Failed to load or generate config: ${e.message}")
            }
        }

        /**
         * Get public key from configuration
         */
        private suspend fun getConfigPk(call: MethodCall): Any {
            try {
                // getPointerArgument accepts Int as well as Long, because the standard codec sends
                // Dart ints that fit in 32 bits as Int.
                val configPtrValue = getPointerArgument(call, "configPtr")

                Log.i(TAG, "getConfigPk: Received memory address: $configPtrValue")

                // Wraps the address Dart sent back; nothing checks that it still points at a live
                // config.
                val configPtr = Pointer(configPtrValue)

                // The native call writes the key into this 32-byte buffer.
                val pk = ByteArray(32)
                val exitCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_config_id_pk(configPtr, pk)

                if (exitCode != 0) {
                    throw Exception("Failed to get public key: Exit code $exitCode")
                }

                // Convert bytes to hex string
                val pkString = pk.joinToString("") { "%02x".format(it) }
                // Each byte gives two lowercase hex digits, so the string has 64 characters; a
                // byte of -1 is formatted as "ff" and a byte of 10 as "0a".
                Log.i(TAG, "getConfigPk: pkString $pkString")

                return pkString
            } catch (e: Exception) {
                throw Exception("Failed to get public key: ${e.message}")
            }
        }

        /**
         * Free configuration resources
         */
        private suspend fun freeConfig(call: MethodCall): Any {
            try {
                val configPtrValue = getPointerArgument(call, "configPtr")
                // createConstant gives an opaque JNA pointer that cannot be read or written, which
                // is enough to hand the address to the free call. After this, Dart's stored
                // address must not be used again.
                val configPtr = Pointer.createConstant(configPtrValue)
                AldeliaAgentLibrary.INSTANCE.aldelia_agent_config_free(configPtr)
                return true
            } catch (e: Exception) {
                throw Exception("Failed to free config: ${e.message}")
            }
        }

        // ---------- Network Management ----------

        /**
         * Add a network to the configuration
         */
        private suspend fun addNetwork(call: MethodCall): Any {
            try {
                val path = call.argument<String>("path") ?: throw IllegalArgumentException("Path is required")
                val networkUrl = call.argument<String>("networkUrl") ?: throw IllegalArgumentException("NetworkUrl is required")

                // Any non-zero exit code becomes false rather than an error, unlike getNetworks,
                // which throws on failure.
                val exitCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_config_network_add(path, networkUrl)
                return exitCode == 0
            } catch (e: Exception) {
                throw Exception("Failed to add network: ${e.message}")
            }
        }

        /**
         * Remove a network from the configuration
         */
        private suspend fun removeNetwork(call: MethodCall): Any {
            try {
                val path = call.argument<String>("path") ?: throw IllegalArgumentException("Path is required")
                val networkUrl = call.argument<String>("networkUrl") ?: throw IllegalArgumentException("NetworkUrl is required")

                // Same contract as addNetwork: true only for exit code 0.
                val exitCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_config_network_remove(path, networkUrl)
                return exitCode == 0
            } catch (e: Exception) {
                throw Exception("Failed to remove network: ${e.message}")
            }
        }

        /**
         * Get list of networks
         */
        private suspend fun getNetworks(call: MethodCall): Any {
            try {
                val path = call.argument<String>("path") ?: throw IllegalArgumentException("Path is required")
                // Out parameters: the native call fills the list handle and writes the entry count
                // into countRef[0].
                val networksPtrRef = PointerByReference()
                val countRef = IntArray(1)

                val exitCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_config_networks(path, networksPtrRef, countRef)

                if (exitCode != 0) {
                    throw Exception("Failed to get networks: Exit code $exitCode")
                }

                // Dart reads entries by index from 0 to count - 1 with getNetworkUrl,
                // isNetworkDisabled and getNetworkName, then passes both values back to
                // freeNetworks.
                return mapOf(
                    "networksPtr" to Pointer.nativeValue(networksPtrRef.value),
                    "count" to countRef[0]
                )
            } catch (e: Exception) {
                throw Exception("Failed to get networks: ${e.message}")
            }
        }

        /**
         * Get network URL by index
         */
        private suspend fun getNetworkUrl(call: MethodCall): Any? {
            try {
                val networksPtrValue = getPointerArgument(call, "networksPtr")
                // The index goes straight to the native call and is not checked against the count
                // here.
                val index = call.argument<Int>("index") ?: throw IllegalArgumentException("Index is required")

                val networksPtr = Pointer(networksPtrValue)
                // The returned String may be null, and it reaches Dart as null; getNetworkName
                // maps null to "" instead.
                return AldeliaAgentLibrary.INSTANCE.aldelia_agent_network_url(networksPtr, index)
            } catch (e: Exception) {
                throw Exception("Failed to get network URL: ${e.message}")
            }
        }

        /**
         * Check if network is disabled
         */
        private suspend fun isNetworkDisabled(call: MethodCall): Any {
            try {
                val networksPtrValue = getPointerArgument(call, "networksPtr")
                val index = call.argument<Int>("index") ?: throw IllegalArgumentException("Index is required")

                val networksPtr = Pointer(networksPtrValue)
                val result = AldeliaAgentLibrary.INSTANCE.aldelia_agent_network_disabled(networksPtr, index)
                // Any non-zero native result counts as disabled.
                return result != 0
            } catch (e: Exception) {
                throw Exception("Failed to get network disabled status: ${e.message}")
            }
        }

        /**
         * Get network name by index
         */
        private suspend fun getNetworkName(call: MethodCall): Any {
            try {
                val networksPtrValue = getPointerArgument(call, "networksPtr")
                val index = call.argument<Int>("index") ?: throw IllegalArgumentException("Index is required")

                val networksPtr = Pointer(networksPtrValue)
                return AldeliaAgentLibrary.INSTANCE.aldelia_agent_network_name(networksPtr, index) ?: ""
            } catch (e: Exception) {
                throw Exception("Failed to get network name: ${e.message}")
            }
        }

        /**
         * Free networks resources
         */
        private suspend fun freeNetworks(call: MethodCall): Any {
            try {
                val networksPtrValue = getPointerArgument(call, "networksPtr")
                // The count goes back to the native free along with the pointer, so Dart should
                // send the same count that getNetworks returned.
                val count = call.argument<Int>("count") ?: throw IllegalArgumentException("Count is required")

                val networksPtr = Pointer.createConstant(networksPtrValue)
                AldeliaAgentLibrary.INSTANCE.aldelia_agent_config_networks_free(networksPtr, count)
                return true
            } catch (e: Exception) {
                throw Exception("Failed to free networks: ${e.message}")
            }
        }

        /**
         * Enable a network in the configuration
         */
        private suspend fun enableNetwork(call: MethodCall): Any {
            try {
                val path = call.argument<String>("path") ?: throw IllegalArgumentException("Path is required")
                val networkUrl = call.argument<String>("networkUrl") ?: throw IllegalArgumentException("NetworkUrl is required")

                val exitCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_config_network_enable(path, networkUrl)
                // true only for exit code 0, as in addNetwork.
                return exitCode == 0
            } catch (e: Exception) {
                throw Exception("Failed to enable network: ${e.message}")
            }
        }

        /**
         * Disable a network in the configuration
         */
        private suspend fun disableNetwork(call: MethodCall): Any {
            try {
                val path = call.argument<String>("path") ?: throw IllegalArgumentException("Path is required")
                val networkUrl = call.argument<String>("networkUrl") ?: throw IllegalArgumentException("NetworkUrl is required")

                val exitCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_config_network_disable(path, networkUrl)
                // true only for exit code 0, as in addNetwork.
                return exitCode == 0
            } catch (e: Exception) {
                throw Exception("Failed to disable network: ${e.message}")
            }
        }

        /**
         * Polls the login state for a config path without starting anything: with no live session
         * it reads the state stored for the config, otherwise it asks the session and frees it
         * once the state is final. A missing configPath and any exception come back as a normal
         * "failed" map rather than a channel error.
         */
        private fun getControllerAuthState(call: MethodCall): Any {
            val configPath = call.argument<String>("configPath")
                ?: return controllerAuthStateMap(
                    CONTROLLER_AUTH_STATE_FAILED,
                    failureMessage = "ConfigPath is required"
                )

            // The lock covers reading the state and releasing the session together, so a
            // concurrent login or logout cannot free the session between the two steps.
            return synchronized(controllerAuthLock) {
                try {
                    val session = controllerAuthSessions[configPath]
                    if (session == null) {
                        // No session is created on this path; only the stored state is read.
                        readPersistedControllerAuthState(configPath)
                    } else {
                        val sessionState = readSessionControllerAuthState(session) { statePtrRef ->
                            AldeliaAgentLibrary.INSTANCE.aldelia_agent_controller_auth_session_get_state(session, statePtrRef)
                        }
                        val representativeState = maybePreferPersistedControllerAuthState(configPath, sessionState)
                        // PENDING keeps the session, and so does LOGGED_IN while a sync is in
                        // progress. LOGGED_OUT and FAILED end it here.
                        if (shouldReleaseControllerAuthSession(session, representativeState.first)) {
                            freeControllerAuthSessionLocked(configPath)
                        }
                        representativeState.second
                    }
                } catch (e: Exception) {
                    // Unlike startControllerLogin, a failure here leaves any session in the map.
                    controllerAuthStateMap(
                        CONTROLLER_AUTH_STATE_FAILED,
                        failureMessage = e.message ?: "Failed to read controller auth state"
                    )
                }
            }
        }

        /**
         * Starts or continues a login through the per-path session, creating it if needed. The
         * session is kept while the state is PENDING or a sync is still running, so later
         * getControllerAuthState calls poll that same native session.
         */
        private fun startControllerLogin(call: MethodCall): Any {
            val configPath = call.argument<String>("configPath")
                ?: return controllerAuthStateMap(
                    CONTROLLER_AUTH_STATE_FAILED,
                    failureMessage = "ConfigPath is required"
                )

            return synchronized(controllerAuthLock) {
                try {
                    // If a session already exists for this path, the login call goes to it rather
                    // than to a new one.
                    val session = getOrCreateControllerAuthSessionLocked(configPath)
                    val sessionState = readSessionControllerAuthState(session) { statePtrRef ->
                        AldeliaAgentLibrary.INSTANCE.aldelia_agent_controller_auth_session_login(session, statePtrRef)
                    }
                    // For example, a native state of PENDING keeps the session, while LOGGED_IN
                    // with no sync in progress frees it.
                    if (shouldReleaseControllerAuthSession(session, sessionState.first)) {
                        freeControllerAuthSessionLocked(configPath)
                    }
                    sessionState.second
                } catch (e: Exception) {
                    // Any failure, including a failed session creation, drops the session, so the
                    // next login starts from a new one.
                    freeControllerAuthSessionLocked(configPath)
                    controllerAuthStateMap(
                        CONTROLLER_AUTH_STATE_FAILED,
                        failureMessage = e.message ?: "Failed to start controller login"
                    )
                }
            }
        }

        /**
         * Logs out through a session, creating one first if none exists, and frees the session
         * afterwards whatever state the logout reports.
         */
        private fun logoutController(call: MethodCall): Any {
            val configPath = call.argument<String>("configPath")
                ?: return controllerAuthStateMap(
                    CONTROLLER_AUTH_STATE_FAILED,
                    failureMessage = "ConfigPath is required"
                )

            return synchronized(controllerAuthLock) {
                try {
                    val session = getOrCreateControllerAuthSessionLocked(configPath)
                    val sessionState = readSessionControllerAuthState(session) { statePtrRef ->
                        AldeliaAgentLibrary.INSTANCE.aldelia_agent_controller_auth_session_logout(session, statePtrRef)
                    }
                    // Freed on success too, so after logout the next state poll reads the stored
                    // state.
                    freeControllerAuthSessionLocked(configPath)
                    sessionState.second
                } catch (e: Exception) {
                    freeControllerAuthSessionLocked(configPath)
                    controllerAuthStateMap(
                        CONTROLLER_AUTH_STATE_FAILED,
                        failureMessage = e.message ?: "Failed to log out"
                    )
                }
            }
        }

        /**
         * Reads the state stored for the config path and returns only the map; callers that need
         * the numeric code compare the "state" name instead.
         */
        private fun readPersistedControllerAuthState(configPath: String): Map<String, Any?> {
            val statePtrRef = PointerByReference()
            val exitCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_config_controller_auth_state(configPath, statePtrRef)
            if (exitCode != 0) {
                throw Exception("Failed to read controller auth state: Exit code $exitCode")
            }

            val statePtr = statePtrRef.value
                ?: throw Exception("Controller auth state pointer is null")

            // The finally block frees the native state struct even when reading it throws.
            // getString copies each string into a Java String, so the returned map holds no native
            // memory.
            try {
                return readControllerAuthState(statePtr).second
            } finally {
                AldeliaAgentLibrary.INSTANCE.aldelia_agent_controller_auth_state_free(statePtr)
            }
        }

        /**
         * Shared by the session operations: operation calls one native session function with the
         * out parameter and returns its exit code. Both the exit code and a null result pointer
         * are turned into exceptions before any read.
         */
        private fun readSessionControllerAuthState(
            session: Pointer,
            operation: (PointerByReference) -> Int
        ): Pair<Int, Map<String, Any?>> {
            val statePtrRef = PointerByReference()
            val exitCode = operation(statePtrRef)
            if (exitCode != 0) {
                throw Exception("Failed to read controller auth state: Exit code $exitCode")
            }

            val statePtr = statePtrRef.value
                ?: throw Exception("Controller auth state pointer is null")

            try {
                return readControllerAuthState(statePtr)
            } finally {
                AldeliaAgentLibrary.INSTANCE.aldelia_agent_controller_auth_state_free(statePtr)
            }
        }

        /**
         * Returns the raw state code, which callers use to decide whether to release the session,
         * paired with the map sent to Dart. A null string pointer in the struct becomes a null map
         * value.
         */
        private fun readControllerAuthState(statePtr: Pointer): Pair<Int, Map<String, Any?>> {
            val stateStruct = ControllerAuthState(statePtr)
            stateStruct.read()

            val displayLoginEmail = stateStruct.display_login_email?.getString(0)
            val verificationUrl = stateStruct.verification_url?.getString(0)
            val failureMessage = stateStruct.failure_message?.getString(0)

            return stateStruct.state to controllerAuthStateMap(
                state = stateStruct.state,
                displayLoginEmail = displayLoginEmail,
                verificationUrl = verificationUrl,
                failureMessage = failureMessage
            )
        }

        /**
         * While the in-memory session is PENDING, prefer a persisted LOGGED_IN state if one exists.
         */
        private fun maybePreferPersistedControllerAuthState(
            configPath: String,
            sessionState: Pair<Int, Map<String, Any?>>
        ): Pair<Int, Map<String, Any?>> {
            // Only PENDING is ever replaced; any other session state is returned unchanged.
            if (sessionState.first != CONTROLLER_AUTH_STATE_PENDING) {
                return sessionState
            }

            return try {
                val persistedState = readPersistedControllerAuthState(configPath)
                // Compared by name because readPersistedControllerAuthState returns only the map.
                // If the session says PENDING and the stored state says "loggedIn", the pair
                // becomes LOGGED_IN with the stored map, so the caller then frees the session
                // unless a sync is still running.
                if (persistedState["state"] == "loggedIn") {
                    CONTROLLER_AUTH_STATE_LOGGED_IN to persistedState
                } else {
                    sessionState
                }
            } catch (_: Exception) {
                // Failing to read the stored state is not an error here; the session's own state
                // is used.
                sessionState
            }
        }

        private fun controllerAuthStateMap(
            state: Int,
            displayLoginEmail: String? = null,
            verificationUrl: String? = null,
            failureMessage: String? = null
        ): Map<String, Any?> {
            // The map always has these four keys; absent values are present as null.
            return mapOf(
                "state" to controllerAuthStateName(state),
                "displayLoginEmail" to displayLoginEmail,
                "verificationUrl" to verificationUrl,
                "failureMessage" to failureMessage
            )
        }

        private fun controllerAuthStateName(state: Int): String {
            // For example, 3 or any unknown value such as 7 is reported as "failed".
            return when (state) {
                CONTROLLER_AUTH_STATE_LOGGED_OUT -> "loggedOut"
                CONTROLLER_AUTH_STATE_PENDING -> "pending"
                CONTROLLER_AUTH_STATE_LOGGED_IN -> "loggedIn"
                else -> "failed"
            }
        }

        /**
         * Must be called while holding controllerAuthLock; every caller does so inside
         * synchronized.
         */
        private fun getOrCreateControllerAuthSessionLocked(configPath: String): Pointer {
            val existingSession = controllerAuthSessions[configPath]
            if (existingSession != null) {
                return existingSession
            }

            val sessionPtrRef = PointerByReference()
            val exitCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_controller_auth_session_create(
                configPath,
                AgentAdapter.osVersion(),
                sessionPtrRef
            )
            if (exitCode != 0) {
                throw Exception("Failed to create controller auth session: Exit code $exitCode")
            }

            // The map is updated only after a successful create, so a failed create leaves no
            // entry for this path.
            val sessionPtr = sessionPtrRef.value
                ?: throw Exception("Controller auth session pointer is null")
            controllerAuthSessions[configPath] = sessionPtr
            return sessionPtr
        }

        /**
         * true means the caller should free the session. PENDING keeps it, LOGGED_IN keeps it
         * while the native sync check returns non-zero, and LOGGED_OUT, FAILED and unknown codes
         * free it.
         */
        private fun shouldReleaseControllerAuthSession(session: Pointer, state: Int): Boolean {
            return when (state) {
                CONTROLLER_AUTH_STATE_PENDING -> false
                CONTROLLER_AUTH_STATE_LOGGED_IN ->
                    AldeliaAgentLibrary.INSTANCE.aldelia_agent_controller_auth_session_sync_in_progress(session) == 0
                else -> true
            }
        }

        private fun freeControllerAuthSessionLocked(configPath: String) {
            // The entry is removed before the native free, and an absent path returns at once, so
            // a session pointer is freed through this map at most once.
            val session = controllerAuthSessions.remove(configPath) ?: return
            AldeliaAgentLibrary.INSTANCE.aldelia_agent_controller_auth_session_free(session)
        }

        private fun getPointerArgument(call: MethodCall, key: String): Long {
            // Null and any other type, such as Double or String, raise IllegalArgumentException,
            // which the calling method wraps with its own message.
            return when (val value = call.argument<Any>(key)) {
                is Long -> value
                is Int -> value.toLong()
                else -> throw IllegalArgumentException("$key is required and must be a number")
            }
        }
    }
}
