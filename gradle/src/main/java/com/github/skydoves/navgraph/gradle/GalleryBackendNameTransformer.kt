package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer

/** Same as [GraphBackendNameTransformer]: maps a render backend to its name. */
internal object GalleryBackendNameTransformer : Transformer<String, RenderBackend> {
  /**
   * Kept as its own object so each mapping site has its own transformer.
   */
  override fun transform(backend: RenderBackend): String = backend.name
}
