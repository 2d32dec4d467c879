// STAND-IN for the outside host of the WeChat share's cover image (static.example), which no run
// or test may reach: its images read as a small PNG (WeChat refuses a mini-program share without
// a thumbnail). Any other https host stays unreachable.
package standin.backend

import java.io.ByteArrayInputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException

object ShareImageHost {
    private val installed: Unit by lazy {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    if (u.host != "static.example") throw UnknownHostException(u.host)
                    return object : URLConnection(u) {
                        override fun connect() {}
                        override fun getInputStream() = ByteArrayInputStream(placeholderPng(u.path))
                    }
                }
            }
        }
    }

    fun install() = installed
}
