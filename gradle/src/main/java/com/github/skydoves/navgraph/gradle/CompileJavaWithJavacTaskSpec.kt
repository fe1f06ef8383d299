/*
 * Matches tasks only by exact, case-sensitive name: cap "Debug" matches only
 * compileDebugJavaWithJavac.
 */
package com.github.skydoves.navgraph.gradle

import org.gradle.api.Task
import org.gradle.api.specs.Spec

/**
 * [Spec] that matches the `compile<Cap>JavaWithJavac` task.
 */
internal class CompileJavaWithJavacTaskSpec(private val cap: String) : Spec<Task> {
    override fun isSatisfiedBy(task: Task): Boolean = task.name == "compile${cap}JavaWithJavac"
}
