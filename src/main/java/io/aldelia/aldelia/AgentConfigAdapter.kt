/*
 * Loads or generates a native agent configuration for a file path and keeps the handle together
 * with that path, since AgentAdapter.start needs both. Instances come only from create. The handle
 * is released when the object is garbage collected, so it stays valid only while this wrapper is
 * reachable.
 */
package io.aldelia.aldelia

import android.util.Log
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

class AgentConfigAdapter private constructor(
    private val configPointer: Pointer,
    val path: String
) {
    /**
     * Gets the raw config pointer
     */
    val pointer: Pointer
        get() = configPointer

    companion object {
        /**
         * Creates a new agent configuration from the given path
         */
        fun create(path: String): AgentConfigAdapter {
            val configRef = PointerByReference()
            val resultCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_config_load_or_generate(
                path,
                configRef
            )
            
            // A nonzero code and a null handle both count as failure; the message includes the
            // path and the code.
            if (resultCode != 0 || configRef.value == null) {
                throw RuntimeException("Failed to create aldelia_agent configuration from path: $path $resultCode")
            }
            
            return AgentConfigAdapter(configRef.value, path)
        }
    }

    protected fun finalize() {
        Log.d("AgentConfigAdapter", "finalize() called - freeing aldelia_agent config")
        // Runs once, when the garbage collector reclaims this object, at a time that is not
        // predictable.
        AldeliaAgentLibrary.INSTANCE.aldelia_agent_config_free(configPointer)
    }
}
