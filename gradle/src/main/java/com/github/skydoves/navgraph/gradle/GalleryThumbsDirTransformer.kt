/*
 * Maps a gallery directory to its thumbs subdirectory, for use with Provider.map.
 */
package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer
import org.gradle.api.file.Directory

internal object GalleryThumbsDirTransformer : Transformer<Directory, Directory> {
  override fun transform(it: Directory): Directory = it.dir("thumbs")
}
