package com.github.skydoves.navgraph.gradle

import com.github.skydoves.navgraph.stubs.AndroidPluginStandIn
import com.github.skydoves.navgraph.stubs.GradleHost
import com.github.skydoves.navgraph.stubs.KspPluginStandIn
import java.io.File
import javax.imageio.ImageIO
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.internal.TaskInternal
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.testing.Test as TestTask
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Each job through ProjectBuilder and the plugin as `apply` joins it; GradleHost runs the tasks. */
class NavGraphGradlePluginTest {
  /**
   * A new root per test, so each test starts with no outputs or baseline from another.
   */
  @get:Rule
  val tmp = TemporaryFolder()

  /**
   * Destinations in two packages, `a` and `b`: `a.Home` is the start, one edge is labelled and one
   * is not, and only `a.HomePreview` has a method and a destination.
   */
  private val graph = """
    {"destinations": [{"id": "a.Home", "start": true}, {"id": "a.Detail", "arguments": ["id: Long"]}, {"id": "b.Other"}],
     "edges": [{"from": "a.Home", "to": "a.Detail", "label": "open"}, {"from": "a.Detail", "to": "b.Other"}],
     "previews": [{"id": "a.HomePreview", "module": ":app", "method": "a.HomeKt.HomePreview", "destination": "a.Home"},
                  {"id": "b.OtherPreview", "module": ":app"}]}
  """

  /**
   * Writes [manifest] as both `nav-graph.json` and `preview-gallery.json` before the project is
   * built, so tasks read the same text for graph and gallery.
   */
  private fun project(
    name: String,
    parent: Project? = null,
    manifest: String = graph,
    plugins: List<String> = listOf("com.android.library"),
    configure: NavGraphExtension.() -> Unit = {},
  ): Project {
    // A child project sits in its parent's directory; a top-level one sits in the temporary root.
    val dir = File(parent?.projectDir ?: tmp.root, name)
    File(dir, "ksp").mkdirs()
    listOf("nav-graph.json", "preview-gallery.json").forEach { File(dir, "ksp/$it").writeText(manifest) }
    val builder = ProjectBuilder.builder().withProjectDir(dir).withName(name)
    // The listed plugins go first, and the navgraph plugin is applied last.
    return (if (parent == null) builder else builder.withParent(parent)).build().also { p ->
      (plugins + listOf("com.google.devtools.ksp", "com.github.skydoves.navgraph")).forEach { p.pluginManager.apply(it) }
      // Rendering and automatic dependencies are turned off before [configure] runs, so a test
      // only has to turn on what it checks.
      p.extensions.getByType(NavGraphExtension::class.java).apply {
        renderThumbnails.set(false)
        autoDependencies.set(false)
        configure()
      }
    }
  }

  /**
   * Resolves a path inside the project's build directory.
   */
  private fun Project.out(path: String) = layout.buildDirectory.file(path).get().asFile

  private fun Project.manifest(path: String) = NavManifest.read(out(path))

  /**
   * The extension is set before evaluation, so the plugin sees `autoDependencies` on when it adds
   * exactly one dependency each to `implementation` and `ksp`.
   */
  @Test
  fun applyWiresTheDependenciesTheKspArgumentAndTheCheck() {
    val p = project("app") { autoDependencies.set(true) }
    GradleHost.evaluate(p)
    val deps = listOf("implementation", "ksp").map { p.configurations.getByName(it).dependencies.single() }
    assertEquals(listOf("navgraph-model", "navgraph-processor"), deps.map { it.name })
    assertEquals(NavGraphGradlePlugin.VERSION, deps.first().version)
    // The project has no parent, so its path and the `navgraph.module` argument are ":".
    assertEquals(":", (p.extensions.getByName("ksp") as KspPluginStandIn.KspExtension).args["navgraph.module"])
    val check = p.tasks.getByName("check")
    assertTrue(p.tasks.getByName("navCheck") in check.taskDependencies.getDependencies(check))
  }

  /**
   * With rendering off, the `navgraph` output must decode to the same manifest as the KSP input.
   */
  @Test
  fun rootGraphTaskPassesTheManifestThroughWithoutRender() {
    val p = project("app")
    GradleHost.evaluate(p)
    GradleHost.run(p, ":navgraph")
    assertEquals(NavManifest.read(File(p.projectDir, "ksp/nav-graph.json")), p.manifest("navgraph/nav-graph.json"))
  }

