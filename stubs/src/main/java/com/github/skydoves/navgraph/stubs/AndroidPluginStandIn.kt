// Stand-in for the Android Gradle plugin (ids com.android.application and com.android.library),
// which is not served here: the `android` extension's namespace, the debug variant's
// configurations, and the tasks that navgraph depends on by name. It builds nothing.
package com.github.skydoves.navgraph.stubs

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.attributes.Usage
import org.gradle.api.plugins.BasePlugin
import org.gradle.api.tasks.testing.Test

class AndroidPluginStandIn : Plugin<Project> {
  override fun apply(project: Project) {
    project.pluginManager.apply(BasePlugin::class.java)
    project.extensions.create("android", AndroidExtension::class.java)
    val usage = project.objects.named(Usage::class.java, Usage.JAVA_RUNTIME)
    val implementation = project.configurations.maybeCreate("implementation")
    project.configurations.create("debugRuntimeClasspath") {
      isCanBeConsumed = false
      extendsFrom(implementation)
      attributes.attribute(Usage.USAGE_ATTRIBUTE, usage)
    }
    project.configurations.create("debugRuntimeElements") {
      isCanBeResolved = false
      extendsFrom(implementation)
      attributes.attribute(Usage.USAGE_ATTRIBUTE, usage)
    }
    // These tasks are empty here, whereas the Android Gradle plugin's tasks of these names
    // compile, process resources and merge assets.
    for (name in listOf("compileDebugKotlin", "processDebugResources", "mergeDebugAssets")) project.tasks.register(name)
    project.tasks.register("testDebugUnitTest", Test::class.java) {
      testClassesDirs = project.files()
      classpath = project.files()
    }
  }

  /** The `android { }` block, as far as navgraph reads it. */
  abstract class AndroidExtension {
    var namespace: String? = null
  }
}
