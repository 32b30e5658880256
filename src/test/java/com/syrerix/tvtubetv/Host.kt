package com.syrerix.tvtubetv

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part of a run under Robolectric: the device's network and the YouTube iframe page,
 * whose JavaScript Robolectric's WebView doesn't run.
 */
object Host {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The app's network calls run on real IO threads: waits for them, running the main looper. */
    fun waitFor(done: () -> Boolean) {
        repeat(400) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /** Opens PlaybackActivity from the intent the start activity sent, and makes its player ready. */
    fun startPlayback(intent: Intent): ActivityController<PlaybackActivity> {
        val controller = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup()
        val connectivity = controller.get().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        idle()
        val bridge = shadowOf(webView(controller.get())).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        bridge.sendYouTubeIFrameAPIReady()
        idle()
        bridge.sendReady()
        idle()
        return controller
    }

    /** The video id and start second of the last loadVideo command the player sent to its page. */
    fun loadedVideo(activity: Activity): Pair<String, Float> {
        val url = shadowOf(webView(activity)).lastLoadedUrl
        val (id, start) = Regex("""loadVideo\('([^']*)',\s*([0-9.]+)\)""").find(url)!!.destructured
        return Pair(id, start.toFloat())
    }

    private fun webView(activity: Activity): WebView = find(activity.window.decorView)!!

    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
}
