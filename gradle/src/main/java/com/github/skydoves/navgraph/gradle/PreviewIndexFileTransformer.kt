package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

/** Transformer: the `preview-index.txt` file under the given directory. */
internal object PreviewIndexFileTransformer : Transformer<RegularFile, Directory> {
  /**
   * Resolves to preview-index.txt under the given dir.
   */
  override fun transform(dir: Directory): RegularFile = dir.file("preview-index.txt")
}
