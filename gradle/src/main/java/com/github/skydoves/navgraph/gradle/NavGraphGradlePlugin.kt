/*
 * Sets up the navgraph tasks of a module. apply creates the extension with its conventions, hooks
 * KSP, and hands the rest to AfterEvaluateWireAction. wire takes every file location from the
 * build folder and, depending on the backend, registers layoutlib and Robolectric renders. It then
 * registers merge tasks that fold thumbnails into the manifests and publishes the merged folders
 * to dependent modules. When a variant runtime classpath exists, it aggregates the dependencies'
 * folders. The graph and the gallery each get their own chain built from the same steps, and the
 * exports read from whichever producer ends that chain.
 */
package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.ConfigurablePublishArtifact
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.artifacts.type.ArtifactTypeDefinition
import org.gradle.api.attributes.Attribute
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.testing.Test
import org.gradle.language.base.plugins.LifecycleBasePlugin

/**
 * The `com.github.skydoves.navgraph` plugin: reads the navigation graph and preview gallery that the
 * KSP processor writes, renders thumbnails, aggregates dependency modules, exports and guards the
 * `.nav` baseline.
 */
class NavGraphGradlePlugin : Plugin<Project> {
  /** The layoutlib prepare task and the renderer's classpath of one module. */
  internal class LayoutlibSetup(
    val prepare: TaskProvider<PrepareLayoutlibTask>,
    val renderer: Configuration,
  )

  /** What one Robolectric render job reads and writes. */
  internal class RoboSpec(
    val kspManifest: Provider<RegularFile>,
    val backend: Provider<String>,
    val layoutlibWorkDir: Provider<Directory>,
    val thumbsDir: Provider<Directory>,
    val previewIndex: Provider<RegularFile>,
    val renderLayoutlib: TaskProvider<LayoutlibRenderTask>?,
  )

  /**
   * Conventions are only defaults; values set in the build script's navgraph { } block take
   * precedence.
   */
  override fun apply(project: Project) {
    val ext = project.extensions.create("navgraph", NavGraphExtension::class.java)
    ext.renderThumbnails.convention(true)
    ext.renderBackend.convention(RenderBackend.LAYOUTLIB)
    ext.autoDependencies.convention(true)
    ext.variant.convention("debug")
    ext.baselineFile.convention(project.layout.projectDirectory.file("navgraph.nav"))
    ext.failOnNavChange.convention(true)
    ext.allowMissingBaseline.convention(false)
    /**
     * withPlugin runs the action when KSP is applied, whether before or after this plugin.
     */
    project.pluginManager.withPlugin("com.google.devtools.ksp", KspModuleArgAction(project))
    /**
     * The wiring waits until after evaluation, so it sees the build script's navgraph { } values
     * and the Android or KMP plugins applied there.
     */
    project.afterEvaluate(AfterEvaluateWireAction(ext, this))
  }

  /** Adds the model artifact and the KSP processor, at this plugin's version, where they are missing. */
  internal fun autoWireDependencies(project: Project, ext: NavGraphExtension) {
    // KMP modules add the model to commonMainImplementation and the processor to
    // kspCommonMainMetadata. Other modules use implementation and ksp.
    val kmp = project.plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")
    val wanted = mapOf(
      (if (kmp) "commonMainImplementation" else "implementation") to "navgraph-model",
      (if (kmp) "kspCommonMainMetadata" else "ksp") to "navgraph-processor",
    )
    for ((configuration, artifact) in wanted) {
      // A configuration that does not exist is skipped, for example ksp when KSP is not applied.
      val deps = project.configurations.findByName(configuration)?.dependencies ?: continue
      // The dependency is added only when no dependency with this group and name is declared,
      // whatever its version, so a version the user chose is kept.
      if (deps.none { it.group == GROUP && it.name == artifact }) {
        project.dependencies.add(configuration, "$GROUP:$artifact:$VERSION")
      }
    }
  }

  /**
   * The navgraph.variant Gradle property wins over ext.variant, whose convention is "debug". For
   * example, -Pnavgraph.variant=release gives "release".
   */
  internal fun androidVariant(project: Project, ext: NavGraphExtension): String =
    project.providers.gradleProperty("navgraph.variant").orElse(ext.variant).get()

