/*
 * Holds a name and a provider as two strings that kotlinx.serialization can encode.
 */
package com.github.skydoves.navgraph.model

import kotlinx.serialization.Serializable

@Serializable
data class NavPreviewParam(
  val name: String,
  val provider: String,
)
