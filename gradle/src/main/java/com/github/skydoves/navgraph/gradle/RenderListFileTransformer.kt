package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

/**
 * Resolves a [Directory] to its `robolectric-render-list.tsv` child [RegularFile].
 */
internal object RenderListFileTransformer : Transformer<RegularFile, Directory> {
  /**
   * Every directory maps to the same fixed file name, so entries need separate directories to keep
   * their render lists apart.
   */
  override fun transform(directory: Directory): RegularFile =
    directory.file("robolectric-render-list.tsv")
}
