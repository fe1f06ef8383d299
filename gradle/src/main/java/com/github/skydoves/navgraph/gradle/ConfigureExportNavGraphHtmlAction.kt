/*
 * Configures the HTML export task from the graph source directory and three optional Gradle
 * properties. It reads nav-graph.json and the thumbs directory from that source, and it runs after
 * the graph producer.
 */
package com.github.skydoves.navgraph.gradle

import java.io.File
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.file.Directory
import org.gradle.api.tasks.TaskProvider

/**
 * Configures [ExportNavGraphHtmlTask].
 */
internal class ConfigureExportNavGraphHtmlAction(
  private val graphSourceDir: Provider<Directory>,
  private val project: Project,
  private val navgraphDir: Provider<Directory>,
  private val graphProducer: TaskProvider<*>,
) : Action<ExportNavGraphHtmlTask> {
  override fun execute(task: ExportNavGraphHtmlTask) {
    task.group = "navgraph"
    task.description =
      "Renders build/navgraph/nav-graph.html — a self-contained, interactive flow graph."
    // Both inputs are mapped from graphSourceDir. The file and directory are chosen only when the
    // provider is resolved, not at configuration time.
    task.manifest.set(graphSourceDir.map { it.file("nav-graph.json") })
    task.thumbsDir.set(graphSourceDir.map { it.dir("thumbs") })
    task.deviceSpec.set(project.providers.gradleProperty("navgraph.export.device").orElse(""))
    task.packageFilter.set(
      project.providers
        .gradleProperty("navgraph.export.package")
        .orElse(""),
    )
    // If navgraph.export.out is set, its value becomes the output file. Otherwise the output is
    // nav-graph.html inside navgraphDir.
    task.outputHtml.set(
      project.layout.file(
        project.providers
          .gradleProperty("navgraph.export.out")
          .map { File(it) },
      ).orElse(navgraphDir.map { it.file("nav-graph.html") }),
    )
    // This explicit dependency makes the producer write the manifest and thumbnails before the
    // export reads them.
    task.dependsOn(graphProducer)
  }
}
