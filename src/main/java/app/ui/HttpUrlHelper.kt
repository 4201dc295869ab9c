package app.ui

import java.net.MalformedURLException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Turns what the user or the desktop gives as an address into the base URL the client uses. */
object HttpUrlHelper {
    /** The desktop's plain HTTP and WebSocket port. */
    const val DEFAULT_PORT = 4177

    /** The desktop's HTTPS and secure WebSocket port. */
    const val DEFAULT_SECURE_PORT = 4180

    /**
     * "192.168.1.5", "desk.local:5000/" or "https://host" become "http://192.168.1.5:4177",
     * "http://desk.local:5000" and "https://host:4180": http:// is added when no scheme is given,
     * the desktop's port when none is, and a trailing "/" is trimmed. Anything that is not an
     * http(s) address throws a MalformedURLException (an IOException, so a list of candidate
     * addresses moves on to the next one).
     */
    @JvmStatic
    fun normalize(address: String): String {
        val trimmed = address.trim()
        if (trimmed.isEmpty()) throw MalformedURLException("Enter the computer's address")
        val withScheme = if (trimmed.contains("://")) trimmed else "http://$trimmed"
        val url = withScheme.toHttpUrlOrNull() ?: throw MalformedURLException("Invalid desktop address: $address")
        val builder = url.newBuilder()
        if (!hasExplicitPort(withScheme)) builder.port(if (url.isHttps) DEFAULT_SECURE_PORT else DEFAULT_PORT)
        val built = builder.build()
        val text = built.toString().trimEnd('/')
        // HttpUrl leaves the scheme's own port (80, 443) out of its text; it is written in, so that
        // normalizing the result again keeps that port instead of putting the desktop's there.
        if (built.port != HttpUrl.defaultPort(built.scheme)) return text
        val authorityEnd = text.indexOfAny(charArrayOf('/', '?', '#'), text.indexOf("://") + 3).let { if (it < 0) text.length else it }
        return text.substring(0, authorityEnd) + ":" + built.port + text.substring(authorityEnd)
    }

    // The authority is what follows "://" up to the path, query or fragment; its port follows the
    // last ':' outside an IPv6 literal's brackets.
    private fun hasExplicitPort(url: String): Boolean {
        val rest = url.substring(url.indexOf("://") + 3)
        val authority = rest.substring(0, rest.indexOfAny(charArrayOf('/', '?', '#')).let { if (it < 0) rest.length else it })
        val hostPort = authority.substringAfterLast('@')
        val afterHost = if (hostPort.startsWith("[")) hostPort.substringAfter(']', "") else hostPort
        return afterHost.contains(':')
    }
}
