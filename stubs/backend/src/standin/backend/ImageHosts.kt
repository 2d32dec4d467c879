// STAND-IN for the app's outside image hosts (cdn.example, images.example, static.example, any
// *.example), which no run or test may reach: any image on them reads as placeholderPng of its
// path (one colour a path), for java.net.URL (the WeChat share's cover: WeChat refuses a
// mini-program share without a thumbnail) and for Coil, the app's image loader. Coil still reaches
// loopback (the backend's media); any other host stays unreachable.
package standin.backend

import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.ByteArrayInputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException

object ImageHosts {
    private val installed: Unit by lazy {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    if (!u.host.endsWith(".example")) throw UnknownHostException(u.host)
                    return object : URLConnection(u) {
                        override fun connect() {}
                        // Only the body is faked. No headers are set, so getContentType() gives
                        // null and getContentLength() gives -1 here, where a real host's reply
                        // would name image/png and its size.
                        override fun getInputStream() = ByteArrayInputStream(placeholderPng(u.path))
                    }
                }
            }
        }
    }

    /** Answers the hosts for java.net.URL (once a JVM) and gives Coil a loader (no disk cache) that they answer. */
    fun install() {
        installed
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url
            when {
                url.host == "localhost" || url.host == "127.0.0.1" -> chain.proceed(chain.request())
                !url.host.endsWith(".example") -> throw UnknownHostException(url.host)
                else -> Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(placeholderPng(url.encodedPath).toResponseBody("image/png".toMediaType())).build()
            }
        }.build()
        Coil.setImageLoader(ImageLoader.Builder(ApplicationProvider.getApplicationContext()).okHttpClient(client).diskCache(null).build())
    }
}
