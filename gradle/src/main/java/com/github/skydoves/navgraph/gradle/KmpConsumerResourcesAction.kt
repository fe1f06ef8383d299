package com.github.skydoves.navgraph.gradle

import java.io.File

import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Configuration action for [LayoutlibRenderTask]'s KMP consumer resource inputs: the R class jar,
 * the linked resources APK and the merged assets dir from the consumer's build directory.
 */
internal class KmpConsumerResourcesAction(
  private val module: Project,
  private val consumerBuild: File,
  private val cv: String,
  private val cvCap: String,
  private val consumer: Project,
) : Action<LayoutlibRenderTask> {
  /**
   * Paths use the consumer variant name cv and its capitalized form cvCap; for example cv "debug"
   * gives processDebugResources.
   */
  override fun execute(task: LayoutlibRenderTask) {
    // Compile+runtime R class jar.
    task.rClassPath.from(
      module
        .fileTree(File(consumerBuild, "intermediates"))
        .matching { include("compile_and_runtime*r_class_jar/$cv/process*Resources/R.jar") }
    )
    // Linked resources APK.
    task.resourceApk.from(
      module
        .fileTree(File(consumerBuild, "intermediates/linked_resources_binary_format"))
        .matching { include("**/$cv/process*Resources/*.ap_") }
    )
    // Merged assets dir.
    task.projectClasspath.from(File(consumerBuild, "intermediates/assets/$cv/merge${cvCap}Assets"))
    // Run after the consumer's resource processing and asset merge tasks.
    task.dependsOn(consumer.tasks.matching { it.name == "process${cvCap}Resources" })
    // Both dependencies match by task name, so a consumer lacking either task adds no dependency
    // instead of failing.
    task.dependsOn(consumer.tasks.matching { it.name == "merge${cvCap}Assets" })
  }
}
