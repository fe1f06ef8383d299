// Stand-in for the layoutlib preview renderer, a separate program that navgraph starts and that
// is not served here. It reads navgraph's request.json and, for each preview, writes a placeholder
// PNG that carries the preview's name and parameters, plus results.tsv (`<id>\tOK` or the error).
// It renders no real UI.
package com.github.skydoves.navgraph.stubs

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun main(args: Array<String>) {
  System.setProperty("java.awt.headless", "true")
  val request = Json.parseToJsonElement(File(args[0]).readText()).jsonObject
  fun text(key: String) = request.getValue(key).jsonPrimitive.content
  val out = File(text("outputDir"))
  val layoutlibReady = File(text("layoutlibDir"), "data/build.prop").isFile
  val results = request.getValue("previews").jsonArray.map { it.jsonObject }.map { preview ->
    val id = preview.getValue("id").jsonPrimitive.content
    if (!layoutlibReady) return@map "$id\tno layoutlib runtime in ${text("layoutlibDir")}"
    val image = BufferedImage(270, 480, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color(0xE3F2FD)
    g.fillRect(0, 0, 270, 480)
    g.color = Color(0x0D47A1)
    g.font = Font(Font.SANS_SERIF, Font.BOLD, 22)
    g.drawString(preview.getValue("name").jsonPrimitive.content, 16, 60)
    g.font = Font(Font.SANS_SERIF, Font.PLAIN, 14)
    preview.getValue("params").jsonArray.forEachIndexed { i, param ->
      val p = param.jsonObject
      g.drawString("${p.getValue("name").jsonPrimitive.content}: ${p.getValue("provider").jsonPrimitive.content}", 16, 100 + 20 * i)
    }
    g.dispose()
    ImageIO.write(image, "png", File(out, preview.getValue("output").jsonPrimitive.content))
    "$id\tOK"
  }
  File(out, "results.tsv").writeText(results.joinToString("") { "$it\n" })
}
