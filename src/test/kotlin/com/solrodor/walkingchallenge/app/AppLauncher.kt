/*
 * Runs the app without a device. AppLauncher.start owns the stub backend for the whole run and
 * builds the launch intent, and Host does the rest. Host.run starts each activity through
 * Robolectric, lets the main looper settle, and follows any activity that was started until none
 * is pending. describe and screenshot then report on the last activity. The backend is stopped in
 * finally, so it stops even when a step throws.
 */
package com.solrodor.walkingchallenge.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer
import java.io.File
import java.io.FileOutputStream

/**
 * Not a test (no *Test name, so surefire skips it): the host's part of starting the app. It starts the stub backend
 * on 127.0.0.1, launches MainActivity with the extras given (system property app.extras, "key=value ..."), hands each
 * activity the app starts on to Robolectric as Android would, then prints what the screen shows and writes a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val backend = BackendServer()
        // Port 8089 is used unless backend.port is set.
        backend.start(System.getProperty("backend.port", "8089").toInt())
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            // Tokens without "=" are ignored. Splitting with limit 2 keeps any later "=" in the
            // value, so url=a=b gives key url and value a=b. Only the exact strings true and false
            // become boolean extras; everything else, numbers included, is a string extra.
            System.getProperty("app.extras", "").split(" ").filter { it.contains("=") }.forEach {
                val (key, value) = it.split("=", limit = 2)
                if (value == "true" || value == "false") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
            }
            val activity = Host.run(intent)
            println(Host.describe(activity))
            val out = Host.screenshot(activity, File(System.getProperty("app.screenshot", "target/screenshots/app.png")))
            println("screenshot: ${out.absolutePath}")
        } finally {
            backend.stop()
        }
    }
}

/** What Android does around the app: starts the activities it asks for, runs its main looper, draws its window. */
object Host {
    /** Starts [intent]'s activity, then each activity it starts in turn, letting the main looper and the backend's
     * answers run in between; returns the activity left on screen. */
    fun run(intent: Intent, settleMillis: Long = 1500): Activity {
        var controller: ActivityController<out Activity> = start(intent)
        while (true) {
            settle(settleMillis)
            // The activity's own started intents are checked first, then the application's, so
            // starts from non-activity contexts are followed too. The loop returns when neither
            // has one pending.
            val next = shadowOf(controller.get()).nextStartedActivity
                ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return controller.get()
            // The previous activity is not destroyed; it is just no longer followed.
            controller = start(next)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): ActivityController<out Activity> {
        // The intent must name an explicit component, or the !! throws a NullPointerException.
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup takes the activity through create, start, post-create, resume and making it
        // visible.
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** Runs the main looper for a while, so that callbacks of background work and network calls are delivered. */
    fun settle(millis: Long) {
        // The deadline is wall-clock time, not the looper's clock.
        val end = System.currentTimeMillis() + millis
        do {
            // moves the looper's clock too, so delayed main-thread work runs
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            // The real sleep gives background threads and the backend time to answer, since
            // idleFor only runs the main looper.
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        // A final idle runs anything posted during the last sleep.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    fun texts(view: View, into: MutableList<String> = mutableListOf()): List<String> {
        // Views that are invisible or gone, and everything under them, are skipped.
        if (view.visibility != View.VISIBLE) return into
        if (view is TextView) {
            // An empty text falls back to the hint, so empty input fields still show what they ask
            // for. Blank results are left out.
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.toString().orEmpty() }
            if (text.isNotBlank()) into.add(text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), into)
        return into
    }

    fun describe(activity: Activity): String = buildString {
        appendLine("activity: ${activity.javaClass.name}")
        appendLine("title: ${activity.title}")
        appendLine("texts: ${texts(activity.window.decorView)}")
        // Only dialogs that are still showing are listed, each with its own texts.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            appendLine("dialog: ${texts(it.window!!.decorView)}")
        }
    }

    fun screenshot(activity: Activity, file: File): File {
        val view = activity.window.decorView
        // A view that has not been laid out has zero size. The 1 by 1 minimum keeps createBitmap
        // from throwing.
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
