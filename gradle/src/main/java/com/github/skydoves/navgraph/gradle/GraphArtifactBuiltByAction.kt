package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.artifacts.ConfigurablePublishArtifact
import org.gradle.api.tasks.TaskProvider

/**
 * Marks the published artifact as built by the merge task.
 */
internal class GraphArtifactBuiltByAction(
  private val merge: TaskProvider<MergeNavGraphTask>,
) : Action<ConfigurablePublishArtifact> {
  /**
   * This is the graph merge task; the gallery artifact is wired to its own merge task.
   */
  override fun execute(artifact: ConfigurablePublishArtifact) {
    // This links the artifact to the merge task, so anything that uses the artifact runs the merge
    // first.
    artifact.builtBy(merge)
  }
}
