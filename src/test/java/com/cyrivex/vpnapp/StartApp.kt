/*
 * Renders the launched activity's window into a bitmap and writes it as a PNG. Native graphics
 * mode is needed to get real pixels, and the target directory must already exist under the working
 * directory.
 */
package com.cyrivex.vpnapp

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the launcher activity from the manifest and writes target/screenshot.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppDriver() {
    @Test
    fun start() {
        val view = startApp().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
