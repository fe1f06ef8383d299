package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/** Configures the gallery root task, which depends on the gallery producer. */
internal class ConfigureNavgraphGalleryTaskAction(
  private val galleryProducer: TaskProvider<*>,
) : Action<Task> {
  override fun execute(task: Task) {
    // Grouped under navgraph so the task listing shows it beside the plugin's other tasks.
    task.group = "navgraph"
    task.description =
      "Renders every @Preview thumbnail and writes build/navgallery/preview-gallery.json."
    // The root task does no work itself; it exists only so running it pulls in the gallery
    // producer.
    task.dependsOn(galleryProducer)
  }
}
