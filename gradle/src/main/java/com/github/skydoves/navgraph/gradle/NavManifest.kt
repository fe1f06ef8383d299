package com.github.skydoves.navgraph.gradle

import com.github.skydoves.navgraph.model.NavPreviewParam
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The manifest that the KSP processor writes, for the graph (`nav-graph.json`) and for the preview
 * gallery (`preview-gallery.json`) alike. Thumbnail paths are relative to the `thumbs` folder
 * beside the manifest.
 */
@Serializable
internal data class NavManifest(
  val destinations: List<Destination> = emptyList(),
  val edges: List<Edge> = emptyList(),
  val previews: List<Preview> = emptyList(),
) {
  /** A screen of the graph, [id] being its fully qualified name. */
  @Serializable
  data class Destination(
    val id: String,
    val label: String = id.substringAfterLast('.'),
    val start: Boolean = false,
    val arguments: List<String> = emptyList(),
  )

  /** A navigation from one destination to another. */
  @Serializable
  data class Edge(val from: String, val to: String, val label: String = "")

  /** A preview function; [method] is the one a renderer calls, [destination] the screen it shows. */
  @Serializable
  data class Preview(
    val id: String,
    val name: String = id.substringAfterLast('.'),
    val module: String = "",
    val method: String? = null,
    val destination: String? = null,
    val params: List<NavPreviewParam> = emptyList(),
    val thumbnail: String? = null,
  ) {
    /** The image file name that renderers write for this preview. */
    val imageName: String get() = id.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".png"
  }

  /** One stable line per destination and per edge, sorted, as the `.nav` baseline holds them. */
  fun baselineLines(): List<String> =
    (
      destinations.map { d ->
        "destination ${d.id}" + (if (d.arguments.isEmpty()) "" else d.arguments.joinToString(", ", "(", ")")) +
          (if (d.start) " [start]" else "")
      } + edges.map { e -> "edge ${e.from} -> ${e.to}" + (if (e.label.isEmpty()) "" else " : ${e.label}") }
      ).sorted()

  /** The previews by module, then by package, both sorted. */
  fun galleryGroups(): Map<String, Map<String, List<Preview>>> =
    previews.groupBy { it.module.ifEmpty { "(this module)" } }.toSortedMap()
      .mapValues { (_, list) -> list.groupBy { it.id.substringBeforeLast('.', "") }.toSortedMap() }

  /**
   * Creates missing parent folders, then replaces the whole file. Fields equal to their defaults
   * are left out, as kotlinx.serialization does unless told otherwise.
   */
  fun write(file: File) {
    file.parentFile.mkdirs()
    file.writeText(json.encodeToString(serializer(), this))
  }

  companion object {
    val json = Json {
      // Keys this class lacks are skipped on read, and absent optional fields take the defaults
      // above, e.g. a destination with only id "a.Home" gets label "Home".
      ignoreUnknownKeys = true
      prettyPrint = true
    }

    /**
     * Throws if the file is missing, the text is not JSON, or a required field such as id, from or
     * to is absent.
     */
    fun read(file: File): NavManifest = json.decodeFromString(serializer(), file.readText())
  }
}