  /**
   * Null when the module has no android extension, or when namespaceOf cannot read the namespace.
   */
  internal fun androidNamespace(project: Project): String? =
    project.extensions.findByName("android")?.let(::namespaceOf)

  /**
   * Falls back to the androidLibrary extension inside the kotlin extension when there is no
   * android namespace.
   */
  internal fun kmpAndroidNamespace(project: Project): String? =
    androidNamespace(project)
      ?: (project.extensions.findByName("kotlin") as? ExtensionAware)
        ?.extensions?.findByName("androidLibrary")?.let(::namespaceOf)

  /** The Android KSP task of a KMP module and the manifest it writes, under the build folder. */
  internal fun kmpAndroidKsp(project: Project): Pair<String, String> =
    if (project.plugins.hasPlugin("com.android.kotlin.multiplatform.library")) {
      "kspAndroidMain" to "generated/ksp/android/androidMain/resources/nav-graph.json"
    } else {
      "kspDebugKotlinAndroid" to "generated/ksp/android/androidDebug/resources/nav-graph.json"
    }

  /**
   * mainArtifactStem is the KSP manifest's path under the build folder. The gallery manifest is
   * found by putting preview-gallery.json in place of nav-graph.json in that path.
   */
  internal fun wire(
    project: Project,
    ext: NavGraphExtension,
    kspTask: String,
    mainArtifactStem: String,
    wantRender: Boolean,
    isKmpAndroidSubproject: Boolean = false,
    variant: String? = null,
  ) {
    val tasks = project.tasks
    val build = project.layout.buildDirectory
    val kspManifestFile = build.file(mainArtifactStem)
    val galleryManifestFile = build.file(mainArtifactStem.replace("nav-graph.json", "preview-gallery.json"))
    val navgraphDir = build.dir("navgraph")
    val galleryDir = build.dir("navgallery")
    val thumbsDir = navgraphDir.map(RenderThumbsDirTransformer)
    val galleryThumbsDir = galleryDir.map(GalleryRenderThumbsDirTransformer)
    val previewIndexFile = navgraphDir.map(PreviewIndexFileTransformer)
    val galleryPreviewIndexFile = galleryDir.map(GalleryPreviewIndexFileTransformer)
    val scratchDir = build.dir("navgraph-layoutlib-work/graph")
    val galleryScratchDir = build.dir("navgraph-layoutlib-work/gallery")

    // The backend is read eagerly, so it must be set before wire runs. LAYOUTLIB enables only
    // layoutlib, and ROBOLECTRIC enables only Robolectric, which also needs a variant.
    // LAYOUTLIB_THEN_ROBOLECTRIC enables both.
    val backend = ext.renderBackend.get()
    val doRender = wantRender && backend != RenderBackend.ROBOLECTRIC
    val doRobolectric = wantRender && backend != RenderBackend.LAYOUTLIB && variant != null
    // The graph and gallery renders share one layoutlib setup: one prepare task and one renderer
    // configuration.
    val setup = if (doRender) prepareLayoutlib(project) else null
    val renderLayoutlib = setup?.let {
      registerLayoutlibRender(
        project, "navgraphRenderLayoutlib", kspManifestFile, it, isKmpAndroidSubproject,
        scratchDir, thumbsDir, previewIndexFile, kspTask, variant,
      )
    }
    val renderGalleryLayoutlib = setup?.let {
      registerLayoutlibRender(
        project, "navgraphGalleryRenderLayoutlib", galleryManifestFile, it, isKmpAndroidSubproject,
        galleryScratchDir, galleryThumbsDir, galleryPreviewIndexFile, kspTask, variant,
      )
    }
    // Each RoboSpec carries its layoutlib render, which is null when layoutlib is off. wired maps
    // "Graph" and "Gallery" to their results, and is empty without Robolectric.
    val wired = if (doRobolectric) {
      wireRobolectric(
        project, requireNotNull(variant), kspTask,
        mapOf(
          "Graph" to RoboSpec(
            kspManifestFile, ext.renderBackend.map(GraphBackendNameTransformer),
            scratchDir, thumbsDir, previewIndexFile, renderLayoutlib,
          ),
          "Gallery" to RoboSpec(
            galleryManifestFile, ext.renderBackend.map(GalleryBackendNameTransformer),
            galleryScratchDir, galleryThumbsDir, galleryPreviewIndexFile, renderGalleryLayoutlib,
          ),
        ),
      )
    } else {
      emptyMap()
    }

    // The merge is given both render flags, the layoutlib render and the Robolectric anchor.
    // Either of the last two may be null.
    val merge = tasks.register(
      "navgraphMerge", MergeNavGraphTask::class.java,
      ConfigureGraphMergeAction(
        kspManifestFile, doRender, doRobolectric, previewIndexFile, navgraphDir, kspTask,
        renderLayoutlib, wired["Graph"]?.anchor,
      ),
    )
    val galleryMerge = tasks.register(
      "navgraphGalleryMerge", MergeNavGraphTask::class.java,
      ConfigureGalleryMergeAction(
        galleryManifestFile, doRender, doRobolectric, galleryPreviewIndexFile, galleryDir, kspTask,
        renderGalleryLayoutlib, wired["Gallery"]?.anchor,
      ),
    )

    // Each module offers its merged folders to the modules that depend on it.
    val runtime = variant?.let { project.configurations.findByName("${it}RuntimeClasspath") }
    // Publishes the graph and gallery folders as consumable configurations, each built by its
    // merge task.
    publish(project, NAVGRAPH_GRAPH_CONFIGURATION, NAVGRAPH_GRAPH_VALUE, navgraphDir, runtime, GraphArtifactBuiltByAction(merge))
    publish(project, NAVGRAPH_GALLERY_CONFIGURATION, NAVGRAPH_GALLERY_VALUE, galleryDir, runtime, GalleryArtifactBuiltByAction(galleryMerge))

    // The exports read from these producers and folders. They start as the merge task and its
    // folder, and the aggregate replaces them when a runtime classpath exists.
    var graphProducer: TaskProvider<*> = merge
    var graphSourceDir = navgraphDir
    var galleryProducer: TaskProvider<*> = galleryMerge
    var gallerySourceDir = galleryDir
    // runtime is null without a variant or when no "<variant>RuntimeClasspath" configuration
    // exists, and then nothing is aggregated.
    if (runtime != null) {
      graphSourceDir = build.dir("navgraph-aggregated")
      graphProducer = tasks.register(
        "navgraphAggregate", AggregateNavGraphTask::class.java,
        ConfigureGraphAggregateAction(
          runtime.incoming.artifactView(DependencyGraphDirsViewAction).files,
          navgraphDir, graphSourceDir, merge,
        ),
      )
      gallerySourceDir = build.dir("navgallery-aggregated")
      galleryProducer = tasks.register(
        "navgraphGalleryAggregate", AggregateNavGraphTask::class.java,
        ConfigureGalleryAggregateAction(
          runtime.incoming.artifactView(DependencyGalleryDirsViewAction).files,
          galleryDir, gallerySourceDir, galleryMerge,
        ),
      )
    }

    // The navgraph and navgraphGallery tasks are only configured with their producer.
    tasks.register("navgraph", ConfigureNavgraphTaskAction(graphProducer))
    tasks.register("navgraphGallery", ConfigureNavgraphGalleryTaskAction(galleryProducer))
    tasks.register(
      "navgraphExportHtml", ExportNavGraphHtmlTask::class.java,
      ConfigureExportNavGraphHtmlAction(graphSourceDir, project, navgraphDir, graphProducer),
    )
    tasks.register(
      "navgraphExportImage", ExportNavGraphImageTask::class.java,
      ConfigureExportNavGraphImageAction(graphSourceDir, project, navgraphDir, graphProducer),
    )
    tasks.register(
      "navgraphGalleryExportHtml", ExportPreviewGalleryHtmlTask::class.java,
      ConfigureExportPreviewGalleryHtmlAction(gallerySourceDir, project, galleryDir, galleryProducer),
    )
    tasks.register(
      "navgraphGalleryExportImage", ExportPreviewGalleryImageTask::class.java,
      ConfigureExportPreviewGalleryImageAction(gallerySourceDir, project, galleryDir, galleryProducer),
    )
    // navDump and navCheck read the unmerged KSP manifest, so they do not wait for any render or
    // merge.
    tasks.register("navDump", NavDumpTask::class.java, ConfigureNavDumpAction(kspManifestFile, ext, kspTask))
    val navCheck = tasks.register(
      "navCheck", NavCheckTask::class.java,
      ConfigureNavCheckAction(kspManifestFile, ext, kspTask),
    )
    // check depends on navCheck whenever the lifecycle base plugin is present. withType also
    // reacts if that plugin is applied later.
    project.plugins.withType(LifecycleBasePlugin::class.java, CheckDependsOnNavCheckAction(project, navCheck))
  }

