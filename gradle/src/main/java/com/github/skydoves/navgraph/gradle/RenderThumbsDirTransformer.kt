package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer
import org.gradle.api.file.Directory

/** Transformer: the renders' `thumbs` directory under the given directory. */
internal object RenderThumbsDirTransformer : Transformer<Directory, Directory> {
  /**
   * Resolves to the thumbs subfolder of the given dir.
   */
  override fun transform(dir: Directory): Directory = dir.dir("thumbs")
}
