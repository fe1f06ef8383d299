/*
 * Sets the aggregate task's group and description, and makes it depend on the graph producer.
 * Running it therefore runs the producer.
 */
package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * Configures the aggregate navgraph task.
 */
internal class ConfigureNavgraphTaskAction(
  private val graphProducer: TaskProvider<*>,
) : Action<Task> {
  override fun execute(task: Task) {
    task.group = "navgraph"
    task.description =
      "Extracts the navgraph graph (+ thumbnails on Android) and writes build/navgraph/nav-graph.json."
    task.dependsOn(graphProducer)
  }
}
