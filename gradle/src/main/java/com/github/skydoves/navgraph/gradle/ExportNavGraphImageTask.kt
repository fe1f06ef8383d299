/*
 * Paints the same layout as the HTML export into a PNG. export builds a NavLayout with the image
 * comparators and gives paint a drawing block. paint sets up a white, antialiased, scaled canvas,
 * runs the block and writes the file. Routes are painted first, each with a computed arrowhead and
 * a centred label, and the nodes are painted over them. paint and drawThumbnail are also used by
 * the gallery image export.
 */
package com.github.skydoves.navgraph.gradle

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Paints the flow graph's [NavLayout] into a PNG with Java2D.
 */
abstract class ExportNavGraphImageTask : DefaultTask() {
  @get:InputFile
  abstract val manifest: RegularFileProperty

  @get:InputFiles
  abstract val thumbsDir: DirectoryProperty

  @get:Input
  abstract val deviceSpec: Property<String>

  @get:Input
  abstract val packageFilter: Property<String>

  /** Multiplies the image's size; 1 when unset. */
  @get:Optional
  @get:Input
  abstract val scale: Property<Int>

  @get:OutputFile
  abstract val outputImage: RegularFileProperty

  @TaskAction
  fun export() {
    val layout = NavLayout(
      NavManifest.read(manifest.get().asFile), packageFilter.get(), thumbsDir.get().asFile, deviceSpec.get(),
      ::ImageLayoutDepthComparator, ImageStaggerAnchorComparator(),
    )
    // Layout coordinates stay in unscaled units and paint multiplies the canvas. With scale 2, an
    // 800x600 layout becomes a 1600x1200 PNG from the same drawing code.
    paint(layout.width, layout.height, scale.getOrElse(1), outputImage.get().asFile) { g ->
      for (r in layout.routes) {
        g.color = Color.GRAY
        g.drawLine(r.x1, r.y1, r.x2, r.y2)
        // angle is the direction from the start of the route to its end. The arrowhead's two back
        // corners lie 10 units behind the tip, at ±0.4 rad. For a rightward edge ending at
        // (100,50), toInt truncation gives corners (90,53) and (90,46).
        val angle = atan2((r.y2 - r.y1).toDouble(), (r.x2 - r.x1).toDouble())
        val xs = intArrayOf(r.x2, (r.x2 - 10 * cos(angle - 0.4)).toInt(), (r.x2 - 10 * cos(angle + 0.4)).toInt())
        val ys = intArrayOf(r.y2, (r.y2 - 10 * sin(angle - 0.4)).toInt(), (r.y2 - 10 * sin(angle + 0.4)).toInt())
        g.fillPolygon(xs, ys, 3)
        g.color = Color.DARK_GRAY
        // The label is centred on labelX by subtracting half its pixel width in the current font.
        g.drawString(r.edge.label, r.labelX - g.fontMetrics.stringWidth(r.edge.label) / 2, r.labelY)
      }
      for (n in layout.nodes) {
        val d = n.destination
        g.color = Color.WHITE
        g.fillRoundRect(n.x, n.y, NavLayout.BOX_WIDTH, layout.boxHeight, 12, 12)
        // The stroke width is set before drawRoundRect, and the value stays on g. drawThumbnail
        // sets its own stroke whenever it draws a border.
        g.color = if (d.start) Color(0x1a73e8) else Color.DARK_GRAY
        g.stroke = BasicStroke(if (d.start) 3f else 1f)
        g.drawRoundRect(n.x, n.y, NavLayout.BOX_WIDTH, layout.boxHeight, 12, 12)
        g.color = Color.BLACK
        // The title is derived bold and the arguments plain again. Both keep the size of the
        // 13-point font that paint sets.
        g.font = g.font.deriveFont(Font.BOLD)
        g.drawString((if (d.start) "\u25B6 " else "") + d.label, n.x + 8, n.y + 20)
        g.font = g.font.deriveFont(Font.PLAIN)
        d.arguments.forEachIndexed { i, arg -> g.drawString(arg, n.x + 8, n.y + 38 + 16 * i) }
        n.thumbnail?.let {
          val tx = n.x + (NavLayout.BOX_WIDTH - NavLayout.THUMB_WIDTH) / 2
          // The frame flag follows the layout's frame ratio. drawThumbnail still draws the empty
          // outline when the file cannot be read as an image.
          drawThumbnail(g, it, tx, n.y + layout.boxHeight - layout.thumbHeight - 4, NavLayout.THUMB_WIDTH, layout.thumbHeight, layout.frameRatio != null)
        }
      }
    }
  }
}

/** Paints a white [width] x [height] image at [scale] with [draw], and writes it as a PNG. */
internal fun paint(width: Int, height: Int, scale: Int, out: File, draw: (Graphics2D) -> Unit) {
  // Puts AWT in headless mode, so painting needs no display. The property only takes effect if it
  // is set before AWT starts.
  System.setProperty("java.awt.headless", "true")
  // TYPE_INT_RGB has no alpha channel, so the background is painted white explicitly below.
  val image = BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_RGB)
  val g = image.createGraphics()
  g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
  g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
  // Scaling comes before the fill, so fillRect(0, 0, width, height) in unscaled units covers the
  // whole scaled image.
  g.scale(scale.toDouble(), scale.toDouble())
  g.color = Color.WHITE
  g.fillRect(0, 0, width, height)
  g.font = Font(Font.SANS_SERIF, Font.PLAIN, 13)
  draw(g)
  g.dispose()
  // ImageIO.write does not create folders, so the parent folders are made first.
  out.parentFile.mkdirs()
  ImageIO.write(image, "png", out)
}

/** Draws [file] fitted into the area, in a device frame when [frame] is set; an empty frame without a file. */
internal fun drawThumbnail(g: Graphics2D, file: File?, x: Int, y: Int, w: Int, h: Int, frame: Boolean) {
  // ImageIO.read gives null when the format is unreadable. A null file and an unreadable file both
  // take the empty-outline branch.
  val image = file?.let { ImageIO.read(it) }
  // The border rules are: with a frame, a 4-wide border; with no frame and no image, a 1-wide
  // outline as a placeholder; with no frame and an image, no border.
  if (frame || image == null) {
    g.color = Color.DARK_GRAY
    g.stroke = BasicStroke(if (frame) 4f else 1f)
    g.drawRect(x, y, w, h)
  }
  image ?: return
  // fit is the smaller of the two ratios, so the whole image fits inside the area. For a 100x100
  // area and a 200x400 image, fit = min(0.5, 0.25) = 0.25, giving 50x100 drawn at x + 25, y + 0.
  val fit = minOf(w.toDouble() / image.width, h.toDouble() / image.height)
  val iw = (image.width * fit).toInt()
  val ih = (image.height * fit).toInt()
  g.drawImage(image, x + (w - iw) / 2, y + (h - ih) / 2, iw, ih, null)
}
