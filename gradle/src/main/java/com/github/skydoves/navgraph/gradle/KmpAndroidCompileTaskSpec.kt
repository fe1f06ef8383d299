package com.github.skydoves.navgraph.gradle

import org.gradle.api.Task
import org.gradle.api.specs.Spec

/**
 * [Spec] that matches the `compileAndroidMain` or `compileDebugKotlinAndroid` task.
 */
internal object KmpAndroidCompileTaskSpec : Spec<Task> {
    /**
     * Either name is accepted, so the spec matches whichever of the two compile tasks the project
     * registers.
     */
    override fun isSatisfiedBy(task: Task): Boolean =
        task.name == "compileAndroidMain" || task.name == "compileDebugKotlinAndroid"
}
