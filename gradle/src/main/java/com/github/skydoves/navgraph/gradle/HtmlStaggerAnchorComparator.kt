package com.github.skydoves.navgraph.gradle

import kotlin.Triple

/**
 * Comparator that sorts anchor [Triple]s by their third component in ascending order.
 */
internal class HtmlStaggerAnchorComparator : java.util.Comparator<Triple<Any?, Any?, Double>> {
  /**
   * Double.compareTo is a total order: NaN sorts after all values and -0.0 before 0.0.
   */
  override fun compare(a: Triple<Any?, Any?, Double>, b: Triple<Any?, Any?, Double>): Int =
    a.third.compareTo(b.third)
}
