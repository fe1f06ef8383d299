package com.github.skydoves.navgraph.gradle

import com.github.skydoves.navgraph.gradle.NavGraphGradlePlugin.RoboSpec
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * One wired entry: its [RoboSpec], the provider of its render-list file and its anchor task.
 */
internal data class Wired(
  val spec: RoboSpec,
  val renderListFile: Provider<RegularFile>,
  val anchor: TaskProvider<*>,
)
