/*
 * Checks the current graph against the committed baseline. The baseline's lines are compared with
 * the manifest's baselineLines, and any line found on only one side is reported. A missing
 * baseline fails or is skipped according to allowMissingBaseline, and a difference fails or warns
 * according to failOnNavChange.
 */
package com.github.skydoves.navgraph.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.TaskAction

/**
 * Compares the graph with the committed `.nav` baseline that [NavDumpTask] writes.
 */
abstract class NavCheckTask : DefaultTask() {
  @get:InputFile
  abstract val manifest: RegularFileProperty

  @get:InputFiles
  abstract val baseline: RegularFileProperty

  @get:Input
  abstract val failOnNavChange: Property<Boolean>

  @get:Input
  abstract val allowMissingBaseline: Property<Boolean>

  @TaskAction
  fun check() {
    val file = baseline.get().asFile
    if (!file.isFile) {
      val message = "navgraph: no baseline at $file; run navDump to write it."
      if (!allowMissingBaseline.get()) throw GradleException(message)
      return logger.lifecycle("$message The check is skipped.")
    }
    // Blank lines are ignored, so the trailing newline that NavDumpTask writes does not count as a
    // difference.
    val expected = file.readLines().filter { it.isNotBlank() }
    val actual = NavManifest.read(manifest.get().asFile).baselineLines()
    // This is a set difference, so line order does not matter. Expected [A, B] and actual [B, C]
    // give "- A" then "+ C", and a line repeated on one side produces no report as long as it
    // appears on the other.
    val diff = (expected - actual.toSet()).map { "- $it" } + (actual - expected.toSet()).map { "+ $it" }
    if (diff.isEmpty()) return
    val message = "navgraph: the navigation graph differs from the baseline $file:\n" +
      diff.joinToString("\n") + "\nRun navDump to accept the change."
    if (failOnNavChange.get()) throw GradleException(message)
    logger.warn(message)
  }
}
