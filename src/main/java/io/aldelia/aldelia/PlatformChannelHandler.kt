/*
 * Exposes Android platform values to Flutter through the "io.aldelia/platform" method channel.
 * register stores the application context and installs a handler, so it must run before any call
 * arrives. Each call runs handleMethodCall on a background coroutine and replies on the main
 * thread. Any Throwable is reported to Dart as PLATFORM_ERROR.
 */
package io.aldelia.aldelia

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlatformChannelHandler {
    
    companion object {
        /**
         * Shared by every call; it stays null until register runs.
         */
        private var applicationContext: Context? = null
        
        fun register(messenger: BinaryMessenger, context: Context) {
            applicationContext = context
            
            val channel = MethodChannel(messenger, "io.aldelia/platform")
            
            channel.setMethodCallHandler { call, result ->
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        val response = handleMethodCall(call)
                        // Flutter requires a MethodChannel.Result to be answered on the main
                        // thread, which is why both branches switch to it.
                        withContext(Dispatchers.Main) {
                            result.success(response)
                        }
                    } catch (t: Throwable) {
                        withContext(Dispatchers.Main) {
                            result.error("PLATFORM_ERROR", t.message ?: "Platform method failed", null)
                        }
                    }
                }
            }
        }
        
        internal suspend fun handleMethodCall(call: MethodCall): Any? {
            // "getConfigPath" is the only method handled.
            return when (call.method) {
                "getConfigPath" -> getConfigPath()
                else -> throw NotImplementedError("Method ${call.method} not implemented")
            }
        }
        
        private suspend fun getConfigPath(): String {
            return try {
                val context = applicationContext ?: throw IllegalStateException("Context not available")
                
                // App-specific directory on external storage
                val externalStorageDir = context.getExternalFilesDir(null)
                // The path points to config.yml inside the app-specific external files directory.
                val configFile = File(externalStorageDir, "config.yml")
                
                configFile.absolutePath
            } catch (e: Exception) {
                // Any failure, including a missing context, is rethrown with a "Failed to get
                // config path" prefix.
                throw Exception("Failed to get config path: ${e.message}")
            }
        }
    }
}
