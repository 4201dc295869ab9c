package app.util

import java.net.URI

/** The host of an absolute URL, as java.net.URI parses it; throws when the URL has none. */
fun hostOf(url: String): String =
    URI(url).host ?: throw IllegalArgumentException("No host in $url")
