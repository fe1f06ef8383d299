package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.artifacts.component.ProjectComponentIdentifier

/**
 * Artifact view for dependency galleries: reselects the variant with the routing attribute set to
 * `nav-gallery`, is lenient about dependencies without a match, and keeps only project components.
 */
internal object DependencyGalleryDirsViewAction :
  Action<ArtifactView.ViewConfiguration> {
  /**
   * Same setup as the graph view except for the attribute value.
   */
  override fun execute(config: ArtifactView.ViewConfiguration) {
    // Reselection lets the view pick a different variant of each dependency than the one the
    // configuration resolved.
    config.withVariantReselection()
    // Lenient, so modules without a gallery variant are skipped instead of failing resolution.
    config.lenient(true)
    // Only projects of this build contribute; external modules are dropped even if they carry a
    // matching variant.
    config.componentFilter { it is ProjectComponentIdentifier }
    // Only variants carrying this attribute value are chosen.
    config.attributes.attribute(NAVGRAPH_GRAPH_ATTRIBUTE, "nav-gallery")
  }
}
