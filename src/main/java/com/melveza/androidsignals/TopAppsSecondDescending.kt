/*
 * Orders triples by their Int component from largest to smallest, so for example 5 comes before 2.
 */
package com.melveza.androidsignals

internal class TopAppsSecondDescending : Comparator<Triple<String, Int, Long>> {
  override fun compare(first: Triple<String, Int, Long>, second: Triple<String, Int, Long>): Int {
    return compareValues(second.second, first.second)
  }
}
