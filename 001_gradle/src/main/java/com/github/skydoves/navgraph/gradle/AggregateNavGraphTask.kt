package com.github.skydoves.navgraph.gradle

import kotlinx.serialization.json.JsonArray
import org.gradle.api.attributes.Attribute

/**
 * The Gradle attribute used to mark nav graph elements.
 */
internal val NAVGRAPH_GRAPH_ATTRIBUTE: Attribute<String> =
    Attribute.of("com.github.skydoves.navgraph.navgraph", String::class.java)
/**
 * Value stored under NAVGRAPH_GRAPH_ATTRIBUTE for the graph elements, distinct from the gallery
 * value.
 */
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
 * Turns a missing array into an empty one, so callers can iterate without a null check.
 */
private fun JsonArray?.orEmptyArray(): JsonArray = this ?: JsonArray(emptyList())
