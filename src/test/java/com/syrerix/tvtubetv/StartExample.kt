package com.syrerix.tvtubetv

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.TvApiStub

/**
 * The README's start: runs the app in its host, Robolectric, against the stand-in API of stubs/,
 * as the TV app, or as the phone app with -Ddevice=phone. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val stub = TvApiStub(0)
        System.setProperty("tvtubetv.baseUrl", stub.baseUrl)
        val start = if (System.getProperty("device") == "phone") MobileActivity::class.java else MainActivity::class.java
        println("starting ${start.simpleName} against ${stub.baseUrl}")
        val main = Robolectric.setupActivity(start)

        Host.waitFor { ShadowToast.shownToastCount() > 0 && stub.visits.isNotEmpty() }
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        val intent = shadowOf(main).nextStartedActivity
        println("opens: ${intent.component!!.className}")

        val playback = Host.startPlayback(intent)
        val activity = playback.get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("logo: ${text(R.id.textViewLogo)}")
        println("channel: ${text(R.id.textView_channelNumber)} ${text(R.id.textView_channelName)}, ${text(R.id.textView_channelDesc)}")
        println("program: ${text(R.id.textView_programTitle)}")
        val (video, second) = Host.loadedVideo(activity)
        println("player loads video $video from second $second")

        playback.destroy()
        stub.stop()
    }
}
