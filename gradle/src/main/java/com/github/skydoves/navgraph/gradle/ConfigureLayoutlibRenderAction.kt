/*
 * Configures a layoutlib render task. It sets the KSP manifest, the renderer classpath, the
 * prepared layoutlib directory, a fixed layoutlib version and API level, and the output locations.
 * Then it adds classpaths that differ by module kind. A KMP module takes its runtime jars from
 * androidRuntimeClasspath or debugRuntimeClasspath, plus fixed build directories. An Android
 * module uses the named variant's runtime configuration, its compile output directories, an R
 * class jar and the unit-test APK. Each branch also adds dependencies on the tasks that produce
 * those inputs.
 */
package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.attributes.Attribute
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Configures a registered [LayoutlibRenderTask]'s inputs and output locations.
 */
internal class ConfigureLayoutlibRenderAction(
  private val manifestFile: Provider<RegularFile>,
  private val setup: NavGraphGradlePlugin.LayoutlibSetup,
  private val kmp: Boolean,
  private val plugin: NavGraphGradlePlugin,
  private val project: Project,
  private val scratchDir: Provider<Directory>,
  private val thumbsOut: Provider<Directory>,
  private val indexOut: Provider<RegularFile>,
  private val kspTaskName: String,
  private val variant: String?,
  private val artifactType: Attribute<String>,
) : Action<LayoutlibRenderTask> {
  override fun execute(task: LayoutlibRenderTask) {
    task.kspManifest.set(manifestFile)
    task.rendererClasspath.from(setup.renderer)
    task.layoutlibDir.set(setup.prepare.flatMap(LayoutlibDirTransformer))
    task.layoutlibVersion.set("16.2.1")
    // If the namespace lookup returns null, the property is set to an empty string instead of
    // being left unset.
    task.namespace.set(if (kmp) plugin.kmpAndroidNamespace(project) ?: "" else plugin.androidNamespace(project) ?: "")
    task.apiLevel.set("36")
    task.workDir.set(scratchDir)
    task.thumbsDir.set(thumbsOut)
    task.previewIndex.set(indexOut)
    task.kmpModule.set(kmp)
    // The KSP task is referenced by name. Together with the prepare step, this dependency makes
    // the manifest and the layoutlib files exist before rendering.
    task.dependsOn(kspTaskName, setup.prepare)
    if (kmp) {
      // androidRuntimeClasspath is tried first, and debugRuntimeClasspath only if the first is
      // absent.
      val runtime =
        project.configurations.findByName("androidRuntimeClasspath")
          ?: project.configurations.findByName("debugRuntimeClasspath")
      if (runtime != null) {
        task.appClasspath.from(
          runtime.incoming.artifactView(KmpClassesJarViewAction(artifactType)).files,
        )
      } else {
        // A missing classpath only logs a warning. The project classpath entries and dependencies
        // below are still added.
        task.logger.warn(
          "navgraph: thumbnails for KMP module '${task.path}' need an Android runtime " +
            "classpath ('androidRuntimeClasspath' or 'debugRuntimeClasspath'), but none was " +
            "found. The graph still generates; thumbnails are skipped.",
        )
      }
      task.projectClasspath.from(project.layout.buildDirectory.dir("classes/kotlin/android/main"))
      task.projectClasspath.from(
        project.layout.buildDirectory
          .dir("tmp/kotlin-classes/debug"),
      )
      task.projectClasspath.from(
        project.layout.buildDirectory
          .dir("intermediates/assets/androidMain/mergeAndroidMainAssets"),
      )
      // These matching collections add dependencies on whatever tasks satisfy each spec. If no
      // task matches, nothing is added and no error is raised.
      task.dependsOn(project.tasks.matching(KmpAndroidCompileTaskSpec))
      task.dependsOn(project.tasks.matching(MergeAndroidMainAssetsTaskSpec))
      task.dependsOn(project.tasks.matching(GenerateAndroidMainRFileTaskSpec))
    } else {
      // Non-KMP modules need a variant. If variant is null, this throws IllegalArgumentException.
      val v = requireNotNull(variant)
      // For example, "debug" becomes "Debug". That gives task and directory names such as
      // compileDebugKotlin and compileDebugJavaWithJavac.
      val cap = v.replaceFirstChar { it.uppercase() }
      // getByName fails if the configuration is missing. For variant "debug", it looks up
      // debugRuntimeClasspath.
      task.appClasspath.from(
        project.configurations.getByName("${v}RuntimeClasspath").incoming
          .artifactView(VariantClassesJarViewAction(artifactType))
          .files,
      )
      task.projectClasspath.from(
        project.layout.buildDirectory
          .dir("tmp/kotlin-classes/$v"),
      )
      task.projectClasspath.from(
        project.layout.buildDirectory
          .dir("intermediates/built_in_kotlinc/$v/compile${cap}Kotlin/classes"),
      )
      task.projectClasspath.from(
        project.layout.buildDirectory
          .dir("intermediates/javac/$v/compile${cap}JavaWithJavac/classes"),
      )
      task.rClassPath.from(
        project.layout.buildDirectory
          .dir("intermediates")
          .map(RClassJarTransformer(project, v)),
      )
      task.resourceApk.from(
        project.layout.buildDirectory
          .dir("intermediates/apk_for_local_test/${v}UnitTest")
          .map(LocalTestApkTransformer(project)),
      )
      // Unlike the KMP branch, the Kotlin compile task is named directly. The build therefore
      // fails if compile${cap}Kotlin does not exist.
      task.dependsOn("compile${cap}Kotlin")
      task.dependsOn(project.tasks.matching(CompileJavaWithJavacTaskSpec(cap)))
      task.dependsOn(project.tasks.matching(PackageUnitTestForUnitTestTaskSpec(cap)))
    }
  }
}
