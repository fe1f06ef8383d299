package com.github.skydoves.navgraph.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Writes the `.nav` baseline: one sorted line per destination and per edge of the graph.
 */
abstract class NavDumpTask : DefaultTask() {
  @get:InputFile
  abstract val manifest: RegularFileProperty

  @get:OutputFile
  abstract val baseline: RegularFileProperty

  @TaskAction
  fun dump() {
    val file = baseline.get().asFile
    // The baseline may sit in a folder that does not exist yet.
    file.parentFile.mkdirs()
    // The file always ends with a newline; a graph with no lines writes just "\n", which the check
    // reads as empty.
    file.writeText(NavManifest.read(manifest.get().asFile).baselineLines().joinToString("\n", postfix = "\n"))
    logger.lifecycle("navgraph: wrote the baseline $file")
  }
}
