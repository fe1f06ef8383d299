package com.github.skydoves.navgraph.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Copies the KSP manifest to [outputManifest], giving each preview that the render's
 * [previewIndex] lists its thumbnail path. Without an index the manifest passes through unchanged.
 */
abstract class MergeNavGraphTask : DefaultTask() {
  @get:InputFile
  abstract val kspManifest: RegularFileProperty

  /** Lines of `<preview id>\t<image file in thumbs/>`, as the renderers write them. */
  @get:Optional
  @get:InputFiles
  abstract val previewIndex: RegularFileProperty

  @get:OutputFile
  abstract val outputManifest: RegularFileProperty

  @TaskAction
  fun merge() {
    val source = kspManifest.get().asFile
    val out = outputManifest.get().asFile
    // A missing index, when rendering is off or produced nothing, means a plain copy rather than
    // an error.
    val index = previewIndex.orNull?.asFile?.takeIf { it.isFile } ?: return run { source.copyTo(out, overwrite = true) }
    // Lines that do not split into exactly two fields are dropped, blank ones included. For a
    // repeated id the last line wins.
    val thumbnails = index.readLines().map { it.split('\t') }.filter { it.size == 2 }.associate { it[0] to it[1] }
    val manifest = NavManifest.read(source)
    // Previews not in the index keep the thumbnail they already had.
    manifest.copy(previews = manifest.previews.map { p -> thumbnails[p.id]?.let { p.copy(thumbnail = it) } ?: p })
      .write(out)
  }
}
