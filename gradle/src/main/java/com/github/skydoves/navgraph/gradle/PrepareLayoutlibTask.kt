/*
 * Copies the entries of every jar in both input collections into one output directory as a Gradle
 * task, with `sync` removing any output file that no longer comes from those jars.
 */
package com.github.skydoves.navgraph.gradle

import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.ArchiveOperations
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileSystemOperations
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Unpacks the layoutlib runtime jar and its resources jar into [layoutlibDir].
 */
abstract class PrepareLayoutlibTask : DefaultTask() {
  @get:InputFiles
  abstract val runtimeJar: ConfigurableFileCollection

  @get:InputFiles
  abstract val resourcesJar: ConfigurableFileCollection

  @get:OutputDirectory
  abstract val layoutlibDir: DirectoryProperty

  @get:Inject
  abstract val files: FileSystemOperations

  @get:Inject
  abstract val archives: ArchiveOperations

  @TaskAction
  fun prepare() {
    // `from` is called once per jar, so both jars merge into the same tree; the exclusion and
    // target below apply to all of them.
    files.sync {
      (runtimeJar + resourcesJar).forEach { from(archives.zipTree(it)) }
      exclude("META-INF/**")
      into(layoutlibDir)
    }
  }
}
