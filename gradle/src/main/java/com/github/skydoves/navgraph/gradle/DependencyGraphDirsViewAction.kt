package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.artifacts.component.ProjectComponentIdentifier

/**
 * Resolves dependency nav-graphs leniently: reselect the variant and drop unresolvable entries,
 * so only project-component dependencies contribute.
 */
internal object DependencyGraphDirsViewAction :
  Action<ArtifactView.ViewConfiguration> {
  /**
   * Differs from the gallery view only in the attribute value.
   */
  override fun execute(view: ArtifactView.ViewConfiguration) {
    // Reselection lets the attribute below pick a nav-graph variant instead of the configuration's
    // default artifacts.
    view.withVariantReselection()
    // Lenient resolution skips dependencies lacking that variant rather than failing the build.
    view.lenient(true)
    // Filtering by component keeps external libraries out, so only modules of this build provide
    // nav graphs.
    view.componentFilter { it is ProjectComponentIdentifier }
    // Select the `nav-graph` variant of each dependency.
    view.attributes.attribute(NAVGRAPH_GRAPH_ATTRIBUTE, "nav-graph")
  }
}
