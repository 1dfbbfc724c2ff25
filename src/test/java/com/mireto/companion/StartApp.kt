package com.mireto.companion

import com.mireto.companion.stubs.Stubs
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn test -Dtest=StartApp`): launches [MainActivity] under
 * Robolectric with the stand-ins from stubs/, signs in through the welcome screen the way a
 * person would (the browser's part is the sign-in stand-in's redirect), lets the app settle on
 * its home screen and writes what it shows to target/start/screen.png and screen.txt. Left out
 * of the plain test run (see pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class StartApp {
    @Test fun start() {
        Stubs.start()
        val controller = Screen.launch()
        Screen.signIn(controller)
        Screen.settle(3_000)
        val out = File("target/start")
        Screen.picture(File(out, "screen.png"))
        File(out, "screen.txt").writeText(Screen.tree())
        println("The app's screen: ${File(out, "screen.png").absolutePath} and screen.txt\n" + Screen.tree())
    }
}
