package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/**
 * Once the plugin is applied, makes the `check` task depend on `navCheck`.
 */
internal class CheckDependsOnNavCheckAction(
  private val project: Project,
  private val navCheck: TaskProvider<NavCheckTask>,
) : Action<Plugin<*>> {
  /**
   * The plugin argument is unused; only the moment this runs matters.
   */
  override fun execute(plugin: Plugin<*>) {
    // named() throws if no check task exists, so this must run only after a plugin that adds
    // check.
    project.tasks.named("check") { dependsOn(navCheck) }
  }
}
