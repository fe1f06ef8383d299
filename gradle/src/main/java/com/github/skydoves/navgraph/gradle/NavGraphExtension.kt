package com.github.skydoves.navgraph.gradle

import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property

/**
 * The `navgraph { }` settings of a module; [NavGraphGradlePlugin.apply] sets their conventions.
 */
abstract class NavGraphExtension {
  /** Whether previews are rendered into thumbnails on Android modules. */
  abstract val renderThumbnails: Property<Boolean>

  /** Which renderer makes the thumbnails. */
  abstract val renderBackend: Property<RenderBackend>

  /** Whether the model artifact and the KSP processor are added to the module's dependencies. */
  abstract val autoDependencies: Property<Boolean>

  /** The Android variant whose KSP output is read. */
  abstract val variant: Property<String>

  /** The committed `.nav` baseline. */
  abstract val baselineFile: RegularFileProperty

  /** Whether a graph that differs from the baseline fails the check, rather than warning. */
  abstract val failOnNavChange: Property<Boolean>

  /** Whether the check passes, with a message, when there is no baseline yet. */
  abstract val allowMissingBaseline: Property<Boolean>
}
