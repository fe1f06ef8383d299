package com.github.skydoves.navgraph.gradle

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Writes the list of previews that the consumer's `NavGraphRobolectricRenderTest` renders: one
 * line per preview, `<id>\t<method>\t<image file>\t<name>=<provider>;…`. With Robolectric alone
 * that is every preview with a method, and the old [previewIndex] is dropped for the test to write
 * anew; after layoutlib, only those that layoutlib left without an image in [layoutlibWorkDir].
 */
abstract class RobolectricRenderListTask : DefaultTask() {
  @get:InputFile
  abstract val kspManifest: RegularFileProperty

  /** A [RenderBackend] name. */
  @get:Input
  abstract val backend: Property<String>

  /**
   * Internal, not an input, so images that appear in the layoutlib folder do not by themselves
   * make this task out of date.
   */
  @get:Internal
  abstract val layoutlibWorkDir: DirectoryProperty

  @get:Internal
  abstract val previewIndex: RegularFileProperty

  @get:OutputFile
  abstract val renderList: RegularFileProperty

  @TaskAction
  fun write() {
    // Compared by name, so every other backend, LAYOUTLIB included, is handled as Robolectric
    // alone.
    val afterLayoutlib = backend.get() == RenderBackend.LAYOUTLIB_THEN_ROBOLECTRIC.name
    if (!afterLayoutlib) previewIndex.get().asFile.delete()
    val rendered = layoutlibWorkDir.get().asFile
    // Previews without a method are never listed.
    val previews = NavManifest.read(kspManifest.get().asFile).previews
      .filter { it.method != null && !(afterLayoutlib && File(rendered, it.imageName).isFile) }
    // An empty selection still writes an empty file. A preview without params ends in a tab, e.g.
    // "a.HomePreview\ta.HomeKt.HomePreview\ta.HomePreview.png\t".
    renderList.get().asFile.apply { parentFile.mkdirs() }.writeText(
      previews.joinToString("") { p ->
        "${p.id}\t${p.method}\t${p.imageName}\t${p.params.joinToString(";") { "${it.name}=${it.provider}" }}\n"
      },
    )
  }
}
