/*
 * Maps the native auth-state struct onto Kotlin fields, so that JNA can read one from a pointer.
 */
package io.aldelia.aldelia

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * The Pointer constructor only overlays native memory; read() fills the fields.
 */
class ControllerAuthState(pointer: Pointer) : Structure(pointer) {

    @JvmField
    var state: Int = 0
    @JvmField
    var display_login_email: Pointer? = null
    @JvmField
    var verification_url: Pointer? = null
    @JvmField
    var failure_message: Pointer? = null

    /**
     * JNA lays the fields out in this order, which must match the native struct.
     */
    override fun getFieldOrder(): List<String> = listOf(
        "state",
        "display_login_email",
        "verification_url",
        "failure_message"
    )
}
