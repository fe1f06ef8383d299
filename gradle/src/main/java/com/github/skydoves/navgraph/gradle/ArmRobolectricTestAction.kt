package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.execution.TaskExecutionGraph
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.testing.Test

/**
 * Arms the unit-test task for Robolectric preview rendering once the task graph is ready,
 * covering only the wired entries whose anchor task is scheduled in this build.
 */
internal class ArmRobolectricTestAction(
  private val wired: List<Wired>,
  private val agpTest: TaskProvider<Test>,
) : Action<TaskExecutionGraph> {

  override fun execute(graph: TaskExecutionGraph) {
    // Only entries whose anchor task is in this build's graph are armed, so an unrelated test run
    // gets no render properties.
    val active = wired.filter { graph.hasTask(it.anchor.get()) }
    // With no active entries, the test task stays exactly as configured elsewhere: no filter,
    // properties or onlyIf.
    if (active.isEmpty()) return
    // The files are resolved now, but their contents are read only when onlyIf runs at execution
    // time.
    val renderListFiles = active.map { it.renderListFile.get().asFile }
    val test = agpTest.get()
    // Without isFailOnNoMatchingTests=false, a test task with no render test class would fail the
    // build.
    test.filter {
      // The leading * matches any package, so only the class name matters.
      includeTestsMatching("*NavGraphRobolectricRenderTest")
      isFailOnNoMatchingTests = false
    }
    // Indices run from 0 to jobCount-1, so with two active entries the properties are renderList.0
    // and renderList.1 with jobCount 2.
    test.systemProperty("navgraph.jobCount", active.size.toString())
    // The three properties of one entry share the same index i.
    active.forEachIndexed { i, w ->
      test.systemProperty("navgraph.renderList.$i", w.renderListFile.get().asFile.absolutePath)
      test.systemProperty("navgraph.thumbsDir.$i", w.spec.thumbsDir.get().asFile.absolutePath)
      test.systemProperty("navgraph.previewIndex.$i", w.spec.previewIndex.get().asFile.absolutePath)
    }
    // Run the test task only when at least one render list exists and is not blank.
    test.onlyIf { renderListFiles.any { file -> file.isFile && file.readText().isNotBlank() } }
    // Never treat the render run as up to date.
    test.outputs.upToDateWhen { false }
  }
}
