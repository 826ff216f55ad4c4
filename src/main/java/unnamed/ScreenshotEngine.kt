/*
 * Draws a root view into a bitmap, saves it as a PNG under the cache directory and records a
 * 'screen' insight holding the file path, which marks the row as waiting for upload.
 */
package unnamed

import ai.literal.core.database.LiteralDatabase
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File

class ScreenshotEngine(
    syncRequester: SyncRequester,
    db: LiteralDatabase,
    private val insightEngine: InsightEngine
) {
    fun capture(rootView: View) {
        // Bitmap.createBitmap throws on a zero width or height, so views not yet laid out are
        // skipped.
        if (rootView.width == 0 || rootView.height == 0) return
        val bitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
        rootView.draw(Canvas(bitmap))
        val dir = File(ComponentRegistry.getComponent<Context>().cacheDir, "literator-screens").apply { mkdirs() }
        val file = File(dir, "${System.nanoTime()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bitmap.recycle()
        val data = mapOf("view" to rootView.javaClass.name, "width" to rootView.width, "height" to rootView.height)
        insightEngine.record("screen", data, file.path)
    }
}