  /** The configurations of the renderer and of layoutlib, and the task that unpacks layoutlib. */
  private fun prepareLayoutlib(project: Project): LayoutlibSetup {
    // defaultDependencies adds the notation only if the configuration has no declared
    // dependencies, so a build can supply other artifacts. The configuration is resolvable but not
    // consumable.
    fun configuration(name: String, notation: String) = project.configurations.create(name) {
      isCanBeConsumed = false
      defaultDependencies { add(project.dependencies.create(notation)) }
    }
    // The renderer configuration becomes the render task's classpath. The runtime and resources
    // configurations go to the prepare task.
    val renderer = configuration("navgraphLayoutlibRenderer", "com.android.tools.compose:compose-preview-renderer:0.0.1-alpha13")
    val runtime = configuration("navgraphLayoutlibRuntime", "com.android.tools.layoutlib:layoutlib-runtime:16.2.1:linux")
    val resources = configuration("navgraphLayoutlibResources", "com.android.tools.layoutlib:layoutlib-resources:16.2.1")
    val prepare = project.tasks.register(
      "navgraphPrepareLayoutlib", PrepareLayoutlibTask::class.java,
      ConfigurePrepareLayoutlibAction(runtime, resources, project),
    )
    return LayoutlibSetup(prepare, renderer)
  }

