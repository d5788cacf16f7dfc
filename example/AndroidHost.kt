package io.aldelia.aldelia.example

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.IBinder
import android.os.Looper
import io.aldelia.aldelia.AldeliaVpnService
import io.aldelia.aldelia.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.InetAddress
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * The start's host part, under Robolectric (the Android host): starts MainActivity, sends the
 * Flutter side's method calls through its engine, and plays what Android does for the app that
 * Robolectric leaves out: starting and stopping the VPN service on its intents, listing it as
 * running and handing its binder, answering the consent dialog, revoking the consent and reporting
 * network changes.
 */
class AndroidHost {
    class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null)

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val application = activity.application
    private val vpnComponent = ComponentName(application, AldeliaVpnService::class.java)
    var service: ServiceController<AldeliaVpnService>? = null
        private set
    private var startId = 0

    /** Sends a method call as Flutter does; its reply lands in the returned holder. */
    fun send(channel: String, method: String, arguments: Any? = null): Array<Reply?> {
        val reply = arrayOfNulls<Reply>(1)
        activity.flutterEngine.dartExecutor.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply[0] = Reply(result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply[0] = Reply(null, errorCode, errorMessage)
            }
        })
        return reply
    }

    /** Sends a method call and waits on the main looper for its reply; null when none came. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply? {
        val reply = send(channel, method, arguments)
        await { reply[0] != null }
        return reply[0]
    }

    /** Steps the app until done() holds or the time is up; whether it holds. */
    fun await(timeoutMillis: Long = 8_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < deadline) {
            step()
            Thread.sleep(5)
        }
        step()
        return done()
    }

    val consentDialogOpen: Boolean
        get() = shadowOf(activity).peekNextStartedActivityForResult() != null

    /**
     * Runs what is due on the main looper, then delivers the service intents that the app sent.
     * Robolectric lists bindService's intent among them too: that one has no action, and binding
     * is answered by running() instead.
     */
    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: break
            if (intent.component != vpnComponent || intent.action == null) continue
            val controller = service ?: Robolectric.buildService(AldeliaVpnService::class.java, intent).create().also {
                service = it
                running(it.get().onBind(intent))
            }
            controller.get().onStartCommand(intent, 0, ++startId)
        }
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
            running(null)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lists the service as running and hands its binder to bindService; null: it is not running. */
    private fun running(binder: IBinder?) {
        val services = binder?.let { listOf(ActivityManager.RunningServiceInfo().apply { service = vpnComponent }) }
        shadowOf(application.getSystemService(ActivityManager::class.java)).setServices(services ?: emptyList())
        shadowOf(application).setComponentNameAndServiceForBindService(vpnComponent, binder)
    }

    /** The person answers the VPN consent dialog; false when no dialog was open. */
    fun consent(granted: Boolean): Boolean {
        if (granted) {
            ShadowVpnService.setPrepareResult(null)
        }
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        step()
        return true
    }

    /** The person withdraws the VPN consent, or another VPN takes over: the running service is revoked. */
    fun revoke() {
        ShadowVpnService.setPrepareResult(Intent())
        service?.get()?.onRevoke()
        step()
    }

    /** The active network reports these DNS servers, and a Private DNS host or none. */
    fun dns(servers: List<String>, privateDnsHost: String?) {
        val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val properties = LinkProperties().apply {
            setDnsServers(servers.map { InetAddress.getByName(it) })
            setPrivateDnsServerName(privateDnsHost)
        }
        shadowOf(connectivity).setLinkProperties(network, properties)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLinkPropertiesChanged(network, properties) }
        step()
    }
}
