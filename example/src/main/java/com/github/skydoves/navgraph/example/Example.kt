package com.github.skydoves.navgraph.example

import com.github.skydoves.navgraph.gradle.NavGraphExtension
import com.github.skydoves.navgraph.gradle.RenderBackend
import com.github.skydoves.navgraph.stubs.AndroidPluginStandIn
import com.github.skydoves.navgraph.stubs.GradleHost
import java.io.File
import org.gradle.api.Project
import kotlin.system.exitProcess
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for the sample consumer build in `sample/`: builds its projects with
 * ProjectBuilder as its settings and build scripts would, applies `com.github.skydoves.navgraph` by
 * id, evaluates them and runs the tasks named on the command line (paths such as `:app:navgraph`),
 * with their dependencies. `-Psample.backend=<RenderBackend>` picks the sample app's renderer;
 * ProjectBuilder gives a build no Gradle properties, so `navgraph.*` properties can't be passed.
 */
fun main(args: Array<String>) {
  // Gradle's services keep threads alive, so the run ends here, as Gradle's launcher would.
  exitProcess(
    runCatching { build(args) }.fold({ 0 }) {
      // Any exception, including an unknown backend name rejected by RenderBackend.valueOf,
      // becomes one FAILURE line and exit code 1.
      System.err.println("FAILURE: ${it.message}")
      1
    },
  )
}

private fun build(args: Array<String>) {
  // An argument may hold several words. Words starting with -P become options and the rest become
  // task paths, e.g. "-Psample.backend=LAYOUTLIB_THEN_ROBOLECTRIC :app:navgraph" gives one option
  // and one path.
  val (options, paths) = args.flatMap { it.split(' ') }.filter { it.isNotBlank() }.partition { it.startsWith("-P") }
  // If a key is repeated, the last value wins.
  val properties = options.associate { it.removePrefix("-P").substringBefore('=') to it.substringAfter('=') }
  val dir = File("sample").absoluteFile
  val root = ProjectBuilder.builder().withProjectDir(dir).withName("sample").build()
  fun module(name: String, namespace: String?, vararg plugins: String): Project =
    ProjectBuilder.builder().withParent(root).withName(name).withProjectDir(File(dir, name)).build().also { p ->
      plugins.forEach { p.pluginManager.apply(it) }
      // KSP and navgraph are applied to every module, after its platform plugins.
      p.pluginManager.apply("com.google.devtools.ksp")
      p.pluginManager.apply("com.github.skydoves.navgraph")
      namespace?.let { (p.extensions.getByName("android") as AndroidPluginStandIn.AndroidExtension).namespace = it }
      p.repositories.mavenLocal()
    }
  val lib = module("lib", "com.example.lib", "com.android.library")
  val shared = module("shared", "com.example.shared", "org.jetbrains.kotlin.multiplatform", "com.android.library")
  // common has no Android plugin, so its namespace is null, and the android extension is never
  // looked up (getByName would throw).
  val common = module("common", null, "org.jetbrains.kotlin.multiplatform")
  val app = module("app", "com.example.app", "com.android.application")
  // As the sample app's build script: layoutlib, then Robolectric for what layoutlib could not render.
  app.extensions.getByType(NavGraphExtension::class.java).renderBackend
    .set(RenderBackend.valueOf(properties["sample.backend"] ?: "LAYOUTLIB_THEN_ROBOLECTRIC"))
  app.dependencies.add("implementation", lib)
  app.dependencies.add("implementation", shared)
  GradleHost.evaluate(lib, shared, common, app)
  // common is left out because it has no Android plugin.
  listOf(lib, shared, app).forEach(GradleHost::provideLayoutlib)
  // With no task paths given, only the app's navgraph task runs.
  GradleHost.run(root, *paths.ifEmpty { listOf(":app:navgraph") }.toTypedArray())
}
