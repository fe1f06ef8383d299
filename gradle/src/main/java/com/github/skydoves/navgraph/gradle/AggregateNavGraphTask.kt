/*
 * Declares the Gradle attribute and configuration names for nav graph and gallery elements, plus a
 * task that merges JSON nav manifests. The task clears its output, then walks (manifest,
 * thumbnails folder) pairs, with its own module first and dependency folders after. From each
 * readable manifest it takes the "destinations", "edges" and "previews" arrays, drops repeats,
 * copies referenced thumbnails, and writes one combined manifest.
 */
package com.github.skydoves.navgraph.gradle

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.gradle.api.DefaultTask
import org.gradle.api.attributes.Attribute
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * The Gradle attribute used to mark nav graph elements.
 */
internal val NAVGRAPH_GRAPH_ATTRIBUTE: Attribute<String> =
    Attribute.of("com.github.skydoves.navgraph.navgraph", String::class.java)
internal const val NAVGRAPH_GRAPH_VALUE = "nav-graph"

/**
 * The name of the `navgraphGraphElements` configuration.
 */
internal const val NAVGRAPH_GRAPH_CONFIGURATION = "navgraphGraphElements"

/**
 * Nav gallery attribute value.
 */
internal const val NAVGRAPH_GALLERY_VALUE = "nav-gallery"

/**
 * The name of the `navgraphGalleryElements` configuration.
 */
internal const val NAVGRAPH_GALLERY_CONFIGURATION = "navgraphGalleryElements"

/**
 * A manifest that lacks one of the three keys adds nothing for it, instead of failing.
 */
private fun JsonArray?.orEmptyArray(): JsonArray = this ?: JsonArray(emptyList())

/**
 * Merges this module's own manifest and thumbnails with those of each dependency module's folder
 * into [outputDir]. A destination or preview that several modules hold appears once; thumbnails
 * are renamed by their source, so that none overwrites another.
 */
abstract class AggregateNavGraphTask : DefaultTask() {
  @get:InputFiles
  abstract val dependencyGraphDirs: ConfigurableFileCollection

  @get:InputFile
  abstract val ownManifest: RegularFileProperty

  @get:InputFiles
  abstract val ownThumbs: ConfigurableFileCollection

  @get:OutputDirectory
  abstract val outputDir: DirectoryProperty

  @get:Input
  abstract val manifestFileName: Property<String>

  @TaskAction
  fun aggregate() {
    // Clearing first keeps thumbnails and manifests from earlier runs out of the result.
    val out = outputDir.get().asFile.apply { deleteRecursively() }
    val thumbsOut = File(out, "thumbs").apply { mkdirs() }
    // The own module is pair 0, so its entry wins whenever a dependency repeats it, because the
    // first seen entry is kept. Only the first file of ownThumbs is used, and it is null when that
    // collection is empty.
    val sources = listOf(ownManifest.get().asFile to ownThumbs.files.firstOrNull()) +
      dependencyGraphDirs.files.map { File(it, manifestFileName.get()) to File(it, "thumbs") }
    val merged = listOf("destinations", "edges", "previews").associateWith { mutableListOf<JsonElement>() }
    val seen = HashSet<String>()
    // The index counts only manifests that exist, because the filter runs before forEachIndexed.
    // For example, the second existing manifest gets the prefix "1-".
    sources.filter { it.first.isFile }.forEachIndexed { i, (manifest, thumbs) ->
      val json = Json.parseToJsonElement(manifest.readText()).jsonObject
      for ((key, list) in merged) {
        for (element in json[key]?.jsonArray.orEmptyArray()) {
          var item = element.jsonObject
          // The key joins the array name with the JSON text of "id", or of the whole object when
          // there is no id. For example, destinations"home" stays distinct from previews"home".
          if (!seen.add(key + (item["id"] ?: item))) continue
          val thumb = item["thumbnail"]?.jsonPrimitive?.contentOrNull
          // When the file is missing, the item keeps its original thumbnail reference.
          if (thumb != null && thumbs != null && File(thumbs, thumb).isFile) {
            File(thumbs, thumb).copyTo(File(thumbsOut, "$i-$thumb"), overwrite = true)
            // Points the entry at the renamed copy, for example "1-home.png".
            item = JsonObject(item + ("thumbnail" to JsonPrimitive("$i-$thumb")))
          }
          list += item
        }
      }
    }
    File(out, manifestFileName.get()).writeText(NavManifest.json.encodeToString(JsonObject.serializer(), JsonObject(merged.mapValues { JsonArray(it.value) })))
  }
}
