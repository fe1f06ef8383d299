package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

/** Transformer: the gallery's `preview-index.txt` file under the given directory. */
internal object GalleryPreviewIndexFileTransformer : Transformer<RegularFile, Directory> {
  /**
   * The gallery index lives in the dir given, separate from the main render index.
   */
  override fun transform(dir: Directory): RegularFile = dir.file("preview-index.txt")
}
