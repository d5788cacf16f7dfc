/*
 * Turns an Android file descriptor into a native TUN device handle on a given runtime, for use by
 * AgentAdapter.start or updateTunDevice. create is the only constructor path. It fails with a
 * RuntimeException if the native call returns a nonzero code or a null handle.
 */
package io.aldelia.aldelia

import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

class AgentTunDeviceAdapter private constructor(
    private val tunDevicePointer: Pointer
) {
    /**
     * Gets the raw TUN device pointer
     */
    val pointer: Pointer
        get() = tunDevicePointer

    companion object {
        /**
         * Creates a new TUN device from a file descriptor
         */
        fun create(runtime: AgentRuntimeAdapter, fd: Int): AgentTunDeviceAdapter {
            val tunDeviceRef = PointerByReference()
            // The descriptor is passed through unchanged together with the runtime the device is
            // created on.
            val resultCode = AldeliaAgentLibrary.INSTANCE.aldelia_agent_tun_device_create(
                runtime.pointer,
                fd,
                tunDeviceRef
            )
            
            if (resultCode != 0) {
                // The message carries both the descriptor and the native exit code, so a failure
                // can be traced to the fd that was used.
                throw RuntimeException("Failed to create aldelia_agent TUN device with fd: $fd, exit code: $resultCode")
            }
            
            if (tunDeviceRef.value == null) {
                throw RuntimeException("Failed to create aldelia_agent TUN device - null pointer returned")
            }
            
            return AgentTunDeviceAdapter(tunDeviceRef.value)
        }
    }

}
