/*
 * Tests controller sign-in over the agent channel. A sign-in is started, and its verification URL
 * names a file beside the config. Writing an answer line into that file plays the browser's part,
 * and then the state is read again. Each state comes back as a map with state, displayLoginEmail,
 * verificationUrl and failureMessage.
 */
package io.aldelia.aldelia

import io.aldelia.aldelia.example.AndroidHost
import java.io.File
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControllerLoginTest {
    private val host = AndroidHost()
    private val path = host.call("io.aldelia/platform", "getConfigPath")!!.value as String

    /**
     * configPath defaults to the test's path; passing null exercises the reply to a missing
     * argument.
     */
    private fun auth(method: String, configPath: String? = path) =
        host.call("io.aldelia/aldelia_agent", method, mapOf("configPath" to configPath))!!.value as Map<*, *>

    /** Starts a sign-in and answers it in the verification file, as the browser would. */
    private fun signIn(answer: String): Map<*, *> {
        // The config must exist first; without it, starting answers failed with exit code 2, as
        // the last test shows.
        host.call("io.aldelia/aldelia_agent", "loadOrGenerateConfig", mapOf("path" to path))
        val pending = auth("startControllerLogin")
        assertEquals("pending", pending["state"])
        assertEquals("pending", auth("getControllerAuthState")["state"])
        val verification = File(URI(pending["verificationUrl"] as String))
        assertEquals(File(path).parentFile, verification.parentFile)
        // The very next state read already sees this answer; nothing waits in between.
        verification.writeText("$answer\n")
        return auth("getControllerAuthState")
    }

    @Test
    fun signInIsKeptInTheConfigUntilLogout() {
        val signedIn = signIn("ada@example.org")
        assertEquals("loggedIn", signedIn["state"])
        assertEquals("ada@example.org", signedIn["displayLoginEmail"])
        assertEquals(signedIn, auth("getControllerAuthState"))
        // The signed-in e-mail is written into the config file and taken out again on logout.
        assertTrue(File(path).readText().contains("ada@example.org"))

        assertEquals("loggedOut", auth("logoutController")["state"])
        assertEquals("loggedOut", auth("getControllerAuthState")["state"])
        assertFalse(File(path).readText().contains("ada@example.org"))
    }

    @Test
    fun somethingThatIsNotAnEmailFailsTheSignIn() {
        val failed = signIn("not an address")
        assertEquals("failed", failed["state"])
        assertTrue(failed["failureMessage"].toString().contains("not an e-mail address"))
        // After a failed sign-in, the state read back is loggedOut, not failed.
        assertEquals("loggedOut", auth("getControllerAuthState")["state"])
    }

    @Test
    fun signInWithoutAConfigAnswersFailed() {
        for (method in listOf("startControllerLogin", "getControllerAuthState", "logoutController")) {
            // Without configPath, all three methods give the same failed map, with every other key
            // null.
            assertEquals(mapOf("state" to "failed", "displayLoginEmail" to null, "verificationUrl" to null,
                "failureMessage" to "ConfigPath is required"), auth(method, null))
        }
        // With a path but no config loaded, both starting and reading fail with exit code 2.
        val noConfig = auth("startControllerLogin")
        assertEquals("failed", noConfig["state"])
        assertEquals("Failed to create controller auth session: Exit code 2", noConfig["failureMessage"])
        assertEquals("Failed to read controller auth state: Exit code 2", auth("getControllerAuthState")["failureMessage"])
    }
}
