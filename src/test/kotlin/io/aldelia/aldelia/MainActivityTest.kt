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
        assertEquals(File(host.activity.getExternalFilesDir(null), "config.yml").absolutePath, path)

        val unknown = host.call("io.aldelia/aldelia_agent", "noSuchMethod")!!
        assertEquals("NATIVE_ERROR", unknown.errorCode)
        assertEquals("Method noSuchMethod not implemented", unknown.errorMessage)
    }
}
