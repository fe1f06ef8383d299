/*
 * Turns the manifest into one clickable HTML graph. The manifest, package filter, thumbnail folder
 * and device spec go to NavLayout, which returns positioned routes and nodes; those are written
 * out as SVG and spliced into a fixed page template. Routes are written before nodes, so each box
 * paints over the end of its line. The page script needs every route group to carry data-from and
 * data-to and every node group to carry data-id; it compares them to light the edges of a clicked
 * node.
 */
package com.github.skydoves.navgraph.gradle

import java.io.File
import java.util.Base64
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Writes the flow graph as one self-contained HTML page: an SVG of the [NavLayout], thumbnails
 * embedded; clicking a destination highlights its edges.
 */
abstract class ExportNavGraphHtmlTask : DefaultTask() {
  @get:InputFile
  abstract val manifest: RegularFileProperty

  @get:InputFiles
  abstract val thumbsDir: DirectoryProperty

  /** The device frame, `<width>x<height>`, in which thumbnails are shown; empty for none. */
  @get:Input
  abstract val deviceSpec: Property<String>

  /** Keeps only the destinations in this package, when not empty. */
  @get:Input
  abstract val packageFilter: Property<String>

  @get:OutputFile
  abstract val outputHtml: RegularFileProperty

  @TaskAction
  fun export() {
    // The image export builds its layout the same way, passing its own two comparators in these
    // places.
    val layout = NavLayout(
      NavManifest.read(manifest.get().asFile), packageFilter.get(), thumbsDir.get().asFile, deviceSpec.get(),
      ::HtmlLayoutDepthComparator, HtmlStaggerAnchorComparator(),
    )
    val svg = StringBuilder()
    for (r in layout.routes) {
      // The endpoints go through escapeHtml, as n.id does at the node, so that the page script
      // compares equal strings when it matches them against a node's data-id.
      svg.append("<g data-from=\"${r.edge.from.escapeHtml()}\" data-to=\"${r.edge.to.escapeHtml()}\">")
        .append("<line class=\"edge\" x1=\"${r.x1}\" y1=\"${r.y1}\" x2=\"${r.x2}\" y2=\"${r.y2}\"/>")
        .append("<text class=\"label\" x=\"${r.labelX}\" y=\"${r.labelY}\">${r.edge.label.escapeHtml()}</text></g>\n")
    }
    for (n in layout.nodes) {
      val d = n.destination
      // The start class is what the stylesheet uses to give the start box its thick blue border.
      // The title of the start destination also gets a triangle prefix.
      svg.append("<g class=\"node${if (d.start) " start" else ""}\" data-id=\"${n.id.escapeHtml()}\">")
        .append("<rect x=\"${n.x}\" y=\"${n.y}\" width=\"${NavLayout.BOX_WIDTH}\" height=\"${layout.boxHeight}\" rx=\"6\"/>")
        .append("<text x=\"${n.x + 8}\" y=\"${n.y + 20}\" font-weight=\"bold\">${if (d.start) "&#9654; " else ""}${d.label.escapeHtml()}</text>")
      // Arguments stack below the title at 16-unit steps from n.y + 38. The third argument (i = 2)
      // sits at n.y + 70.
      d.arguments.forEachIndexed { i, arg ->
        svg.append("<text x=\"${n.x + 8}\" y=\"${n.y + 38 + 16 * i}\">${arg.escapeHtml()}</text>")
      }
      n.thumbnail?.let {
        // The thumbnail is centred across the box and sits 4 units above its bottom edge: ty = n.y
        // + boxHeight - thumbHeight - 4.
        val tx = n.x + (NavLayout.BOX_WIDTH - NavLayout.THUMB_WIDTH) / 2
        val ty = n.y + layout.boxHeight - layout.thumbHeight - 4
        // The black frame rect is written before the image, so the image covers its fill. It is
        // written only when the layout reports a frame ratio.
        if (layout.frameRatio != null) {
          svg.append("<rect class=\"frame\" x=\"$tx\" y=\"$ty\" width=\"${NavLayout.THUMB_WIDTH}\" height=\"${layout.thumbHeight}\"/>")
        }
        svg.append("<image x=\"$tx\" y=\"$ty\" width=\"${NavLayout.THUMB_WIDTH}\" height=\"${layout.thumbHeight}\" href=\"${it.dataUri()}\"/>")
      }
      svg.append("</g>\n")
    }
    // The parent folders are created first, so writeText has somewhere to write. trimMargin strips
    // everything up to each '|', which keeps the template's indentation out of the page.
    outputHtml.get().asFile.apply { parentFile.mkdirs() }.writeText(
      """
      |<!DOCTYPE html>
      |<html><head><meta charset="utf-8"><title>Navigation graph</title><style>
      |body{font-family:sans-serif;margin:0}text{font-size:13px}.label{text-anchor:middle;fill:#444}
      |.node{cursor:pointer}.node rect{fill:#fff;stroke:#555}.node.start rect{stroke:#1a73e8;stroke-width:3}
      |.node rect.frame{fill:#000;stroke:#222;stroke-width:4}.node.on rect{fill:#fff3e0}
      |.edge{stroke:#888;stroke-width:1.5;marker-end:url(#arrow)}.edge.on{stroke:#e8711a;stroke-width:3}
      |</style></head><body>
      |<svg xmlns="http://www.w3.org/2000/svg" width="${layout.width}" height="${layout.height}">
      |<defs><marker id="arrow" viewBox="0 0 10 10" refX="10" refY="5" markerWidth="8" markerHeight="8" orient="auto"><path d="M0,0L10,5L0,10z" fill="#888"/></marker></defs>
      |$svg</svg>
      |<script>
      |document.querySelectorAll('.node').forEach(n => n.onclick = () => {
      |  document.querySelectorAll('.on').forEach(e => e.classList.remove('on'));
      |  n.classList.add('on');
      |  document.querySelectorAll('[data-from]').forEach(g => {
      |    if (g.dataset.from === n.dataset.id || g.dataset.to === n.dataset.id) g.querySelector('line').classList.add('on');
      |  });
      |});
      |</script></body></html>
      |""".trimMargin(),
    )
  }
}

/**
 * The '&' is replaced first, so the entities added by the later replacements are not escaped a
 * second time: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
 */
internal fun String.escapeHtml(): String =
  replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** The file as a `data:` URI, so that a page embeds it. */
internal fun File.dataUri(): String = "data:image/png;base64," + Base64.getEncoder().encodeToString(readBytes())
