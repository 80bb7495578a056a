package com.wang.wangssxz

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The app's start in its host: Robolectric creates App and launches MainActivity the way Android
 * does, optionally with the intent the system would deliver (-Dstart.view=<uri> for a VIEW
 * intent, -Dstart.send=<text> for a SEND text intent), lets the UI settle, prints the texts the
 * screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = TestSupport.closeActivities(compose)

    @Test
    fun start() {
        val activity = launch(System.getProperty("start.view"), System.getProperty("start.send"))
        TestSupport.settle(compose)
        println("== screen texts")
        TestSupport.screenTexts(compose).forEach { println(it) }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // every window the app shows: the activity, then dialogs over it, dimmed and centred
        windows().forEach { view ->
            canvas.save()
            if (view !== root) {
                canvas.drawColor(0x52000000)
                canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            }
            view.draw(canvas)
            canvas.restore()
        }
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    companion object {
        /** What the system does: a storage volume, then MainActivity with the delivered intent. */
        fun launch(view: String? = null, send: String? = null): MainActivity {
            // the device's shared storage volume, where the app keeps its ssxz folder
            ShadowEnvironment.addExternalDir("storage")
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            if (!view.isNullOrEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(view))
            if (!send.isNullOrEmpty()) intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, send)
            return TestSupport.launch(intent)
        }
    }
}