  /**
   * Walks the baseline cycle: a missing baseline fails, is then allowed, `navDump` writes it and
   * the check passes; a changed label fails with a diff, and then only warns once
   * `failOnNavChange` is off.
   */
  @Test
  fun baselineCheckNamesTheChangedLines() {
    val p = project("app")
    GradleHost.evaluate(p)
    val ext = p.extensions.getByType(NavGraphExtension::class.java)
    assertThrows(GradleException::class.java) { GradleHost.run(p, ":navCheck") }
    ext.allowMissingBaseline.set(true)
    GradleHost.run(p, ":navCheck")
    GradleHost.run(p, ":navDump")
    // Lines are sorted as whole strings, so "destination a.Detail(id: Long)" comes before
    // "destination a.Home [start]" and every destination comes before every edge.
    assertEquals(
      listOf(
        "destination a.Detail(id: Long)", "destination a.Home [start]", "destination b.Other",
        "edge a.Detail -> b.Other", "edge a.Home -> a.Detail : open",
      ),
      File(p.projectDir, "navgraph.nav").readLines(),
    )
    GradleHost.run(p, ":navCheck")
    File(p.projectDir, "ksp/nav-graph.json").writeText(graph.replace("\"open\"", "\"view\""))
    val e = assertThrows(GradleException::class.java) { GradleHost.run(p, ":navCheck") }
    // The old line is shown with "-" and the new one with "+", one after the other.
    assertTrue(e.message!!.contains("- edge a.Home -> a.Detail : open\n+ edge a.Home -> a.Detail : view"))
    ext.failOnNavChange.set(false)
    GradleHost.run(p, ":navCheck")
  }

  /**
   * Two modules with the same thumbnail file name `x.png`. The app's `a.HomePreview` has a
   * thumbnail, and the lib swaps `a.Detail` for `c.Lib` and its second preview for `c.LibPreview`,
   * which also has a thumbnail.
   */
  @Test
  fun aggregateJoinsDependencyModulesOnceWithoutThumbnailClashes() {
    val root = ProjectBuilder.builder().withProjectDir(tmp.root).build()
    val lib = project("lib", root, graph.replace("b.OtherPreview\"", "c.LibPreview\", \"thumbnail\": \"x.png\"").replace("a.Detail", "c.Lib"))
    val app = project("app", root, graph.replace("\"destination\": \"a.Home\"", "\"destination\": \"a.Home\", \"thumbnail\": \"x.png\""))
    app.dependencies.add("implementation", lib)
    // Each `x.png` holds its module's name as text, so the check below can tell which file landed
    // where.
    for ((p, text) in listOf(lib to "lib", app to "app")) p.out("navgraph/thumbs/x.png").apply { parentFile.mkdirs() }.writeText(text)
    GradleHost.evaluate(lib, app)
    GradleHost.run(root, ":app:navgraph", ":app:navgraphGallery")
    val aggregated = app.manifest("navgraph-aggregated/nav-graph.json")
    // Shared ids `a.Home` and `b.Other` appear once, with the app's destinations first and then
    // the lib's `c.Lib`.
    assertEquals(listOf("a.Home", "a.Detail", "b.Other", "c.Lib"), aggregated.destinations.map { it.id })
    // Two edges from the app and two from the lib (Home to Lib and Lib to Other); none of them
    // match.
    assertEquals(4, aggregated.edges.size)
    val thumbs = aggregated.previews.associate { it.id to it.thumbnail }
    // Thumbnails get an index prefix for each module, 0 for the app and 1 for the lib, so both
    // `x.png` files survive.
    assertEquals(mapOf("a.HomePreview" to "0-x.png", "b.OtherPreview" to null, "c.LibPreview" to "1-x.png"), thumbs)
    assertEquals(listOf("app", "lib"), thumbs.values.filterNotNull().map { app.out("navgraph-aggregated/thumbs/$it").readText() })
    assertEquals(3, app.manifest("navgallery-aggregated/preview-gallery.json").previews.size)
  }

  /**
   * `a.HomePreview` has a method, so layoutlib renders it; `b.OtherPreview` has none, so it keeps
   * no thumbnail, and nothing is left for Robolectric.
   */
  @Test
  fun layoutlibRendersPreviewsWithAMethodAndTheMergeListsThem() {
    val p = project("app") {
      renderThumbnails.set(true)
      renderBackend.set(RenderBackend.LAYOUTLIB_THEN_ROBOLECTRIC)
    }
    (p.extensions.getByName("android") as AndroidPluginStandIn.AndroidExtension).namespace = "a"
    GradleHost.evaluate(p)
    GradleHost.provideLayoutlib(p)
    val ran = GradleHost.run(p, ":navgraph").map { it.name }
    // Task order as run: prepare before render, and render before merge.
    assertTrue(ran.indexOf("navgraphPrepareLayoutlib") < ran.indexOf("navgraphRenderLayoutlib"))
    assertTrue(ran.indexOf("navgraphRenderLayoutlib") < ran.indexOf("navgraphMerge"))
    val previews = p.manifest("navgraph/nav-graph.json").previews
    assertEquals("a.HomePreview.png", previews[0].thumbnail)
    assertNull(previews[1].thumbnail)
    assertEquals(480, ImageIO.read(p.out("navgraph/thumbs/a.HomePreview.png")).height)
    // The namespace set above, "a", must reach the render request as a quoted JSON value.
    assertTrue("a\"" in p.out("navgraph-layoutlib-work/graph/request.json").readText())
    // Layoutlib left nothing with a method unrendered, so the unit tests have nothing to do.
    assertEquals("", p.out("navgraph-robolectric/Graph/robolectric-render-list.tsv").readText())
    // The unit-test task's `onlyIf` must be false when the render list is empty.
    assertFalse((p.tasks.getByName("testDebugUnitTest") as TaskInternal).onlyIf.isSatisfiedBy(p.tasks.getByName("testDebugUnitTest") as TaskInternal))
  }

