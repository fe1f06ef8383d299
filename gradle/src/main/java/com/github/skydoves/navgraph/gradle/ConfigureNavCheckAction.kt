package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Configuration action for [NavCheckTask]; checks the KSP manifest against the extension's
 * baseline and depends on the KSP task.
 */
internal class ConfigureNavCheckAction(
  private val kspManifestFile: Provider<RegularFile>,
  private val ext: NavGraphExtension,
  private val kspTask: String,
) : Action<NavCheckTask> {
  /**
   * All values come from the extension, so the check follows user configuration lazily.
   */
  override fun execute(task: NavCheckTask) {
    task.group = "navgraph"
    task.description = "Fails if the navigation graph drifted from the committed .nav baseline."
    // This checks the KSP manifest itself, not the merged nav-graph.json.
    task.manifest.set(kspManifestFile)
    task.baseline.set(ext.baselineFile)
    task.failOnNavChange.set(ext.failOnNavChange)
    // Lets the check run before a baseline has been committed.
    task.allowMissingBaseline.set(ext.allowMissingBaseline)
    // Depends by name, so a KSP task of that name must exist when the task graph is built.
    task.dependsOn(kspTask)
  }
}
