package com.github.skydoves.navgraph.gradle

import org.gradle.api.Action
import org.gradle.api.file.Directory
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Per-scope merge: combines THIS module's own graph (the output of [merge] in [navgraphDir])
 * with its dependency modules' graph dirs ([depGraphDirs]) into [aggregatedDir].
 */
internal class ConfigureGraphAggregateAction(
  private val depGraphDirs: FileCollection,
  private val navgraphDir: Provider<Directory>,
  private val aggregatedDir: Provider<Directory>,
  private val merge: TaskProvider<MergeNavGraphTask>,
) : Action<AggregateNavGraphTask> {
  override fun execute(task: AggregateNavGraphTask) {
    task.group = "navgraph"
    task.description = "Merges this module's own + its dependency modules' nav-graphs into one graph."
    // Dependency graphs are read from depGraphDirs as given; an empty collection leaves only this
    // module's own graph.
    task.dependencyGraphDirs.from(depGraphDirs)
    // This module's own graph.
    task.ownManifest.set(navgraphDir.map { it.file("nav-graph.json") })
    // Own thumbs are added alongside the manifest so aggregated output keeps this module's images.
    task.ownThumbs.from(navgraphDir.map { it.dir("thumbs") })
    // This dir is wiped before nav-graph.json is read from navgraphDir, so the two dirs must
    // differ.
    task.outputDir.set(aggregatedDir)
    // Output uses the same name as each input manifest, so an aggregated dir can itself feed a
    // parent aggregation.
    task.manifestFileName.set("nav-graph.json")
    // The own manifest is a mapped path, not a task output, so merge must be ordered explicitly.
    task.dependsOn(merge)
  }
}
