package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer
import org.gradle.api.file.Directory

/** Transformer: the gallery's `thumbs` directory under the given directory. */
internal object GalleryRenderThumbsDirTransformer : Transformer<Directory, Directory> {
  /**
   * Thumbnails for the gallery sit in this subfolder of the gallery dir.
   */
  override fun transform(dir: Directory): Directory = dir.dir("thumbs")
}
