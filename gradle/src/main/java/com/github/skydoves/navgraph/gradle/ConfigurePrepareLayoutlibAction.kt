package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration

/**
 * Gradle [Action] that configures the file inputs and output directory of the
 * [PrepareLayoutlibTask] lazily, once at task-configuration time.
 */
internal class ConfigurePrepareLayoutlibAction(
    private val runtimeCfg: Configuration,
    private val resourcesCfg: Configuration,
    private val project: Project,
) : Action<PrepareLayoutlibTask> {
    /**
     * from() adds the whole configuration, so the task receives every file it resolves, not just
     * the first.
     */
    override fun execute(task: PrepareLayoutlibTask) {
        // Both jars come from configurations, so they resolve when the task reads them rather than
        // when this action runs.
        task.runtimeJar.from(runtimeCfg)
        // The resources jar is wired the same way, as a separate input from the runtime jar.
        task.resourcesJar.from(resourcesCfg)
        // Fixed folder under the build directory, so every run of the task writes to the same
        // location.
        task.layoutlibDir.set(project.layout.buildDirectory.dir("navgraph-layoutlib"))
    }
}
