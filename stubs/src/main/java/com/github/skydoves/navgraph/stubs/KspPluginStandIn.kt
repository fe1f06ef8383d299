// Stand-in for KSP's Gradle plugin (id com.google.devtools.ksp), which is not served here: the
// `ksp` extension and configuration, and KSP tasks that place the module's hand-written KSP output
// (its `ksp/` folder) where KSP writes its resources.
package com.github.skydoves.navgraph.stubs

import org.gradle.api.Plugin
import org.gradle.api.Project

class KspPluginStandIn : Plugin<Project> {
  override fun apply(project: Project) {
    project.extensions.create("ksp", KspExtension::class.java)
    project.configurations.maybeCreate("ksp")
    project.afterEvaluate {
      val kmp = plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")
      val android = plugins.hasPlugin("com.android.application") || plugins.hasPlugin("com.android.library")
      if (kmp) register(this, "kspCommonMainKotlinMetadata", "metadata/commonMain")
      if (kmp && android) register(this, "kspDebugKotlinAndroid", "android/androidDebug")
      if (!kmp && android) register(this, "kspDebugKotlin", "debug")
    }
  }

  private fun register(project: Project, name: String, output: String) {
    project.tasks.register(name) {
      doLast {
        // This copies hand-written files, whereas KSP's tasks run the processors over sources.
        project.copy {
          from(project.file("ksp"))
          into(project.layout.buildDirectory.dir("generated/ksp/$output/resources"))
        }
      }
    }
  }

  /** The `ksp { }` block: the processor arguments. */
  abstract class KspExtension {
    val args = LinkedHashMap<String, String>()

    fun arg(key: String, value: String) {
      args[key] = value
    }
  }
}
