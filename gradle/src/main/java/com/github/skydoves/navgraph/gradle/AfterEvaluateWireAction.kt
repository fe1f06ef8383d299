/*
 * Runs after the project script is evaluated and chooses one of three wiring paths by which
 * plugins are applied. Each path hands `plugin.wire` a KSP task name and the path of the generated
 * nav-graph.json. Dependencies are auto-added first when that option is on.
 */
package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Gradle [Action] invoked via `Project.afterEvaluate` to finalise
 * the plugin configuration once the project script is fully evaluated.
 *
 * Detects the project topology (KMP-Android / KMP-metadata / single-platform
 * Android) and delegates to [NavGraphGradlePlugin.wire] accordingly.
 */
internal class AfterEvaluateWireAction(
    private val ext: NavGraphExtension,
    private val plugin: NavGraphGradlePlugin,
) : Action<Project> {
    override fun execute(project: Project) {
        // The render flag is read once here. The metadata-only branch ignores it and always passes
        // false.
        val wantRender = ext.renderThumbnails.get()
        if (ext.autoDependencies.get()) plugin.autoWireDependencies(project, ext)
        if (project.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform") &&
            NavGraphGradlePlugin.ANDROID_PLUGINS.any { project.plugins.hasPlugin(it) }
        ) {
            // For KMP with an Android plugin, the task and artifact path come from `kmpAndroidKsp`
            // rather than from fixed names.
            val (kspTask, mainStem) = plugin.kmpAndroidKsp(project)
            plugin.wire(
                project, ext,
                kspTask = kspTask,
                mainArtifactStem = mainStem,
                wantRender = wantRender,
                isKmpAndroidSubproject = true,
            )
        } else if (project.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")) {
            plugin.wire(
                project, ext,
                kspTask = "kspCommonMainKotlinMetadata",
                mainArtifactStem = "generated/ksp/metadata/commonMain/resources/nav-graph.json",
                wantRender = false,
            )
        } else {
            val variant = plugin.androidVariant(project, ext)
            // Example: variant "debug" gives cap "Debug", so the task is kspDebugKotlin and the
            // path is generated/ksp/debug/resources/nav-graph.json.
            val cap = variant.replaceFirstChar { it.uppercase() }
            plugin.wire(
                project, ext,
                kspTask = "ksp${cap}Kotlin",
                mainArtifactStem = "generated/ksp/$variant/resources/nav-graph.json",
                wantRender = wantRender,
                variant = variant,
            )
        }
    }
}