  private fun registerLayoutlibRender(
    project: Project,
    name: String,
    manifestFile: Provider<RegularFile>,
    setup: LayoutlibSetup,
    kmp: Boolean,
    scratchDir: Provider<Directory>,
    thumbsOut: Provider<Directory>,
    indexOut: Provider<RegularFile>,
    kspTaskName: String,
    variant: String?,
  ): TaskProvider<LayoutlibRenderTask> {
    // Both render tasks of a module share setup.prepare and setup.renderer.
    val render = project.tasks.register(
      name, LayoutlibRenderTask::class.java,
      ConfigureLayoutlibRenderAction(
        manifestFile, setup, kmp, this, project, scratchDir, thumbsOut, indexOut, kspTaskName, variant,
        ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE,
      ),
    )
    // A KMP module's render task borrows the resources of an Android module that depends on it.
    if (kmp) wireKmpConsumerResources(project, render)
    return render
  }

  /** Lends a KMP module's render task the resources of an Android module that depends on it. */
  private fun wireKmpConsumerResources(module: Project, render: TaskProvider<LayoutlibRenderTask>) {
    // The search waits for projectsEvaluated, so every project's dependencies are declared before
    // it runs.
    module.gradle.projectsEvaluated {
      // The consumer is the first project, in allprojects order, that has an Android plugin and a
      // project dependency on this module in any configuration. If none is found, the render task
      // is left as it is.
      val consumer = module.rootProject.allprojects.firstOrNull { p ->
        p != module && ANDROID_PLUGINS.any { p.plugins.hasPlugin(it) } &&
          p.configurations.any { c ->
            c.dependencies.withType(ProjectDependency::class.java).any { it.dependencyProject == module }
          }
      } ?: return@projectsEvaluated
      // The consumer's variant comes from its navgraph extension, or is "debug" when it has none.
      // It is capitalised for task names, so "release" becomes "Release".
      val cv = consumer.extensions.findByType(NavGraphExtension::class.java)?.variant?.get() ?: "debug"
      render.configure(
        KmpConsumerResourcesAction(
          module, consumer.layout.buildDirectory.get().asFile, cv, cv.replaceFirstChar { it.uppercase() }, consumer,
        ),
      )
    }
  }

