package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.artifacts.ConfigurablePublishArtifact
import org.gradle.api.tasks.TaskProvider

/** Marks the published artifact as built by the merge task. */
internal class GalleryArtifactBuiltByAction(
  private val galleryMerge: TaskProvider<MergeNavGraphTask>,
) : Action<ConfigurablePublishArtifact> {
  /**
   * This is the gallery merge task, not the one the graph artifact is built by.
   */
  override fun execute(artifact: ConfigurablePublishArtifact) {
    // Without builtBy, a consumer resolving this artifact would not trigger the merge task and
    // could read a stale or missing file.
    artifact.builtBy(galleryMerge)
  }
}
