package io.aldelia.aldelia.example

import java.io.File
import kotlin.system.exitProcess
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The start command (example/start): runs MainActivity under Robolectric and plays the Flutter side.
 * It reads calls from standard input, one a line: `channel method {JSON arguments}`, where a JSON
 * string "$method" or "$method.key" stands for that method's last reply or one key of it; and
 * `android consent granted|denied`, `android revoke` or
 * `android dns <servers,comma-separated> [private DNS host]` for Android's part. The device's
 * storage is kept in target/device between runs.
 */
fun main() {
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    companion object {
        /** How long each line gives the app's own threads (the agent, the interface rebuilds) to act. */
        const val SETTLE_MILLIS = 300L
    }

    private val replies = HashMap<String, Any?>()
    private val waiting = mutableListOf<Pair<String, Array<AndroidHost.Reply?>>>()

    @Test
    fun run() {
        ShadowLog.stream = System.out
        ShadowEnvironment.setExternalStoragePublicDirectory(File("target/device").absoluteFile.toPath())
        val host = AndroidHost()
        System.`in`.bufferedReader().lineSequence().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                println("$line => ${answer(host, line)}")
                host.await(SETTLE_MILLIS) { false }
                waiting.removeAll { (call, reply) ->
                    reply[0]?.let { println("$call => ${show(it)}") } != null
                }
                System.out.flush()
            }
    }

    private fun answer(host: AndroidHost, line: String): String {
        val (channel, method, arguments) = (line.split(Regex("\\s+"), 3) + listOf("", "")).take(3)
        if (channel == "android") {
            return when (method) {
                "consent" -> if (host.consent(arguments == "granted")) "answered" else "no consent dialog open"
                "revoke" -> { host.revoke(); "revoked" }
                "dns" -> arguments.split(Regex("\\s+")).let { host.dns(it[0].split(","), it.getOrNull(1)); "reported" }
                else -> "unknown: android consent granted|denied, android revoke, android dns <servers> [private DNS host]"
            }
        }
        val value = if (arguments.isEmpty()) null else substitute(JSONTokener(arguments).nextValue())
        val reply = host.send(channel, method, value)
        host.await { reply[0] != null || host.consentDialogOpen }
        if (reply[0] == null && host.consentDialogOpen) {
            waiting += "$channel $method" to reply
            return "waiting for the consent dialog (android consent granted|denied)"
        }
        val answer = reply[0] ?: return "no reply"
        replies[method] = answer.value
        return show(answer)
    }

    /** Turns parsed JSON into what Flutter's codec hands over, with "$method" replies put in. */
    private fun substitute(value: Any?): Any? = when {
        value is JSONObject -> value.keys().asSequence().associateWith { substitute(value.get(it)) }
        value == JSONObject.NULL -> null
        value is String && value.startsWith("$") -> value.drop(1).split(".", limit = 2).let { key ->
            val reply = replies[key[0]]
            if (key.size == 2) (reply as? Map<*, *>)?.get(key[1]) else reply
        }
        else -> value
    }

    private fun show(reply: AndroidHost.Reply): String {
        if (reply.errorCode != null) return "error ${reply.errorCode}: ${reply.errorMessage}"
        return when (val value = reply.value) {
            is Map<*, *> -> JSONObject(value).toString()
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }.replace("\\/", "/")
    }
}
