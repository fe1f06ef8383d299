package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

/** The gallery manifest (`preview-gallery.json`) in a gallery directory. */
internal object GalleryManifestFileTransformer : Transformer<RegularFile, Directory> {
  /**
   * Always resolves against the given directory; existence of the file is not checked here.
   */
  override fun transform(it: Directory): RegularFile = it.file("preview-gallery.json")
}
