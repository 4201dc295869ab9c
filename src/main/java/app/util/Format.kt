package app.util

/** A key made of a prefix and a value, as in the "udp:<id>" and "url:<address>" desktop ids. */
fun format(prefix: String, value: Any?): String = prefix + value
