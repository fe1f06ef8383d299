/*
 * Maps a directory to its nav-graph.png file, for use as a provider map transformer.
 */
package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

/**
 * Transformer `Directory -> RegularFile` pointing at `nav-graph.png`.
 */
internal object NavGraphImageFileTransformer : Transformer<RegularFile, Directory> {
  override fun transform(dir: Directory): RegularFile = dir.file("nav-graph.png")
}
