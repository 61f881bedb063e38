/*
 * Splits `source.input` into the ranges that lie between delimiter matches, computing one range at
 * a time on demand. hasNext and next share `state` (-1 not yet computed, 1 range ready, 0
 * finished), so repeated hasNext calls do not advance. Example: "a,b" with a match at index 1 of
 * length 1 yields 0..0 and then 2..2.
 */
package app.text.match

/**
 * Iterator over the ranges between the matches of a [DelimitedSequence].
 */
public class MatchRangeIterator(
    @JvmField public val source: DelimitedSequence,
) : Iterator<IntRange> {

    @JvmField public var state = -1
    @JvmField public var searchStart: Int = source.startIndex.coerceIn(0, source.input.length)
    @JvmField public var nextSearchIndex: Int = searchStart
    @JvmField public var nextRange: IntRange? = null
    @JvmField public var stepCount = 0

    private fun computeNext() {
        if (nextSearchIndex < 0) {
            state = 0
            nextRange = null
        } else {
            val target = source
            val inputLength = target.input.length

            // With limit 2, the second computed range is the whole remainder of the input.
            if ((target.limit > 0 && ++stepCount >= target.limit) || nextSearchIndex > inputLength) {
                nextRange = searchStart..target.input.lastIndex
                nextSearchIndex = -1
            } else {
                val match = target.getNextMatch(target.input, nextSearchIndex)
                if (match == null) {
                    nextRange = searchStart..target.input.lastIndex
                    nextSearchIndex = -1
                } else {
                    val (index, length) = match
                    nextRange = searchStart until index
                    searchStart = index + length
                    // A zero-length match would be found again at the same place, so the search
                    // moves one past it while the next range still starts at the match.
                    nextSearchIndex = searchStart + (if (length == 0) 1 else 0)
                }
            }
            state = 1
        }
    }

    override fun hasNext(): Boolean {
        if (state == -1) computeNext()
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) computeNext()
        if (state == 0) throw NoSuchElementException()

        val range = nextRange as IntRange
        nextRange = null
        state = -1
        return range
    }
}
