package com.melveza.androidsignals

import kotlin.Triple
import kotlin.comparisons.compareValues

/**
 * Arguments are passed in reverse so larger second values sort first, e.g. 5 before 3.
 */
internal class TopAppsSecondDescending : java.util.Comparator<Triple<String, Int, Long>> {
  override fun compare(first: Triple<String, Int, Long>, second: Triple<String, Int, Long>): Int {
    return compareValues(second.second, first.second)
  }
}
