/*
 * Captures one PNG of every window on screen. It reads the window manager's private list of root
 * views through reflection, sizes an ARGB bitmap to the widest and tallest of them, and draws each
 * view at its screen position, later ones over earlier ones. Files go under the screenshots.dir
 * property, which defaults to target/screenshots.
 */
package com.tallelio.terminal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File

/** Draws every window's root view (activity, dialogs, bottom sheets) into one PNG. */
object Screenshots {
    private val dir = File(System.getProperty("screenshots.dir", "target/screenshots"))

    @Suppress("UNCHECKED_CAST")
    private fun rootViews(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val instance = wmg.getMethod("getInstance").invoke(null)
        val field = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).filter { it.isShown || it.visibility == View.VISIBLE }
    }

    fun capture(name: String): File {
        val views = rootViews()
        // coerceAtLeast(1) keeps both sizes positive, as createBitmap requires.
        val bitmap = Bitmap.createBitmap(views.maxOf { it.width }.coerceAtLeast(1), views.maxOf { it.height }.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val loc = IntArray(2)
        for (v in views) {
            v.getLocationOnScreen(loc)
            canvas.save()
            // The offset places a dialog or sheet where it appears on screen, and restore undoes
            // it before the next view is drawn.
            canvas.translate(loc[0].toFloat(), loc[1].toFloat())
            v.draw(canvas)
            canvas.restore()
        }
        dir.mkdirs()
        val file = File(dir, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height}, ${views.size} window(s))")
        return file
    }
}
