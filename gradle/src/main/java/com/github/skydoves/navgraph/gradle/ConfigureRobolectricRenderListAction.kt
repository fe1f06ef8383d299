package com.github.skydoves.navgraph.gradle

import com.github.skydoves.navgraph.gradle.NavGraphGradlePlugin.RoboSpec
import org.gradle.api.Action
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Configures the [RobolectricRenderListTask] from the [RoboSpec] and the render-list file,
 * and makes it depend on the KSP task.
 */
internal class ConfigureRobolectricRenderListAction(
  private val spec: RoboSpec,
  private val renderListFile: Provider<RegularFile>,
  private val kspTask: String,
) : Action<RobolectricRenderListTask> {
  override fun execute(task: RobolectricRenderListTask) {
    // The render list is written to renderListFile, which is the same file the test task later
    // reads through its system properties.
    task.kspManifest.set(spec.kspManifest)
    // Backend, work directory and preview index come from the same spec the anchor reads, so these
    // inputs stay consistent with it.
    task.backend.set(spec.backend)
    task.layoutlibWorkDir.set(spec.layoutlibWorkDir)
    // Unlike the other inputs, the render-list file is passed in separately rather than taken from
    // the spec.
    task.renderList.set(renderListFile)
    task.previewIndex.set(spec.previewIndex)
    // The KSP task is referenced by name, so it resolves only if a task with that exact name
    // exists.
    task.dependsOn(kspTask)
    // Also depend on the layoutlib render task when there is one.
    spec.renderLayoutlib?.let { task.dependsOn(it) }
  }
}
