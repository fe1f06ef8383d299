/*
 * Paints the gallery as a PNG grid. The canvas size is computed up front from the group counts.
 * The drawing block then walks the same groups, advancing y by HEADER per heading and by
 * CELL_HEIGHT per row of COLUMNS previews. Both passes rely on the same constants and counts, so a
 * change to one must be matched in the other, or content is clipped or blank space is left.
 */
package com.github.skydoves.navgraph.gradle

import java.awt.Color
import java.awt.Font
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
 * Paints the preview gallery as a grid with Java2D: by module, then by package, each preview's
 * thumbnail (or an empty frame) over its name.
 */
abstract class ExportPreviewGalleryImageTask : DefaultTask() {
  @get:InputFile
  abstract val manifest: RegularFileProperty

  @get:InputFiles
  abstract val thumbsDir: DirectoryProperty

  /** Multiplies the image's size; 1 when unset. */
  @get:Optional
  @get:Input
  abstract val scale: Property<Int>

  @get:OutputFile
  abstract val outputImage: RegularFileProperty

  @TaskAction
  fun export() {
    val groups = NavManifest.read(manifest.get().asFile).galleryGroups()
    // Each package's rows use ceiling division: 12 previews with 5 columns give (12 + 4) / 5 = 3
    // rows, and an empty package gives 0.
    val rows = groups.values.sumOf { packages -> packages.values.sumOf { (it.size + COLUMNS - 1) / COLUMNS } }
    // There is one header per module plus one per package.
    val headers = groups.size + groups.values.sumOf { it.size }
    // For example, one module with packages of 12 and 3 previews gives headers = 3 and rows = 4.
    // That makes the height 48 + 96 + 1200 = 1344 and the width 48 + 900 = 948.
    val height = 2 * MARGIN + headers * HEADER + rows * CELL_HEIGHT
    paint(2 * MARGIN + COLUMNS * CELL_WIDTH, height, scale.getOrElse(1), outputImage.get().asFile) { g ->
      var y = MARGIN
      for ((module, packages) in groups) {
        g.color = Color.BLACK
        // Each heading derives its own bold size. The cells' font is reset to plain 12 after the
        // package heading.
        g.font = g.font.deriveFont(Font.BOLD, 18f)
        g.drawString(module, MARGIN, y + 22)
        y += HEADER
        for ((pkg, previews) in packages) {
          g.color = Color.DARK_GRAY
          g.font = g.font.deriveFont(Font.BOLD, 14f)
          g.drawString(pkg, MARGIN, y + 22)
          y += HEADER
          g.font = g.font.deriveFont(Font.PLAIN, 12f)
          previews.chunked(COLUMNS).forEach { row ->
            row.forEachIndexed { i, p ->
              val x = MARGIN + i * CELL_WIDTH
              val file = p.thumbnail?.let { thumbsDir.get().asFile.resolve(it) }?.takeIf { it.isFile }
              // The thumbnail area is 160x260, which leaves 20 units between columns and 40 below
              // for the name. The name's baseline sits at y + 278.
              drawThumbnail(g, file, x, y, CELL_WIDTH - 20, CELL_HEIGHT - 40, false)
              g.color = Color.BLACK
              g.drawString(p.name, x, y + CELL_HEIGHT - 22)
            }
            y += CELL_HEIGHT
          }
        }
      }
    }
  }

  /**
   * These constants are shared by the size computation and the drawing, which keeps the two in
   * step.
   */
  private companion object {
    const val COLUMNS = 5
    const val CELL_WIDTH = 180
    const val CELL_HEIGHT = 300
    const val HEADER = 32
    const val MARGIN = 24
  }
}
