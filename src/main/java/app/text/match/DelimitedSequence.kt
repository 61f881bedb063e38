package app.text.match

/**
 * The ranges of [input] between the matches that [getNextMatch] finds, searching from
 * [startIndex]; a positive [limit] caps the number of ranges. [getNextMatch] returns the index
 * and length of the next match at or after the given index, or null when there is none.
 */
public class DelimitedSequence(
    @JvmField public val input: CharSequence,
    @JvmField public val startIndex: Int,
    @JvmField public val limit: Int,
    @JvmField public val getNextMatch: CharSequence.(currentIndex: Int) -> Pair<Int, Int>?,
) : Sequence<IntRange> {
    override fun iterator(): Iterator<IntRange> = MatchRangeIterator(this)
}
