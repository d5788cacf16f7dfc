/*
 * Bridges a Flutter method channel to the Android VPN permission flow and to the app's VPN
 * service. register stores the context and routes each call: configureVpn runs at once on the
 * calling thread and may finish later through onActivityResult, while every other method runs in a
 * coroutine on the default dispatcher and replies on the main thread. Connect and disconnect send
 * start or stop intents to the service. The status and network queries first check permission with
 * VpnService.prepare, then bind to the service, call its local binder and unbind. All state sits
 * in the companion object, so register must run before any call, and at most one permission reply
 * is held at a time.
 */
package io.aldelia.aldelia

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The class holds no instance state; everything lives in the companion object and is shared
 * process-wide.
 */
class VpnChannelHandler {
    companion object {
        /**
         * Upper bound on waiting for the service connection in bindVpnService; after 5,000 ms the
         * bind is cancelled and the query returns its fallback value ("notRunning" or null).
         */
        private const val SERVICE_BIND_TIMEOUT_MS = 5_000L

        /**
         * Set only by register; every handler throws IllegalStateException("Context not
         * available") while it is null. configureVpn can only open the permission screen when this
         * context is an Activity.
         */
        private var applicationContext: Context? = null
        /**
         * Reply held between configureVpn starting the permission activity and onActivityResult
         * answering it; only one is kept, so a newer request errors out the older one.
         */
        private var vpnConfigureResult: MethodChannel.Result? = null
        /**
         * Request code passed to startActivityForResult; onActivityResult ignores results carrying
         * any other code.
         */
        private const val VPN_REQUEST_CODE = 1
        internal const val TAG = "VpnChannelHandler"

        fun register(messenger: BinaryMessenger, context: Context) {
            applicationContext = context
            val channel = MethodChannel(messenger, "io.aldelia/vpn")
            // configureVpn stays on the calling thread because it may start an activity and keep
            // its reply open; everything else goes through handleMethodCall off the main thread.
            channel.setMethodCallHandler { call, result ->
                if (call.method == "configureVpn") {
                    configureVpn(call, result)
                } else {
                    // A fresh scope for each call, not tied to any lifecycle; the reply is sent on
                    // Dispatchers.Main whether the call succeeded or threw.
                    CoroutineScope(Dispatchers.Default).launch {
                        try {
                            val resultValue = handleMethodCall(call)
                            withContext(Dispatchers.Main) {
                                result.success(resultValue)
                            }
                        } catch (e: Throwable) {
                            Log.e(TAG, "Method ${call.method} failed", e)
                            withContext(Dispatchers.Main) {
                                // Every failure reaches Dart with the same code, VPN_ERROR; for
                                // example, connectVpn without a context arrives with the message
                                // "Failed to connect VPN: Context not available".
                                result.error("VPN_ERROR", e.message ?: "Unknown VPN error", null)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Maps a method name to its suspend handler, and register passes the returned value to
         * result.success. getNetworkDetails expects the raw arguments to be a single String, so a
         * map, null or any other type fails requireNotNull with IllegalArgumentException. Unknown
         * names throw NotImplementedError, an Error rather than an Exception, which register still
         * catches because it catches Throwable.
         */
        internal suspend fun handleMethodCall(call: MethodCall): Any? =
            when (call.method) {
                "connectVpn" -> connectVpn()
                "disconnectVpn" -> disconnectVpn()
                "getVpnStatus" -> getVpnStatus()
                "getAgentStatus" -> getAgentStatus()
                "getNetworkDetails" -> getNetworkDetails(
                    requireNotNull(call.arguments as? String) {
                        "networkUrl argument is required"
                    }
                )
                else -> throw NotImplementedError("Method ${call.method} not implemented")
            }

        /**
         * Answers the pending configureVpn reply only for VPN_REQUEST_CODE. The pending reply is
         * cleared after use, so a repeated or late result with the same code finds nothing and
         * does nothing.
         */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == VPN_REQUEST_CODE) {
                Log.d(TAG, "onActivityResult: VPN permission request result: $resultCode")
                vpnConfigureResult?.let { result ->
                    if (resultCode == Activity.RESULT_OK) {
                        Log.d(TAG, "onActivityResult: VPN permission granted")
                        result.success(true)
                    } else {
                        Log.d(TAG, "onActivityResult: VPN permission denied")
                        result.error("VPN_PERMISSION_DENIED", "VPN permission was denied by user", "User denied VPN permission")
                    }
                    vpnConfigureResult = null
                }
            }
        }

        /**
         * Replies true right away when VpnService.prepare returns null, meaning consent was
         * already given; otherwise the reply stays open until onActivityResult. Exceptions, such
         * as a missing context, are reported as VPN_ERROR with the exception message in the
         * details field.
         */
        private fun configureVpn(call: MethodCall, result: MethodChannel.Result) {
            try {
                Log.i(TAG, "configureVpn: Configuring VPN")

                val context = applicationContext ?: throw IllegalStateException("Context not available")

                // Check if VPN permission is already granted
                val intent = VpnService.prepare(context)
                if (intent == null) {
                    // VPN permission already granted
                    Log.d(TAG, "configureVpn: VPN configuration already exists")
                    result.success(true)
                } else {
                    // VPN permission not granted, need to request it
                    Log.d(TAG, "configureVpn: VPN permission not granted, requesting permission")

                    // Store the result callback for later use in onActivityResult. A reply still
                    // pending from an earlier call is answered first, so its caller does not wait
                    // forever.
                    vpnConfigureResult?.error("VPN_ERROR", "Superseded by a newer configureVpn call", null)
                    vpnConfigureResult = result

                    // Launch the permission request Intent
                    if (context is Activity) {
                        // The outcome arrives later through onActivityResult with
                        // VPN_REQUEST_CODE, so no reply is sent here.
                        context.startActivityForResult(intent, VPN_REQUEST_CODE)
                    } else {
                        result.error("VPN_ERROR", "Context is not an Activity", "Cannot request VPN permission")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "configureVpn: Exception occurred", e)
                result.error("VPN_ERROR", "Failed to configure VPN", e.message)
            }
        }

        /**
         * Only asks the service to start via an intent and returns true once startService accepts
         * it; it does not wait for the tunnel. Errors are wrapped twice: a startService failure
         * with message X reaches Dart as "Failed to connect VPN: Failed to start VPN connection:
         * X".
         */
        private suspend fun connectVpn(): Boolean {
            return try {
                Log.i(TAG, "connectVpn: Connecting to VPN")

                val context = applicationContext ?: throw IllegalStateException("Context not available")

                val serviceIntent = Intent(context, AldeliaVpnService::class.java).apply {
                    action = AldeliaVpnService.ACTION_START_VPN
                }

                try {
                    context.startService(serviceIntent)
                    Log.d(TAG, "connectVpn: VPN service started successfully")
                    true
                } catch (e: Exception) {
                    Log.e(TAG, "connectVpn: Failed to start VPN service", e)
                    throw Exception("Failed to start VPN connection: ${e.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "connectVpn: Exception occurred", e)
                throw Exception("Failed to connect VPN: ${e.message}")
            }
        }

        /**
         * Mirrors connectVpn with ACTION_STOP_VPN. The stop request is delivered through
         * startService rather than stopService, so the service receives it as an action. A result
         * of true means only that the intent was accepted.
         */
        private suspend fun disconnectVpn(): Boolean {
            return try {
                Log.i(TAG, "disconnectVpn: Disconnecting from VPN")

                val context = applicationContext ?: throw IllegalStateException("Context not available")

                val serviceIntent = Intent(context, AldeliaVpnService::class.java).apply {
                    action = AldeliaVpnService.ACTION_STOP_VPN
                }

                try {
                    context.startService(serviceIntent)
                    Log.d(TAG, "disconnectVpn: VPN service stop requested successfully")
                    true
                } catch (e: Exception) {
                    Log.e(TAG, "disconnectVpn: Failed to stop VPN service", e)
                    throw Exception("Failed to stop VPN connection: ${e.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "disconnectVpn: Exception occurred", e)
                throw Exception("Failed to disconnect VPN: ${e.message}")
            }
        }

        /**
         * Returns one of three strings: notConfigured when permission is missing, connected when
         * the service appears in the running-service list, and disconnected otherwise. It reflects
         * whether the service component is running, not whether a tunnel is established.
         */
        private suspend fun getVpnStatus(): String {
            return try {
                Log.i(TAG, "getVpnStatus: Getting VPN status")

                val context = applicationContext ?: throw IllegalStateException("Context not available")

                // Check VPN permission first
                val intent = VpnService.prepare(context)
                if (intent != null) {
                    Log.d(TAG, "VPN permission not granted - not configured")
                    return "notConfigured"
                }

                // Check if VPN service is running using ActivityManager
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Int.MAX_VALUE asks for the whole list; on current Android versions this call
                // returns only the app's own services, which is enough for this check.
                val runningServices = activityManager.getRunningServices(Int.MAX_VALUE)
                
                val isServiceRunning = runningServices.any { 
                    // This must match the fully qualified name of AldeliaVpnService; after a
                    // rename or move, the status would always read "disconnected".
                    it.service.className == "io.aldelia.aldelia.AldeliaVpnService" 
                }

                if (isServiceRunning) {
                    Log.d(TAG, "VPN service is running - connected")
                    "connected"
                } else {
                    Log.d(TAG, "VPN service not running - disconnected")
                    "disconnected"
                }
            } catch (e: Exception) {
                Log.e(TAG, "getVpnStatus: Exception occurred", e)
                throw Exception("Failed to get VPN status: ${e.message}")
            }
        }

        /**
         * Permission is checked before binding, so an unprepared VPN reports notConfigured without
         * the bind creating the service. A bind failure, a timeout or the wrong binder type yields
         * notRunning.
         */
        private suspend fun getAgentStatus(): String {
            return try {
                Log.i(TAG, "getAgentStatus: Getting detailed VPN service status")
                
                val context = applicationContext ?: throw IllegalStateException("Context not available")

                // Check VPN permission first
                val intent = VpnService.prepare(context)
                if (intent != null) {
                    Log.d(TAG, "VPN permission not granted - not configured")
                    return "notConfigured"
                }

                val boundService = bindVpnService(context, "getAgentStatus") ?: return "notRunning"
                return try {
                    // Runs the binder call on the default dispatcher. The finally block unbinds
                    // even when getStatus throws, so each successful bind is paired with exactly
                    // one unbind.
                    withContext(Dispatchers.Default) {
                        boundService.binder.getStatus()
                    }
                } finally {
                    unbindVpnService(context, boundService, "getAgentStatus")
                }
            } catch (e: Exception) {
                Log.e(TAG, "getAgentStatus: Exception occurred", e)
                throw Exception("Failed to get detailed status: ${e.message}")
            }
        }
        
        /**
         * Follows the same bind, call and unbind sequence as getAgentStatus, but a missing
         * permission or a failed bind returns null, which Dart receives as a successful null
         * rather than an error.
         */
        private suspend fun getNetworkDetails(networkUrl: String): String? {
            return try {
                Log.i(TAG, "getNetworkDetails: Getting details for network: $networkUrl")

                val context = applicationContext ?: throw IllegalStateException("Context not available")

                // Check VPN permission first
                val intent = VpnService.prepare(context)
                if (intent != null) {
                    Log.d(TAG, "VPN permission not granted - not configured")
                    return null
                }

                val boundService = bindVpnService(context, "getNetworkDetails") ?: return null
                return try {
                    withContext(Dispatchers.Default) {
                        boundService.binder.getNetworkDetails(networkUrl)
                    }
                } finally {
                    unbindVpnService(context, boundService, "getNetworkDetails")
                }
            } catch (e: Exception) {
                Log.e(TAG, "getNetworkDetails: Exception occurred", e)
                throw Exception("Failed to get network details: ${e.message}")
            }
        }

        /**
         * Keeps the ServiceConnection next to the binder it produced, because unbindService must
         * receive the same connection object that was passed to bindService.
         */
        private data class BoundVpnService(
            val binder: AldeliaVpnService.LocalBinder,
            val connection: ServiceConnection
        )

        /**
         * Returns the service's LocalBinder, or null when the bind is refused, throws, delivers
         * another binder type, disconnects first or exceeds SERVICE_BIND_TIMEOUT_MS. The work runs
         * on the main thread, where connection callbacks are delivered, so the bound flag is read
         * and written on one thread.
         */
        private suspend fun bindVpnService(
            context: Context,
            operation: String
        ): BoundVpnService? {
            val boundService = withTimeoutOrNull(SERVICE_BIND_TIMEOUT_MS) {
                withContext(Dispatchers.Main) {
                    suspendCancellableCoroutine<BoundVpnService?> { cont ->
                        var bound = false
                        val connection = object : ServiceConnection {
                            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                                val binder = service as? AldeliaVpnService.LocalBinder
                                if (binder != null) {
                                    Log.d(TAG, "$operation: Service connected")
                                    cont.resume(BoundVpnService(binder, this))
                                } else {
                                    Log.w(TAG, "$operation: Binder is not LocalBinder")
                                    if (bound) {
                                        try {
                                            // The bind was accepted, so it is released here before
                                            // resuming with null, since the caller receives no
                                            // connection to unbind later.
                                            context.unbindService(this)
                                        } catch (e: Exception) {
                                            Log.e(TAG, "$operation: Error unbinding invalid binder", e)
                                        }
                                    }
                                    cont.resume(null)
                                }
                            }

                            override fun onServiceDisconnected(name: ComponentName?) {
                                Log.d(TAG, "$operation: Service disconnected")
                                // The service can drop after the continuation has already resumed
                                // with a binder; resuming again would throw, so only a caller that
                                // is still waiting is answered with null.
                                if (cont.isActive) {
                                    cont.resume(null)
                                }
                            }
                        }

                        val bindIntent = Intent(context, AldeliaVpnService::class.java)

                        try {
                            // BIND_AUTO_CREATE lets the binding create the service if it is not
                            // yet running; false means the system refused the bind, and the caller
                            // gets null at once.
                            bound = context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE)
                            if (!bound) {
                                Log.d(TAG, "$operation: Could not bind to service - service not running")
                                cont.resume(null)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "$operation: Error binding to service", e)
                            cont.resume(null)
                        }

                        // Runs when the timeout cancels the wait, releasing a bind that was
                        // accepted but never connected.
                        cont.invokeOnCancellation {
                            if (bound) {
                                try {
                                    context.unbindService(connection)
                                } catch (e: Exception) {
                                    Log.e(TAG, "$operation: Error unbinding service on cancellation", e)
                                }
                            }
                        }
                    }
                }
            }
            if (boundService == null) {
                Log.w(TAG, "$operation: Timed out waiting for VPN service connection")
            }
            return boundService
        }

        /**
         * Unbinds on the main thread, where the bind was made. Errors are logged rather than
         * rethrown, so they never replace the result of the binder call in the callers' finally
         * blocks.
         */
        private suspend fun unbindVpnService(
            context: Context,
            boundService: BoundVpnService,
            operation: String
        ) {
            withContext(Dispatchers.Main) {
                try {
                    context.unbindService(boundService.connection)
                } catch (e: Exception) {
                    Log.e(TAG, "$operation: Error unbinding service", e)
                }
            }
        }
    }
}
