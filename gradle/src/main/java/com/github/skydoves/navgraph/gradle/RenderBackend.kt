package com.github.skydoves.navgraph.gradle

/**
 * The renderer of preview thumbnails.
 */
enum class RenderBackend {
  /** layoutlib, run by the plugin in a separate JVM. */
  LAYOUTLIB,

  /** The consumer's Robolectric unit tests. */
  ROBOLECTRIC,

  /** layoutlib first; Robolectric renders what layoutlib left without an image. */
  LAYOUTLIB_THEN_ROBOLECTRIC,
}
