package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.attributes.Attribute

/**
 * Gradle [Action] that requests the `android-classes-jar` artifact type on an
 * [ArtifactView].
 */
internal class KmpClassesJarViewAction(private val artifactType: Attribute<String>) :
    Action<ArtifactView.ViewConfiguration> {
    /**
     * The attribute key is passed in, so the caller chooses which attribute carries the artifact
     * type.
     */
    override fun execute(viewConfiguration: ArtifactView.ViewConfiguration) {
        // The artifact view selects files by this attribute, so only variants published with
        // exactly this artifact type value are picked.
        viewConfiguration.attributes.attribute(artifactType, "android-classes-jar")
    }
}
