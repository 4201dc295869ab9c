package g3

/**
 * The iterator of kotlin.text's DelimitedRangesSequence (a private class there): e is its input and f
 * its getNextMatch. The limit on the number of ranges is not part of this copy.
 */
class b(private val e: CharSequence, private val f: (CharSequence, Int) -> Pair<Int, Int>?) : Iterator<IntRange> {
    /**
     * -1 means the next range is not computed yet, 1 means d holds it, 0 means no ranges remain.
     */
    private var a: Int = -1
    private var d: IntRange? = null
    private var c: Int = 0.coerceIn(0, e.length)
    private var b_2: Int = c

    private fun a() {
        val text = e
        // c is -1 once the final range has been produced.
        if (c < 0) {
            a = 0
            d = null
            return
        }

        // c can pass the end only after an empty match, so the rest from b_2 is the final range.
        if (c > text.length) {
            d = b_2 .. text.lastIndex
            c = -1
        } else {
            // The match function yields (index, length) of the next delimiter, or null if none is left.
            (f(text, c) as Pair<*, *>?)?.also {
                val index = (it.first as Number).toInt()
                val length = (it.second as Number).toInt()
                d = b_2 until index
                b_2 = index + length
                // Step past an empty match so the search always moves forward.
                c = b_2 + (if (length == 0) 1 else 0)
            } ?: run {
                d = b_2 .. text.lastIndex
                c = -1
            }
        }

        a = 1
    }

    override fun hasNext(): Boolean {
        if (a == -1) {
            a()
        }
        return a == 1
    }

    override fun next(): IntRange {
        if (a == -1) {
            a()
        }
        if (a == 0) {
            throw NoSuchElementException()
        }
        val result: IntRange = d!!
        d = null
        a = -1
        return result
    }
}
