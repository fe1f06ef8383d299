package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer

/**
 * Transformer `String -> Int` for the task-property chains.
 */
internal object ParseIntTransformer : Transformer<Int, String> {
  /**
   * Throws NumberFormatException for text that is not an integer, e.g. "12a".
   */
  override fun transform(string: String): Int = string.toInt()
}
