/*
 * Writes the preview gallery as HTML. It walks the manifest's galleryGroups, module by module and
 * then package by package, writing one heading for each and one figure per preview. The result is
 * placed into a fixed template. Thumbnails are embedded with dataUri, so the page needs no other
 * files.
 */
package com.github.skydoves.navgraph.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Writes the preview gallery as one self-contained HTML page: every preview by module, then by
 * package, with its name and its embedded thumbnail, or an empty frame where it has none.
 */
abstract class ExportPreviewGalleryHtmlTask : DefaultTask() {
  @get:InputFile
  abstract val manifest: RegularFileProperty

  @get:InputFiles
  abstract val thumbsDir: DirectoryProperty

  @get:OutputFile
  abstract val outputHtml: RegularFileProperty

  @TaskAction
  fun export() {
    val body = StringBuilder()
    // Nothing is sorted here. Modules, packages and previews appear in the order galleryGroups
    // gives them.
    for ((module, packages) in NavManifest.read(manifest.get().asFile).galleryGroups()) {
      body.append("<h2>${module.escapeHtml()}</h2>\n")
      for ((pkg, previews) in packages) {
        body.append("<h3>${pkg.escapeHtml()}</h3><div class=\"grid\">\n")
        for (p in previews) {
          // The thumbnail path is resolved against thumbsDir. If it is missing or not a regular
          // file, the figure gets the empty placeholder div instead, and the task does not fail.
          val thumb = p.thumbnail?.let { thumbsDir.get().asFile.resolve(it) }?.takeIf { it.isFile }
          body.append("<figure>")
            .append(thumb?.let { "<img src=\"${it.dataUri()}\">" } ?: "<div class=\"empty\"></div>")
            .append("<figcaption>${p.name.escapeHtml()}</figcaption></figure>\n")
        }
        body.append("</div>\n")
      }
    }
    // The stylesheet gives images and placeholders one fixed 160x280 cell, and object-fit: contain
    // keeps each image's aspect ratio.
    outputHtml.get().asFile.apply { parentFile.mkdirs() }.writeText(
      """
      |<!DOCTYPE html>
      |<html><head><meta charset="utf-8"><title>Preview gallery</title><style>
      |body{font-family:sans-serif;margin:24px}.grid{display:flex;flex-wrap:wrap;gap:16px}
      |figure{margin:0;width:160px;text-align:center}img,.empty{width:160px;height:280px;object-fit:contain;border:1px solid #ccc}
      |</style></head><body><h1>Preview gallery</h1>
      |$body</body></html>
      |""".trimMargin(),
    )
  }
}
