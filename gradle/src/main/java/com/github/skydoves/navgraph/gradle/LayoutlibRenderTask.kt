/*
 * Renders preview thumbnails in a separate JVM. render wipes the work folder and writes a JSON
 * request describing layoutlib, the classpaths and each preview that names a method. It then finds
 * a Main-Class in a renderer jar and runs it with the request's path. The renderer's exit code is
 * ignored: each preview counts as rendered only if its image appears in the work folder, and
 * results.tsv only feeds the warnings. The images found are copied to thumbsDir and listed in
 * previewIndex in the id-tab-file format that MergeNavGraphTask parses.
 */
package com.github.skydoves.navgraph.gradle

import com.github.skydoves.navgraph.model.NavPreviewParam
import java.io.File
import java.util.jar.JarFile
import javax.inject.Inject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

/**
 * Renders every preview of the manifest that names its method, through the layoutlib renderer: a
 * separate JVM on [rendererClasspath] that reads `request.json` in [workDir] and writes one image
 * per preview there, with `results.tsv`. The images go to [thumbsDir], listed in [previewIndex].
 */
abstract class LayoutlibRenderTask : DefaultTask() {
  @get:InputFile
  abstract val kspManifest: RegularFileProperty

  @get:Classpath
  abstract val rendererClasspath: ConfigurableFileCollection

  @get:InputDirectory
  abstract val layoutlibDir: DirectoryProperty

  @get:Input
  abstract val layoutlibVersion: Property<String>

  @get:Input
  abstract val namespace: Property<String>

  @get:Input
  abstract val apiLevel: Property<String>

  @get:Input
  abstract val kmpModule: Property<Boolean>

  @get:Classpath
  abstract val appClasspath: ConfigurableFileCollection

  @get:Classpath
  abstract val projectClasspath: ConfigurableFileCollection

  @get:InputFiles
  abstract val rClassPath: ConfigurableFileCollection

  @get:InputFiles
  abstract val resourceApk: ConfigurableFileCollection

  @get:Internal
  abstract val workDir: DirectoryProperty

  @get:OutputDirectory
  abstract val thumbsDir: DirectoryProperty

  @get:OutputFile
  abstract val previewIndex: RegularFileProperty

  @get:Inject
  abstract val exec: ExecOperations

  @TaskAction
  fun render() {
    // Deleting first removes images from earlier runs, so a stale image cannot be mistaken for a
    // new one when the results are checked below.
    val work = workDir.get().asFile.apply { deleteRecursively() }.apply { mkdirs() }
    val index = previewIndex.get().asFile.apply { parentFile.mkdirs() }
    // Previews with a null method are only warned about. They never reach the request or the
    // index.
    val (previews, unnamed) = NavManifest.read(kspManifest.get().asFile).previews.partition { it.method != null }
    unnamed.forEach { logger.warn("navgraph: preview ${it.id} names no method; it gets no thumbnail.") }
    // With nothing to render, an empty index is still written, so the declared output exists and
    // the merge finds a file listing nothing. This happens before any JVM is started.
    if (previews.isEmpty()) return index.writeText("")
    val request = File(work, "request.json")
    request.writeText(
      buildJsonObject {
        put("layoutlibDir", layoutlibDir.get().asFile.path)
        put("layoutlibVersion", layoutlibVersion.get())
        put("apiLevel", apiLevel.get())
        put("namespace", namespace.get())
        put("kmp", kmpModule.get())
        // Each file collection is turned into a JSON array of paths by paths().
        put("appClasspath", appClasspath.paths())
        put("projectClasspath", projectClasspath.paths())
        put("rClassPath", rClassPath.paths())
        put("resourceApk", resourceApk.paths())
        put("outputDir", work.path)
        put(
          "previews",
          JsonArray(
            previews.map { p ->
              buildJsonObject {
                put("id", p.id)
                put("name", p.name)
                put("method", p.method)
                // This is the file name the renderer must write in outputDir. The same imageName
                // is looked up after the run.
                put("output", p.imageName)
                // The params are encoded with the manifest's own Json instance and the model's
                // NavPreviewParam serializer.
                put("params", NavManifest.json.encodeToJsonElement(ListSerializer(NavPreviewParam.serializer()), p.params))
              }
            },
          ),
        )
      }.toString(),
    )
    // Directories on the classpath are skipped. The first jar, in files order, whose manifest
    // names a Main-Class is used, and the task fails when there is none.
    val main = rendererClasspath.files.filter { it.isFile }
      .firstNotNullOfOrNull { jar -> JarFile(jar).use { it.manifest?.mainAttributes?.getValue("Main-Class") } }
      ?: throw GradleException("navgraph: no jar with a Main-Class on the renderer classpath")
    exec.javaexec {
      classpath(rendererClasspath)
      mainClass.set(main)
      args(request.path)
      // A failing renderer does not fail the task. Each preview it did not produce is reported
      // below.
      isIgnoreExitValue = true
    }
    // Lines read "<id>\t<message>", and a missing file gives an empty map. A line without a tab
    // maps to itself, because substringAfter returns the whole string when the delimiter is
    // missing.
    val results = File(work, "results.tsv").takeIf { it.isFile }?.readLines().orEmpty()
      .associate { it.substringBefore('\t') to it.substringAfter('\t') }
    val thumbs = thumbsDir.get().asFile.apply { mkdirs() }
    val rendered = previews.filter { p ->
      val image = File(work, p.imageName)
      if (!image.isFile) logger.warn("navgraph: the renderer left ${p.id} without an image: ${results[p.id] ?: "no result"}")
      // Only previews whose image exists pass the filter. Copying with overwrite lets a re-run
      // replace older thumbnails.
      image.isFile.also { if (it) image.copyTo(File(thumbs, p.imageName), overwrite = true) }
    }
    // The index gets one "<id>\t<imageName>" line per rendered preview.
    index.writeText(rendered.joinToString("") { "${it.id}\t${it.imageName}\n" })
  }

  private fun FileCollection.paths() = buildJsonArray { files.forEach { add(JsonPrimitive(it.path)) } }
}