  /**
   * Robolectric alone registers no layoutlib task and lists `a.HomePreview` only, since
   * `b.OtherPreview` has no method.
   */
  @Test
  fun robolectricAloneListsEveryPreviewWithAMethodAndArmsTheUnitTests() {
    val p = project("app") {
      renderThumbnails.set(true)
      renderBackend.set(RenderBackend.ROBOLECTRIC)
    }
    GradleHost.evaluate(p)
    assertNull(p.tasks.findByName("navgraphRenderLayoutlib"))
    GradleHost.run(p, ":navgraphRobolectricRenderGraph")
    val list = p.out("navgraph-robolectric/Graph/robolectric-render-list.tsv")
    // The line ends in a tab and then a newline because the preview has no params.
    assertEquals("a.HomePreview\ta.HomeKt.HomePreview\ta.HomePreview.png\t\n", list.readText())
    val test = p.tasks.getByName("testDebugUnitTest") as TestTask
    // The unit-test task is limited to the render test, and gets one job whose list path is at
    // index 0.
    assertEquals(setOf("*NavGraphRobolectricRenderTest"), test.filter.includePatterns)
    assertEquals("1", test.systemProperties["navgraph.jobCount"])
    assertEquals(list.absolutePath, test.systemProperties["navgraph.renderList.0"])
  }

  /**
   * Replacing the module gives both previews a thumbnail, but only `a.HomePreview` names a
   * destination, so only the Home box can show an image, which is embedded in the HTML as base64.
   */
  @Test
  fun graphExportsDrawTheKeptDestinations() {
    val p = project("app", manifest = graph.replace("\"module\": \":app\"", "\"thumbnail\": \"home.png\""))
    GradleHost.evaluate(p)
    ImageIO.write(java.awt.image.BufferedImage(9, 16, 1), "png", p.out("navgraph/thumbs/home.png").apply { parentFile.mkdirs() })
    GradleHost.run(p, ":navgraphExportHtml", ":navgraphExportImage")
    val html = p.out("navgraph/nav-graph.html").readText()
    assertTrue(listOf("Home", "Detail", "id: Long", "Other", ">open<", "data:image/png;base64,").all { it in html })
    val image = ImageIO.read(p.out("navgraph/nav-graph.png"))
    // Filter "a" drops `b.Other`, and scale 2 must double both image sides.
    p.tasks.withType(ExportNavGraphHtmlTask::class.java).configureEach { packageFilter.set("a") }
    p.tasks.withType(ExportNavGraphImageTask::class.java).configureEach { scale.set(2) }
    GradleHost.run(p, ":navgraphExportHtml", ":navgraphExportImage")
    assertFalse("Other" in p.out("navgraph/nav-graph.html").readText())
    val scaled = ImageIO.read(p.out("navgraph/nav-graph.png"))
    assertEquals(listOf(2 * image.width, 2 * image.height), listOf(scaled.width, scaled.height))
  }

