package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer
import org.gradle.api.file.Directory

/**
 * Transformer `Directory -> Directory` pointing at the `thumbs` subdirectory.
 */
internal object NavGraphThumbsDirTransformer : Transformer<Directory, Directory> {
  /**
   * The returned location is only a path; the directory is not created here.
   */
  override fun transform(dir: Directory): Directory = dir.dir("thumbs")
}
