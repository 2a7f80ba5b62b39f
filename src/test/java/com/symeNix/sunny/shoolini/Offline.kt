package com.symeNix.sunny.shoolini

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/** Runs [block] with every connection of this JVM sent to a closed port, as with no network. */
fun <T> offline(block: () -> T): T {
    val old = ProxySelector.getDefault()
    ProxySelector.setDefault(object : ProxySelector() {
        override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))
        override fun connectFailed(uri: URI?, sa: SocketAddress?, e: IOException?) {}
    })
    try { return block() } finally { ProxySelector.setDefault(old) }
}
