package com.github.skydoves.navgraph.gradle

import java.util.HashMap

/**
 * Comparator that sorts [HNode]s by their depth from a depth map.
 */
internal class ImageLayoutDepthComparator(
  private val depth: HashMap<Any?, Int>,
) : java.util.Comparator<HNode> {
  /**
   * getValue throws NoSuchElementException when a node's id has no depth entry, so every sorted
   * node must be in the map.
   */
  override fun compare(a: HNode, b: HNode): Int =
    compareValues(depth.getValue(a.id), depth.getValue(b.id))
}
