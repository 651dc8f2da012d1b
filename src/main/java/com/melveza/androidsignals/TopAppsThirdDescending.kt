/*
 * Wraps another comparator and breaks its ties by the Long component, with the larger value first.
 */
package com.melveza.androidsignals

internal class TopAppsThirdDescending(
  private val baseComparator: Comparator<Triple<String, Int, Long>>,
) : Comparator<Triple<String, Int, Long>> {
  override fun compare(first: Triple<String, Int, Long>, second: Triple<String, Int, Long>): Int {
    val primaryComparison = baseComparator.compare(first, second)
    if (primaryComparison != 0) {
      return primaryComparison
    }

    // This runs only on a tie; for example, with third values 900 and 300, the 900 triple comes
    // first.
    return compareValues(second.third, first.third)
  }
}
