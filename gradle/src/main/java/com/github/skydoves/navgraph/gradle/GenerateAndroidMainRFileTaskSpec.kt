package com.github.skydoves.navgraph.gradle

import org.gradle.api.Task
import org.gradle.api.specs.Spec

/**
 * [Spec] that matches only the `generateAndroidMainRFile` task.
 */
internal object GenerateAndroidMainRFileTaskSpec : Spec<Task> {
    /**
     * Exact name match only; the R-file tasks of other variants are ignored.
     */
    override fun isSatisfiedBy(task: Task): Boolean = task.name == "generateAndroidMainRFile"
}