  /**
   * A Project delegate answers any Gradle property whose name ends in ".out" with "docs/out.html",
   * and sends all others to the real providers.
   */
  @Test
  fun anOutputPathKeepsTheHtmlAndPngExportsApart() {
    val p = project("app")
    val out = object : Project by p {
      override fun getProviders() = object : ProviderFactory by p.providers {
        override fun gradleProperty(propertyName: String) =
          if (propertyName.endsWith(".out")) p.provider { "docs/out.html" } else p.providers.gradleProperty(propertyName)
      }
    }
    val dir = p.layout.buildDirectory.dir("out")
    val producer = p.tasks.register("producer")
    // The four export tasks are created directly with their configure actions, all given the same
    // directory, project and producer.
    val graphHtml = p.tasks.create("a", ExportNavGraphHtmlTask::class.java, ConfigureExportNavGraphHtmlAction(dir, out, dir, producer))
    val graphImage = p.tasks.create("b", ExportNavGraphImageTask::class.java, ConfigureExportNavGraphImageAction(dir, out, dir, producer))
    val galleryHtml = p.tasks.create("c", ExportPreviewGalleryHtmlTask::class.java, ConfigureExportPreviewGalleryHtmlAction(dir, out, dir, producer))
    val galleryImage = p.tasks.create("d", ExportPreviewGalleryImageTask::class.java, ConfigureExportPreviewGalleryImageAction(dir, out, dir, producer))
    // A relative path is resolved against the project directory.
    assertEquals(File(p.projectDir, "docs/out.html"), galleryHtml.outputHtml.get().asFile)
    // Even with one shared ".out" value, each image export must write somewhere other than its
    // HTML sibling.
    assertNotEquals(graphHtml.outputHtml.get(), graphImage.outputImage.get())
    assertNotEquals(galleryHtml.outputHtml.get(), galleryImage.outputImage.get())
  }

  /**
   * Previews are grouped under module ":app", then under packages "a" and "b", which come from the
   * text before the last dot of each id.
   */
  @Test
  fun galleryHtmlGroupsPreviewsByModuleThenPackage() {
    val p = project("app")
    GradleHost.evaluate(p)
    GradleHost.run(p, ":navgraphGalleryExportHtml")
    val html = p.out("navgallery/preview-gallery.html").readText()
    val order = listOf("<h2>:app</h2>", "<h3>a</h3>", "HomePreview", "<h3>b</h3>", "OtherPreview")
    // Keeping only the markers found and sorting them by position gives back the full list only if
    // all are present and in this order.
    assertEquals(order, order.filter { it in html }.sortedBy { html.indexOf(it) })
    // Neither preview has a thumbnail here, and the page must still hold an empty placeholder.
    assertTrue("<div class=\"empty\">" in html)
  }

  /**
   * Only the gallery manifest is rewritten: moving `b.OtherPreview` into package `a` leaves one
   * package group, so the image must get shorter.
   */
  @Test
  fun galleryImageGrowsWithEachPackage() {
    val p = project("app")
    GradleHost.evaluate(p)
    GradleHost.run(p, ":navgraphGalleryExportImage")
    val twoPackages = ImageIO.read(p.out("navgallery/preview-gallery.png")).height
    File(p.projectDir, "ksp/preview-gallery.json").writeText(graph.replace("b.OtherPreview", "a.OtherPreview"))
    GradleHost.run(p, ":navgraphGalleryExportImage")
    assertTrue(ImageIO.read(p.out("navgallery/preview-gallery.png")).height < twoPackages)
  }

  /**
   * `shared` is KMP with Android, `common` is KMP only, and `app` is an Android application
   * depending on `shared`.
   */
  @Test
  fun kmpModulesReadTheirKspPathsAndBorrowTheConsumersResources() {
    val root = ProjectBuilder.builder().withProjectDir(tmp.root).build()
    val kmp = "org.jetbrains.kotlin.multiplatform"
    val shared = project("shared", root, plugins = listOf(kmp, "com.android.library")) { renderThumbnails.set(true) }
    val common = project("common", root, plugins = listOf(kmp)) { renderThumbnails.set(true) }
    val app = project("app", root, plugins = listOf("com.android.application"))
    app.dependencies.add("implementation", shared)
    GradleHost.evaluate(shared, common, app)
    GradleHost.provideLayoutlib(shared)
    GradleHost.run(root, ":shared:navgraph", ":common:navgraph")
    // The KMP module with Android renders through layoutlib like a plain Android module.
    assertEquals("a.HomePreview.png", shared.manifest("navgraph/nav-graph.json").previews[0].thumbnail)
    // Each KMP module must have a manifest at its own KSP source-set path, androidDebug for
    // `shared` and commonMain metadata for `common`.
    assertTrue(shared.out("generated/ksp/android/androidDebug/resources/nav-graph.json").isFile)
    assertTrue(common.out("generated/ksp/metadata/commonMain/resources/nav-graph.json").isFile)
    // Without Android, `common` gets no layoutlib render task.
    assertNull(common.tasks.findByName("navgraphRenderLayoutlib"))
    val render = shared.tasks.getByName("navgraphRenderLayoutlib") as LayoutlibRenderTask
    // `shared` renders with the consuming app's processed resources, so its render task depends on
    // `:app:processDebugResources` and is flagged as a KMP module.
    assertTrue(app.tasks.getByName("processDebugResources") in render.taskDependencies.getDependencies(render))
    assertTrue(render.kmpModule.get())
  }
}
