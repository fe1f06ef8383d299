package com.github.skydoves.navgraph.gradle

import java.io.File
import org.gradle.api.Transformer

/**
 * Transformer `String -> File` for the task-property chains.
 */
internal object PngPathTransformer : Transformer<File, String> {
  /**
   * A relative path stays relative and is resolved against the working directory when used. The
   * HTML export reads the same path, so the image takes it with the extension .png.
   */
  override fun transform(string: String): File = File(string).run { File(parentFile, "$nameWithoutExtension.png") }
}
