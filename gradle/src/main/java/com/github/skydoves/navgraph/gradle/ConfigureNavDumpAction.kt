package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/** Configures the task that writes the baseline from the current graph. */
internal class ConfigureNavDumpAction(
  private val kspManifestFile: Provider<RegularFile>,
  private val ext: NavGraphExtension,
  private val kspTask: String,
) : Action<NavDumpTask> {
  /**
   * Both inputs are set from providers, so neither the manifest nor the baseline path is read
   * until the task itself runs.
   */
  override fun execute(task: NavDumpTask) {
    task.group = "navgraph"
    task.description = "Writes the committed nav baseline (.nav) from the current graph."
    // Consume the KSP-emitted manifest directly.
    task.manifest.set(kspManifestFile)
    // The baseline location is taken from the extension, so the file written is the one the user
    // configured.
    task.baseline.set(ext.baselineFile)
    // Depend on the KSP task by name.
    task.dependsOn(kspTask)
  }
}
