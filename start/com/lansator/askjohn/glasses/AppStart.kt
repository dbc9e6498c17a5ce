package com.lansator.askjohn.glasses

import android.Manifest
import android.media.AudioManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app on its host here: `mvn -q -B test -Dtest=AppStart`, optionally with
 * `-Dinput="click:register; type:install_type=heat-pump; click:start; say:confirmed; ..."`, the
 * person's actions in order: click:VIEW, type:VIEW=TEXT, say:PHRASE,
 * glasses:don|doff|fold|unfold|tap|stop|off|on|camera-off (off/on: power; camera-off: the glasses
 * no longer grant the camera), grant:allow|deny (the camera grant screen), portal:stop, wait:MS.
 * Prints the screen, what the app said and what the portal holds, and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        var cameraAllowed = true
        val host = AppHost { it != Manifest.permission.CAMERA || cameraAllowed }
        for (action in System.getProperty("input").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, arg) = action.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            fun id(name: String) = host.activity.resources.getIdentifier(name, "id", host.activity.packageName)
            when (verb) {
                "click" -> host.click(id(arg))
                "type" -> host.type(id(arg.substringBefore('=')), arg.substringAfter('='))
                "say" -> host.say(arg)
                "glasses" -> when (arg) {
                    "don" -> host.glassesState.don()
                    "doff" -> host.glassesState.doff()
                    "fold" -> host.glassesState.fold()
                    "unfold" -> host.glassesState.unfold()
                    "tap" -> host.glasses.captouch.tap()
                    "stop" -> host.glasses.captouch.stop()
                    "camera-off" -> cameraAllowed = false
                    "off" -> host.glassesState.setPoweredOn(false)
                    "on" -> host.glassesState.setPoweredOn(true)
                }
                "grant" -> {
                    // What the person grants on the companion app's screen, the glasses then grant.
                    cameraAllowed = arg == "allow"
                    host.answerGrantScreen(cameraAllowed)
                }
                "portal" -> if (arg == "stop") host.portal.stop()
                "wait" -> host.run(arg.toLong())
            }
            host.run(500)
            val audio = host.activity.getSystemService(AudioManager::class.java)!!
            println("> $action\n${host.screen()}\naudio: mode ${audio.mode}, bluetooth SCO ${audio.isBluetoothScoOn}\n" +
                "glasses session: ${host.glasses.remoteSessionService.sessionState.value}\n")
        }
        host.run(500)
        println("Screen:\n${host.screen()}\nSpoken:\n${host.spoken.joinToString("\n") { "  $it" }}")
        println("Portal holds:\n${host.portal.state().toString(1)}")
        host.savePng(File("target/app-start.png"))
        host.close()
    }
}
