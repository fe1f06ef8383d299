package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.plugins.AppliedPlugin

/**
 * Adds a `navgraph.module` KSP argument carrying the Gradle module path (`project.path`) so the preview
 * processor can tell modules apart. Calls KSP's extension `arg` method reflectively. A no-op without KSP;
 * degrades gracefully (a warning, not a failure) when the reflective call fails.
 */
internal class KspModuleArgAction(
  private val project: Project,
) : Action<AppliedPlugin> {

  /**
   * A failure here only logs a warning, so the build keeps running and previews are grouped as a
   * single module.
   */
  override fun execute(appliedPlugin: AppliedPlugin) {
    // The extension is looked up by name, so this plugin needs no compile-time KSP dependency;
    // without KSP the module argument is simply never added.
    val kspExt = project.extensions.findByName("ksp") ?: return
    runCatching {
      // Reflection failures (missing method, changed signature, invocation errors) are all caught
      // by runCatching and only logged.
      val arg = kspExt.javaClass.getMethod("arg", String::class.java, String::class.java)
      // project.path, such as :app, differs for each module, which keeps previews from different
      // modules apart.
      arg.invoke(kspExt, "navgraph.module", project.path)
    }.onFailure { e ->
      project.logger.warn(
        "navgraph: could not pass the module path to KSP (${e.message}); the preview gallery will group previews without module identity (single-module mode).",
      )
    }
  }
}
