/*
 * Drives the agent channel through AndroidHost as the Flutter side would. Each test gets a fresh
 * host, asks the platform channel for the config path, then sends agent calls with that path and
 * checks their replies. Configs and network lists come back as handle values that later calls pass
 * in again as configPtr or networksPtr, and that are then handed to freeConfig or freeNetworks.
 * Failing calls answer NATIVE_ERROR with a message naming the step and its cause.
 */
package io.aldelia.aldelia

import io.aldelia.aldelia.example.AndroidHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentChannelTest {
    private val host = AndroidHost()
    /**
     * JUnit makes a new instance for each test, so each test starts its own activity and reads the
     * path anew.
     */
    private val path = host.call("io.aldelia/platform", "getConfigPath")!!.value as String

    /**
     * The !! fails the test when no reply came before the wait in AndroidHost.call ran out.
     */
    private fun agent(method: String, arguments: Map<String, Any?>? = null) =
        host.call("io.aldelia/aldelia_agent", method, arguments)!!

    private fun network(method: String, url: String) =
        agent(method, mapOf("path" to path, "networkUrl" to url)).value

    /**
     * Reads the list for the path, then queries each index from 0 to count minus 1 for URL, name
     * and disabled flag. It frees the handle only after every index is read; a count of 0 gives an
     * empty list.
     */
    private fun listNetworks(): List<Triple<Any?, Any?, Any?>> {
        val list = agent("getNetworks", mapOf("path" to path)).value as Map<*, *>
        val count = list["count"] as Int
        val networks = (0 until count).map { index ->
            val at = mapOf("networksPtr" to list["networksPtr"], "index" to index)
            Triple(agent("getNetworkUrl", at).value, agent("getNetworkName", at).value, agent("isNetworkDisabled", at).value)
        }
        assertEquals(true, agent("freeNetworks", mapOf("networksPtr" to list["networksPtr"], "count" to count)).value)
        return networks
    }

    @Test
    fun loggingIsSetUpOnceAndTheVersionIsTheLibrarys() {
        assertEquals(true, agent("initLogging").value)
        // A second setup call answers false.
        assertEquals(false, agent("initLogging").value)
        assertEquals("0.1.0-standin", agent("getVersion").value)
    }

    @Test
    fun identityIsGeneratedOnceAndKept() {
        val config = agent("loadOrGenerateConfig", mapOf("path" to path)).value
        val pk = agent("getConfigPk", mapOf("configPtr" to config)).value as String
        // 64 lowercase hex digits, that is 32 bytes written as hex.
        assertTrue(pk, pk.matches(Regex("[0-9a-f]{64}")))
        assertEquals(true, agent("freeConfig", mapOf("configPtr" to config)).value)

        // Loading the same path again gives the same key, so the identity was kept in the file
        // rather than made anew.
        val again = agent("loadOrGenerateConfig", mapOf("path" to path)).value
        assertEquals(pk, agent("getConfigPk", mapOf("configPtr" to again)).value)
    }

    @Test
    fun configErrorsAnswerNativeError() {
        val missing = agent("loadOrGenerateConfig", emptyMap())
        assertEquals("NATIVE_ERROR", missing.errorCode)
        assertEquals("Failed to load or generate config: Path is required", missing.errorMessage)

        // A config.yml inside a directory that does not exist, beside the real config.
        val nowhere = File(path).parentFile.resolve("missing/config.yml").path
        val unwritable = agent("loadOrGenerateConfig", mapOf("path" to nowhere))
        assertEquals("NATIVE_ERROR", unwritable.errorCode)
        assertTrue(unwritable.errorMessage!!.endsWith("Exit code 4"))
    }

    @Test
    fun networksAreAddedListedDisabledAndRemoved() {
        agent("loadOrGenerateConfig", mapOf("path" to path))
        assertEquals(true, network("addNetwork", "https://controller.example/networks/office"))
        assertEquals(true, network("addNetwork", "https://lab.example"))
        // Adding a URL that is already listed answers false.
        assertEquals(false, network("addNetwork", "https://lab.example"))
        assertEquals(true, network("disableNetwork", "https://lab.example"))

        // Networks are listed in the order they were added. The name is the URL's last path
        // segment, or its host when the URL has no path.
        assertEquals(
            listOf(
                Triple("https://controller.example/networks/office", "office", false),
                Triple("https://lab.example", "lab.example", true)
            ),
            listNetworks()
        )

        assertEquals(true, network("enableNetwork", "https://lab.example"))
        assertEquals(true, network("removeNetwork", "https://controller.example/networks/office"))
        assertEquals(listOf(Triple("https://lab.example", "lab.example", false)), listNetworks())

        // Removing a network that is already gone, or enabling one that was never added, answers
        // false rather than an error.
        assertEquals(false, network("removeNetwork", "https://controller.example/networks/office"))
        assertEquals(false, network("enableNetwork", "https://nowhere.example"))
    }

    @Test
    fun networkCallsWithoutArgumentsAnswerNativeError() {
        val noUrl = agent("addNetwork", mapOf("path" to path))
        assertEquals("NATIVE_ERROR", noUrl.errorCode)
        assertEquals("Failed to add network: NetworkUrl is required", noUrl.errorMessage)
        assertEquals("Failed to get networks: Path is required", agent("getNetworks", emptyMap()).errorMessage)
        assertEquals(
            "Failed to get network URL: networksPtr is required and must be a number",
            agent("getNetworkUrl", mapOf("index" to 0)).errorMessage
        )
    }
}
