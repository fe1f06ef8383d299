package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.testing.Test

/**
 * Orders the unit-test task after the [RobolectricRenderListTask] that prepares its render list.
 */
internal class TestAfterRenderListAction(
  private val prepare: TaskProvider<RobolectricRenderListTask>,
) : Action<Test> {
  /**
   * Without this ordering, a build that runs both tasks could start the tests before their render
   * list is written.
   */
  override fun execute(configure: Test) {
    // mustRunAfter only orders the tasks and does not pull the prepare task into the build; the
    // anchor's dependsOn does that.
    configure.mustRunAfter(prepare)
  }
}
