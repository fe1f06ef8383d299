// Stand-in for the Kotlin Multiplatform plugin (id org.jetbrains.kotlin.multiplatform), which is
// not served here: its `kotlin` extension and common dependency configuration. It compiles nothing.
package com.github.skydoves.navgraph.stubs

import org.gradle.api.Plugin
import org.gradle.api.Project

class KotlinMultiplatformPluginStandIn : Plugin<Project> {
  override fun apply(project: Project) {
    project.extensions.create("kotlin", KotlinExtension::class.java)
    // The real plugin creates many more.
    project.configurations.maybeCreate("commonMainImplementation")
  }

  /** The `kotlin { }` block; targets' extensions, such as `androidLibrary`, hang on it. */
  abstract class KotlinExtension
}
