package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer

/** Maps a render backend to its name. */
internal object GraphBackendNameTransformer : Transformer<String, RenderBackend> {
  /**
   * Gives the enum constant name, such as the value used in specs.
   */
  override fun transform(backend: RenderBackend): String = backend.name
}
