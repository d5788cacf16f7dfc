/*
 * TUN device stand-in. Under Robolectric, VpnService.Builder's String overloads of addAddress,
 * addRoute and addDnsServer throw NoSuchMethodError and establish() returns null, so no VPN
 * interface can be made. This Robolectric shadow of VpnService.Builder takes those overloads and
 * establishes an interface whose descriptor is real: a file that describes it. As on Android, it
 * establishes none (null) while VpnService.prepare says consent is missing. The service's own
 * Builder code runs unchanged; each established interface is listed in `established`.
 */
package io.aldelia.aldelia.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    class Interface(
        val addresses: List<String>,
        val routes: List<String>,
        val dnsServers: List<String>,
        val descriptor: ParcelFileDescriptor
    )

    @RealObject
    private lateinit var builder: VpnService.Builder
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val file = File.createTempFile("aldelia-tun", ".txt")
        file.deleteOnExit()
        file.writeText("addresses $addresses\nroutes $routes\ndns $dnsServers\n")
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        established += Interface(addresses.toList(), routes.toList(), dnsServers.toList(), descriptor)
        return descriptor
    }

    companion object {
        val established: MutableList<Interface> = CopyOnWriteArrayList()
    }
}
