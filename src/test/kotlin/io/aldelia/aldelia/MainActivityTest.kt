/*
 * Checks what starting MainActivity sets up: its manifest theme and icon, the config path the
 * platform channel reports, and each channel's answer to an unknown method.
 */
package io.aldelia.aldelia

import io.aldelia.aldelia.example.AndroidHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startRegistersTheChannels() {
        val host = AndroidHost()
        val activityInfo = host.activity.packageManager.getActivityInfo(host.activity.componentName, 0)
        assertEquals(R.style.LaunchTheme, activityInfo.theme)
        assertEquals(R.mipmap.ic_launcher, activityInfo.applicationInfo.icon)

        val path = host.call("io.aldelia/platform", "getConfigPath")!!.value
        // The path is config.yml in the app's external files directory.
        assertEquals(File(host.activity.getExternalFilesDir(null), "config.yml").absolutePath, path)

        // Each channel answers an unknown method with its own error code but the same message.
        mapOf("io.aldelia/aldelia_agent" to "NATIVE_ERROR", "io.aldelia/platform" to "PLATFORM_ERROR", "io.aldelia/vpn" to "VPN_ERROR")
            .forEach { (channel, code) ->
                val unknown = host.call(channel, "noSuchMethod")!!
                assertEquals(code, unknown.errorCode)
                assertEquals("Method noSuchMethod not implemented", unknown.errorMessage)
            }
    }
}
