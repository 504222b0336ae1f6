// The start (README): the stand-in server comes up and the app is launched as a phone does, through
// its launcher intent under Robolectric; what the screen shows is written to target/galmedor-start.png.
package com.galmedor.phone

import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.galmedor.customer.MainActivity
import com.galmedor.standin.StandInServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = StandInServer().start().useForApp()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
                deliverStartedServices()
                Thread.sleep(50)
            }
            scenario.onActivity { println("start: wrote " + screenshot(it, File("target/galmedor-start.png")).absolutePath) }
        }
        server.stop()
    }
}
