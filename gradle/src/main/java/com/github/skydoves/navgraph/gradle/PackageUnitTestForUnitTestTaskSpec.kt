package com.github.skydoves.navgraph.gradle

import org.gradle.api.Task
import org.gradle.api.specs.Spec

/**
 * [Spec] that matches only the `package<Cap>UnitTestForUnitTest` task.
 */
internal class PackageUnitTestForUnitTestTaskSpec(private val cap: String) : Spec<Task> {
    /**
     * Exact name match, e.g. cap "Debug" matches only "packageDebugUnitTestForUnitTest".
     */
    override fun isSatisfiedBy(task: Task): Boolean = task.name == "package${cap}UnitTestForUnitTest"
}
