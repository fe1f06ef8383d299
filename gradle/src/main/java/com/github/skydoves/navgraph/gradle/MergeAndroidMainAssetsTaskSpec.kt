package com.github.skydoves.navgraph.gradle

import org.gradle.api.Task
import org.gradle.api.specs.Spec

/**
 * [Spec] that matches the `mergeAndroidMainAssets` task.
 */
internal object MergeAndroidMainAssetsTaskSpec : Spec<Task> {
    /**
     * Exact name match; tasks for other source sets or variants are not selected.
     */
    override fun isSatisfiedBy(task: Task): Boolean = task.name == "mergeAndroidMainAssets"
}
