package com.github.skydoves.navgraph.gradle

import java.io.File

/**
 * A destination placed in an exported graph: the top-left corner of its box, and its thumbnail.
 */
internal class HNode(
  val id: String,
  val destination: NavManifest.Destination,
  val thumbnail: File?,
) {
  /**
   * Mutable, and 0 until placement assigns the box's top-left corner.
   */
  var x = 0
  var y = 0
}
