package io.teldano.hqsdkcore.api.impl

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * Resolves hosts through the system and orders the addresses as the mode says.
 */
internal class DnsSelector(private val mode: Mode) : Dns {

    enum class Mode {
        /** IPv4 addresses first, then the others, each group in the system's order. */
        IPV4_FIRST
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = Dns.SYSTEM.lookup(hostname)
        return when (mode) {
            Mode.IPV4_FIRST -> addresses.sortedBy { it !is Inet4Address }
        }
    }
}
