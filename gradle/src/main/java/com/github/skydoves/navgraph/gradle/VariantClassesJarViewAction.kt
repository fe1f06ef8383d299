package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.attributes.Attribute

/**
 * Gradle [Action] that requests the `android-classes-jar` artifact type on an
 * [ArtifactView].
 */
internal class VariantClassesJarViewAction(private val artifactType: Attribute<String>) :
    Action<ArtifactView.ViewConfiguration> {
    /**
     * The value must equal the producer's artifact type exactly. If no variant matches, a view
     * that is not lenient fails to resolve.
     */
    override fun execute(viewConfiguration: ArtifactView.ViewConfiguration) {
        // Same request as the other artifact-type action; the attribute key is supplied by the
        // caller.
        viewConfiguration.attributes.attribute(artifactType, "android-classes-jar")
    }
}
