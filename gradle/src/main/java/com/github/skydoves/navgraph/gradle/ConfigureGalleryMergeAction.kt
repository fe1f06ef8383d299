package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Configuration action for [MergeNavGraphTask] — the **gallery** variant of the merge.
 *
 * The merged output is always `preview-gallery.json` under the gallery dir. `previewIndex` is wired
 * only when a backend render is enabled.
 */
internal class ConfigureGalleryMergeAction(
  private val galleryManifestFile: Provider<RegularFile>,
  private val doGalleryRender: Boolean,
  private val doGalleryRobolectric: Boolean,
  private val galleryPreviewIndexFile: Provider<RegularFile>,
  private val galleryDir: Provider<Directory>,
  private val kspTask: String,
  private val renderGalleryLayoutlib: TaskProvider<LayoutlibRenderTask>?,
  private val renderGalleryRobolectric: TaskProvider<*>?,
) : Action<MergeNavGraphTask> {
  /**
   * Same shape as the non-gallery merge; only the output name and inputs differ.
   */
  override fun execute(task: MergeNavGraphTask) {
    // The KSP gallery manifest is always an input. Only previewIndex depends on the backend flags.
    task.kspManifest.set(galleryManifestFile)
    // With no backend enabled nothing writes the index, so leaving it unset keeps the merge from
    // expecting a missing file.
    if (doGalleryRender || doGalleryRobolectric) {
      // Wire the rendered preview index only when a backend render is enabled.
      task.previewIndex.set(galleryPreviewIndexFile)
    }
    // The merged gallery manifest: `preview-gallery.json` under the gallery dir.
    task.outputManifest.set(galleryDir.map { it.file("preview-gallery.json") })
    // Depends on the KSP task by name, because the manifest comes from KSP output.
    task.dependsOn(kspTask)
    // A null provider means that backend was not registered, so no dependency is added.
    renderGalleryLayoutlib?.let { task.dependsOn(it) }
    // Both render tasks can be registered at once; the merge then waits for both.
    renderGalleryRobolectric?.let { task.dependsOn(it) }
  }
}
