package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Configuration action for [MergeNavGraphTask].
 *
 * `previewIndex` is wired only when a render backend is enabled, and the merge depends on the KSP
 * task plus each registered backend's render task.
 */
internal class ConfigureGraphMergeAction(
  private val kspManifestFile: Provider<RegularFile>,
  private val doRender: Boolean,
  private val doRobolectric: Boolean,
  private val previewIndexFile: Provider<RegularFile>,
  private val navgraphDir: Provider<Directory>,
  private val kspTask: String,
  private val renderLayoutlib: TaskProvider<LayoutlibRenderTask>?,
  private val renderRobolectric: TaskProvider<*>?,
) : Action<MergeNavGraphTask> {
  /**
   * Output name differs from the gallery variant: this writes nav-graph.json.
   */
  override fun execute(task: MergeNavGraphTask) {
    // The KSP manifest is always an input; the preview index below is optional.
    task.kspManifest.set(kspManifestFile)
    // Either backend produces the index, so one enabled backend is enough to wire it.
    if (doRender || doRobolectric) {
      // Only wire the index when a render backend will produce it.
      task.previewIndex.set(previewIndexFile)
    }
    // The merged manifest: `nav-graph.json` under the navgraph dir.
    task.outputManifest.set(navgraphDir.map { it.file("nav-graph.json") })
    // Render tasks are optional; each is added only when its provider is non-null.
    task.dependsOn(kspTask)
    // With both backends enabled, the merge waits for both render tasks.
    renderLayoutlib?.let { task.dependsOn(it) }
    renderRobolectric?.let { task.dependsOn(it) }
  }
}
