/*
 * Creates the native runtime handle that the agent and TUN-device calls take as their first
 * argument. Instances come only from create, which rejects both a nonzero code and a null handle.
 * The runtime is freed only by finalize, so any agent or TUN device built on it needs this wrapper
 * to stay reachable.
 */
package io.aldelia.aldelia

import android.util.Log
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

class AgentRuntimeAdapter private constructor(
    private val runtimePointer: Pointer
) {
    /**
     * Gets the raw runtime pointer
     */
    val pointer: Pointer
        get() = runtimePointer

    companion object {
        /**
         * Creates a new agent runtime
         */
        fun create(): AgentRuntimeAdapter {
            val runtimeRef = PointerByReference()
            val resultCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_runtime(runtimeRef)
            
            // The code and the null pointer are checked separately, so the exception message says
            // which of the two failed.
            if (resultCode != 0) {
                throw RuntimeException("Failed to create aldelia_agent runtime, exit code: $resultCode")
            }
            
            if (runtimeRef.value == null) {
                throw RuntimeException("Failed to create aldelia_agent runtime - null pointer returned")
            }
            
            return AgentRuntimeAdapter(runtimeRef.value)
        }
    }

    protected fun finalize() {
        // AgentAdapter keeps a reference to this object, so the runtime cannot be freed here while
        // an agent built on it is still reachable.
        Log.d("AgentRuntimeAdapter", "finalize() called - freeing aldelia_agent runtime")
        AldeliaAgentLibrary.INSTANCE.aldelia_agent_runtime_free(runtimePointer)
    }
}
