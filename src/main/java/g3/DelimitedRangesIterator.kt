package g3

/**
 * The iterator of kotlin.text's DelimitedRangesSequence (a private class there). The limit on the
 * number of ranges is not part of this copy.
 */
class DelimitedRangesIterator(private val input: CharSequence, private val getNextMatch: (CharSequence, Int) -> Pair<Int, Int>?) : Iterator<IntRange> {
    /**
     * -1 means the next range is not computed yet, 1 means nextItem holds it, 0 means no ranges remain.
     */
    private var nextState: Int = -1
    private var nextItem: IntRange? = null
    private var nextSearchIndex: Int = 0.coerceIn(0, input.length)
    private var currentStartIndex: Int = nextSearchIndex

    private fun calcNext() {
        val text = input
        // nextSearchIndex is -1 once the final range has been produced.
        if (nextSearchIndex < 0) {
            nextState = 0
            nextItem = null
            return
        }

        // nextSearchIndex can pass the end only after an empty match, so the rest from currentStartIndex is the final range.
        if (nextSearchIndex > text.length) {
            nextItem = currentStartIndex .. text.lastIndex
            nextSearchIndex = -1
        } else {
            // The match function yields (index, length) of the next delimiter, or null if none is left.
            getNextMatch(text, nextSearchIndex)?.also {
                val index = it.first
                val length = it.second
                nextItem = currentStartIndex until index
                currentStartIndex = index + length
                // Step past an empty match so the search always moves forward.
                nextSearchIndex = currentStartIndex + (if (length == 0) 1 else 0)
            } ?: run {
                nextItem = currentStartIndex .. text.lastIndex
                nextSearchIndex = -1
            }
        }

        nextState = 1
    }

    override fun hasNext(): Boolean {
        if (nextState == -1) {
            calcNext()
        }
        return nextState == 1
    }

    override fun next(): IntRange {
        if (nextState == -1) {
            calcNext()
        }
        if (nextState == 0) {
            throw NoSuchElementException()
        }
        val result: IntRange = nextItem!!
        nextItem = null
        nextState = -1
        return result
    }
}
