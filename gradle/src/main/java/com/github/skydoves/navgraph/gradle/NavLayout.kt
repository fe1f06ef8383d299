package com.github.skydoves.navgraph.gradle

import java.io.File
import kotlin.math.abs
import kotlin.math.min

/**
 * The layered layout that both graph exports draw: the destinations kept by [packageFilter] in rows
 * by their depth from the start destination(s), ordered with [depthOrder]; each edge a line between
 * box borders, its label staggered along [anchorOrder] so that no two labels overlap.
 */
internal class NavLayout(
  manifest: NavManifest,
  packageFilter: String,
  thumbsDir: File,
  deviceSpec: String,
  depthOrder: (HashMap<Any?, Int>) -> Comparator<HNode>,
  anchorOrder: Comparator<Triple<Any?, Any?, Double>>,
) {
  /** An edge drawn from (x1, y1) to (x2, y2), its label centred on (labelX, labelY). */
  class Route(val edge: NavManifest.Edge, val x1: Int, val y1: Int, val x2: Int, val y2: Int) {
    /**
     * Labels start at the edge's midpoint; placement in init may push labelY down.
     */
    var labelX = (x1 + x2) / 2
    var labelY = (y1 + y2) / 2
  }

  /** The device frame's width over its height, when [deviceSpec] names one (`1080x2400`). */
  val frameRatio = Regex("""(\d+)\s*x\s*(\d+)""").find(deviceSpec)?.destructured
    ?.let { (w, h) -> w.toDouble() / h.toDouble() }
  val nodes: List<HNode>
  val routes: List<Route>
  val thumbHeight: Int
  val boxHeight: Int
  val width: Int
  val height: Int

  init {
    // An empty filter keeps everything. The trailing dot stops "com.a" from keeping "com.ab.X".
    val kept = manifest.destinations.filter { packageFilter.isEmpty() || it.id.startsWith("$packageFilter.") }
    val ids = kept.map { it.id }.toSet()
    val edges = manifest.edges.filter { it.from in ids && it.to in ids }
    val depth = HashMap<Any?, Int>()
    // Breadth-first from the start destinations, or from the first kept one if none is marked.
    // With nothing kept, the queue is empty.
    val queue = ArrayDeque(kept.filter { it.start }.ifEmpty { kept.take(1) }.map { it.id })
    queue.forEach { depth[it] = 0 }
    while (queue.isNotEmpty()) {
      val id = queue.removeFirst()
      for (e in edges) {
        // The first visit wins, so each depth is the shortest distance from a start.
        if (e.from != id || e.to in depth) continue
        depth[e.to] = depth.getValue(id) + 1
        queue.addLast(e.to)
      }
    }
    // Unreached destinations share one row below the deepest; if nothing was reached, that is row
    // 0.
    val unreached = (depth.values.maxOrNull() ?: -1) + 1
    kept.forEach { depth.putIfAbsent(it.id, unreached) }

    val thumbs = manifest.previews.filter { it.destination != null && it.thumbnail != null }
      .associate { it.destination to File(thumbsDir, it.thumbnail!!) }
    nodes = kept.map { HNode(it.id, it, thumbs[it.id]?.takeIf(File::isFile)) }.sortedWith(depthOrder(depth))
    // The frame ratio defaults to 0.6: 120 / 0.6 = 200 px. Height is 0 when no node has a
    // thumbnail file.
    thumbHeight = if (nodes.none { it.thumbnail != null }) 0 else (THUMB_WIDTH / (frameRatio ?: 0.6)).toInt()
    // Every box is the same height: 32 + 16 per argument of the node with the most, plus the
    // thumbnail. With 2 arguments and a 200 thumbnail: 32 + 32 + 200 = 264.
    boxHeight = 32 + 16 * (nodes.maxOfOrNull { it.destination.arguments.size } ?: 0) + thumbHeight
    val columns = HashMap<Int, Int>()
    for (n in nodes) {
      val d = depth.getValue(n.id)
      // The column is the node's position within its row, in sorted order.
      val column = columns.merge(d, 1, Int::plus)!! - 1
      n.x = MARGIN + column * (BOX_WIDTH + GAP)
      n.y = MARGIN + d * (boxHeight + GAP)
    }
    val byId = nodes.associateBy { it.id }
    routes = edges.map { e ->
      val (x1, y1) = border(byId.getValue(e.from), byId.getValue(e.to))
      val (x2, y2) = border(byId.getValue(e.to), byId.getValue(e.from))
      Route(e, x1, y1, x2, y2)
    }
    val placed = ArrayList<Route>()
    for (anchor in routes.map { Triple<Any?, Any?, Double>(it, it.labelY, it.labelX.toDouble()) }.sortedWith(anchorOrder)) {
      val route = anchor.first as Route
      // Empty labels neither move nor block others.
      if (route.edge.label.isEmpty()) continue
      // A label moves down 16 px while a placed label lies within 16 px vertically and within
      // their combined width horizontally.
      while (placed.any { abs(it.labelY - route.labelY) < 16 && abs(it.labelX - route.labelX) < labelWidth(it, route) }) {
        route.labelY += 16
      }
      placed += route
    }
    // Width follows the widest row. Three columns: 80 + 3 × 260 = 860, including one trailing gap.
    width = 2 * MARGIN + (columns.values.maxOrNull() ?: 0) * (BOX_WIDTH + GAP)
    height = 2 * MARGIN + (columns.keys.maxOrNull()?.plus(1) ?: 0) * (boxHeight + GAP)
  }

  /** Where the line from [from]'s centre towards [to]'s centre leaves [from]'s box. */
  private fun border(from: HNode, to: HNode): Pair<Int, Int> {
    val cx = from.x + BOX_WIDTH / 2.0
    val cy = from.y + boxHeight / 2.0
    val dx = to.x + BOX_WIDTH / 2.0 - cx
    val dy = to.y + boxHeight / 2.0 - cy
    // Boxes at the same place connect at the top centre.
    if (dx == 0.0 && dy == 0.0) return cx.toInt() to from.y
    // t scales the centre-to-centre vector to whichever border, side or top/bottom, it reaches
    // first.
    val t = min(if (dx == 0.0) Double.MAX_VALUE else BOX_WIDTH / 2.0 / abs(dx), if (dy == 0.0) Double.MAX_VALUE else boxHeight / 2.0 / abs(dy))
    return (cx + dx * t).toInt() to (cy + dy * t).toInt()
  }

  private fun labelWidth(a: Route, b: Route) = 4 * (a.edge.label.length + b.edge.label.length) + 8

  companion object {
    const val BOX_WIDTH = 200
    const val THUMB_WIDTH = 120
    const val GAP = 60
    const val MARGIN = 40
  }
}
