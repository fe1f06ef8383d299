/*
 * Configures an aggregate task that combines this module's gallery manifest and thumbnails with
 * dependency modules' gallery directories into one aggregated output directory, resolving its own
 * inputs lazily from galleryDir through transformers.
 */
package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.file.Directory
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Configuration action for [AggregateNavGraphTask]: merges this module's own preview gallery
 * (`preview-gallery.json` + `thumbs`) with the galleries of its dependency modules ([depGalleryDirs]).
 */
internal class ConfigureGalleryAggregateAction(
  private val depGalleryDirs: FileCollection,
  private val galleryDir: Provider<Directory>,
  private val galleryAggregatedDir: Provider<Directory>,
  private val galleryMerge: TaskProvider<MergeNavGraphTask>,
) : Action<AggregateNavGraphTask> {
  override fun execute(task: AggregateNavGraphTask) {
    task.group = "navgraph"
    task.description =
      "Merges this module's own + its dependency modules' preview galleries into one."

    task.dependencyGraphDirs.from(depGalleryDirs)
    // Mapped providers defer path resolution until the task reads the property.
    task.ownManifest.set(galleryDir.map(GalleryManifestFileTransformer))
    task.ownThumbs.from(galleryDir.map(GalleryThumbsDirTransformer))
    task.outputDir.set(galleryAggregatedDir)
    // Same name the gallery merge writes under galleryDir.
    task.manifestFileName.set("preview-gallery.json")
    // The own inputs live under galleryDir, which the gallery merge writes, so that merge must run
    // first.
    task.dependsOn(galleryMerge)
  }
}
