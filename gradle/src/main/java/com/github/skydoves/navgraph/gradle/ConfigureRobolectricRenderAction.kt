package com.github.skydoves.navgraph.gradle

import com.github.skydoves.navgraph.gradle.NavGraphGradlePlugin.RoboSpec
import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.testing.Test

/**
 * Configures the anchor task's group, description and dependencies.
 */
internal class ConfigureRobolectricRenderAction(
  private val prepare: TaskProvider<RobolectricRenderListTask>,
  private val agpTest: TaskProvider<Test>,
  private val spec: RoboSpec,
) : Action<Task> {
  override fun execute(task: Task) {
    // Grouping under navgraph lists the anchor with the plugin's other tasks in the task listing.
    task.group = "navgraph"
    // This description is what the task listing shows; it names the consumer's unit-test task
    // because the anchor depends on that task for rendering.
    task.description = "Renders @Preview thumbnails via the consumer's Robolectric unit-test task."
    // Depending on both tasks schedules them, and the test task's mustRunAfter makes prepare run
    // first so the render list exists before rendering.
    task.dependsOn(prepare, agpTest)
    // When a layoutlib render task exists, the anchor depends on it too.
    spec.renderLayoutlib?.let { task.dependsOn(it) }
  }
}
