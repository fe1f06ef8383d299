package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/** Configures the task that composites the gallery thumbnails into one PNG grid. */
internal class ConfigureExportPreviewGalleryImageAction(
  private val gallerySourceDir: Provider<Directory>,
  private val project: Project,
  private val galleryDir: Provider<Directory>,
  private val galleryProducer: TaskProvider<*>,
) : Action<ExportPreviewGalleryImageTask> {
  override fun execute(task: ExportPreviewGalleryImageTask) {
    // Unlike the graph image, no device or package filter is read for the gallery image.
    task.group = "navgraph"
    task.description =
      "Renders build/navgallery/preview-gallery.png — a static grid image of every @Preview."
    // These file names must match the gallery merge output, or the image task finds no manifest.
    task.manifest.set(gallerySourceDir.map { it.file("preview-gallery.json") })
    task.thumbsDir.set(gallerySourceDir.map { it.dir("thumbs") })
    // toInt throws NumberFormatException for a non-numeric value, which fails configuration of
    // this task when the scale is read.
    task.scale
      .set(project.providers.gradleProperty("navgraph.export.scale").map { it.toInt() })
    // This reads the same navgraph.gallery.out property as the HTML export; the image takes that
    // path with the extension .png, so it doesn't overwrite the HTML.
    task.outputImage
      .set(
        project.layout.file(
          project.providers.gradleProperty("navgraph.gallery.out").map(PngPathTransformer),
        ).orElse(galleryDir.map { it.file("preview-gallery.png") }),
      )
    // The producer must run first so preview-gallery.json and thumbs exist before compositing.
    task.dependsOn(galleryProducer)
  }
}
