// STAND-IN for the app's backend: the one server of a test run or a start, on the loopback port
// that RetrofitClient's default base URL names.
package standin.backend

object BackendServer {
    val backend: Backend by lazy { Backend().also { it.start(System.getProperty("backend.port", "18080").toInt()) } }

    /** The running server, back at its seed. */
    fun fresh(): Backend = backend.also { it.reset() }
}