  /** Registers, per spec, the render list and the anchor that runs the consumer's unit tests. */
  private fun wireRobolectric(
    project: Project,
    variant: String,
    kspTask: String,
    specs: Map<String, RoboSpec>,
  ): Map<String, Wired> {
    // The variant becomes AGP's unit test task name: "debug" gives testDebugUnitTest. named throws
    // if that task does not exist.
    val agpTest = project.tasks.named("test${variant.replaceFirstChar { it.uppercase() }}UnitTest", Test::class.java)
    // Task names take the spec key as a suffix, for example navgraphRobolectricRenderListGraph and
    // navgraphRobolectricRenderGallery.
    val wired = specs.mapValues { (name, spec) ->
      val renderListFile = project.layout.buildDirectory.dir("navgraph-robolectric/$name")
        .map(RenderListFileTransformer)
      val prepare = project.tasks.register(
        "navgraphRobolectricRenderList$name", RobolectricRenderListTask::class.java,
        ConfigureRobolectricRenderListAction(spec, renderListFile, kspTask),
      )
      // The unit test task is configured with the render list preparation for each spec.
      agpTest.configure(TestAfterRenderListAction(prepare))
      val anchor = project.tasks.register(
        "navgraphRobolectricRender$name",
        ConfigureRobolectricRenderAction(prepare, agpTest, spec),
      )
      Wired(spec, renderListFile, anchor)
    }
    // Once the task graph is ready, ArmRobolectricTestAction gets every wired spec together with
    // the shared test task.
    project.gradle.taskGraph.whenReady(ArmRobolectricTestAction(wired.values.toList(), agpTest))
    return wired
  }

  /**
   * getNamespace is called by reflection on whatever object the extension is. Any failure, such as
   * a missing method or an exception, gives null instead of throwing.
   */
  private fun namespaceOf(extension: Any): String? =
    runCatching { extension.javaClass.getMethod("getNamespace").invoke(extension) as String? }.getOrNull()

  /** A consumable configuration that offers [dir], matching the variant's runtime classpath. */
  private fun publish(
    project: Project,
    name: String,
    value: String,
    dir: Provider<Directory>,
    runtime: Configuration?,
    builtBy: Action<ConfigurablePublishArtifact>,
  ) {
    // The configuration is consumable but not resolvable, so it only offers an outgoing artifact.
    project.configurations.create(name) {
      isCanBeConsumed = true
      isCanBeResolved = false
      // Copies every attribute of the variant's runtime classpath, so the attributes match those
      // of the runtime classpath that a dependent module's artifact view resolves. The !! holds
      // because each key comes from keySet().
      runtime?.attributes?.let { from ->
        @Suppress("UNCHECKED_CAST")
        from.keySet().forEach { attributes.attribute(it as Attribute<Any>, from.getAttribute(it)!!) }
      }
      // The value given here tells graph folders apart from gallery folders under the same
      // attribute.
      attributes.attribute(NAVGRAPH_GRAPH_ATTRIBUTE, value)
      // The artifact is the whole folder. builtBy ties it to the merge task that fills it.
      outgoing.artifact(dir, builtBy)
    }
  }

  companion object {
    /** The ids of the Android Gradle plugins that give a module an Android target. */
    val ANDROID_PLUGINS = listOf(
      "com.android.application",
      "com.android.library",
      "com.android.kotlin.multiplatform.library",
    )

    /**
     * GROUP is used both to detect existing dependencies and to build the notation that
     * autoWireDependencies adds.
     */
    private const val GROUP = "com.github.skydoves.navgraph"

    /** This plugin's version, which the consumer's model and processor artifacts follow. */
    internal val VERSION: String =
      NavGraphGradlePlugin::class.java.getResource("navgraph-version.txt")!!.readText().trim()
  }
}
