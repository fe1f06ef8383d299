/*
 * Sets up the flow-graph image export lazily: inputs come from the graph source directory, options
 * from navgraph.export.* Gradle properties, and the task runs after the graph producer.
 */
package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/** Configures the task that renders the static flow-graph image from the graph manifest. */
internal class ConfigureExportNavGraphImageAction(
  private val graphSourceDir: Provider<Directory>,
  private val project: Project,
  private val navgraphDir: Provider<Directory>,
  private val graphProducer: TaskProvider<*>,
) : Action<ExportNavGraphImageTask> {
  override fun execute(task: ExportNavGraphImageTask) {
    task.group = "navgraph"
    task.description = "Renders build/navgraph/nav-graph.png — a static image of the flow graph."
    task.manifest.set(graphSourceDir.map(NavGraphManifestFileTransformer))
    task.thumbsDir.set(graphSourceDir.map(NavGraphThumbsDirTransformer))
    // An unset device or package property becomes an empty string instead of staying absent.
    task.deviceSpec
      .set(project.providers.gradleProperty("navgraph.export.device").orElse(""))
    task.packageFilter
      .set(project.providers.gradleProperty("navgraph.export.package").orElse(""))
    // Scale has no fallback, so it stays absent when the property is unset.
    task.scale
      .set(
        project.providers
          .gradleProperty("navgraph.export.scale")
          .map(ParseIntTransformer),
      )
    // A set navgraph.export.out path, after PngPathTransformer, wins; otherwise the image goes
    // under navgraphDir.
    task.outputImage
      .set(
        project.layout.file(
          project.providers.gradleProperty("navgraph.export.out").map(PngPathTransformer),
        ).orElse(navgraphDir.map(NavGraphImageFileTransformer)),
      )
    task.dependsOn(graphProducer)
  }
}
