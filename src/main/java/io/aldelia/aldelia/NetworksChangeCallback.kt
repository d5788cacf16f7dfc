/*
 * Declares the native callback that receives network-change pointers.
 */
package io.aldelia.aldelia

import com.sun.jna.Callback
import com.sun.jna.Pointer

fun interface NetworksChangeCallback : Callback {
    fun callback(change: Pointer)
}
