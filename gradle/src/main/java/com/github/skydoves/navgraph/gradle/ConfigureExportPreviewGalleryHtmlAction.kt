/*
 * Configures the gallery HTML export: inputs are preview-gallery.json and the thumbs folder in the
 * gallery source directory, and the task runs after the gallery producer.
 */
package com.github.skydoves.navgraph.gradle

import java.io.File

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Configures the task that packages the gallery JSON + thumbnails into the self-contained HTML
 * browser.
 */
internal class ConfigureExportPreviewGalleryHtmlAction(
  private val gallerySourceDir: Provider<Directory>,
  private val project: Project,
  private val galleryDir: Provider<Directory>,
  private val galleryProducer: TaskProvider<*>,
) : Action<ExportPreviewGalleryHtmlTask> {
  override fun execute(task: ExportPreviewGalleryHtmlTask) {
    task.group = "navgraph"
    task.description =
      "Renders build/navgallery/preview-gallery.html — a self-contained gallery of every " +
      "@Preview, grouped by module and package."
    task.manifest.set(gallerySourceDir.map { it.file("preview-gallery.json") })
    task.thumbsDir.set(gallerySourceDir.map { it.dir("thumbs") })
    // navgraph.gallery.out is taken as a path unchanged; when it is unset the output falls back to
    // preview-gallery.html in galleryDir. The gallery image export reads the same property and
    // swaps in .png.
    task.outputHtml.set(
      project.layout.file(
        project.providers.gradleProperty("navgraph.gallery.out").map { File(it) },
      ).orElse(galleryDir.map { it.file("preview-gallery.html") }),
    )
    task.dependsOn(galleryProducer)
  }
}
