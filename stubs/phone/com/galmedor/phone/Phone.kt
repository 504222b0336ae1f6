// The phone stand-in for the tests and the start: Robolectric plays the device. What Android would
// do with a started service, and what a person would see on the screen, are done here.
package com.galmedor.phone

import android.app.Activity
import android.app.Application
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

private val running = mutableMapOf<String, ServiceController<out Service>>()
private var runningIn: Application? = null

/**
 * Hands every Intent the app has started a service with to that service, as Android would: to the
 * running instance, or to a new one; a service that has stopped itself is destroyed first.
 */
fun deliverStartedServices() {
    val app = RuntimeEnvironment.getApplication()
    if (runningIn !== app) running.clear().also { runningIn = app }
    while (true) {
        destroyStoppedServices()
        val intent = shadowOf(app).nextStartedService ?: break
        val name = intent.component!!.className
        @Suppress("UNCHECKED_CAST")
        val controller = running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
        controller.withIntent(intent).startCommand(0, 1)
    }
    destroyStoppedServices()
    shadowOf(Looper.getMainLooper()).idle()
}

private fun destroyStoppedServices() {
    running.entries.removeAll { (_, controller) ->
        shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
    }
}

/** Draws the activity's window into a PNG file. */
fun screenshot(activity: Activity, file: File): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
