/*
 * Robolectric tests that run the app against a local TvApiStub server and check what the user
 * sees. Before each test, the system property tvtubetv.baseUrl is set to the stub's address, and
 * stop() then tears down any playback controller and the server. Most tests go through play(): it
 * waits for the channels toast from MainActivity, then Host.startPlayback opens PlaybackActivity
 * with its player ready, and keys or taps are checked through the channel number, input and banner
 * views. The schedule test skips activities: it fills MovieList itself and calls
 * getNextVideoYoutubeId directly.
 */
package com.syrerix.tvtubetv

import android.app.Activity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.syrerix.tvtubetv.Network.TvNet
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.TvApiStub

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * Port 0 lets the system pick a free port, and baseUrl reads back the one actually bound.
     */
    private val stub = TvApiStub(0)
    /**
     * Kept so stop() can destroy it. It is null when a test opened no playback, or destroyed it
     * itself, as the back test does.
     */
    private var playback: ActivityController<PlaybackActivity>? = null

    @Before
    fun pointAtStub() {
        // Runs before every test body, so the address is set before any start activity is created.
        System.setProperty("tvtubetv.baseUrl", stub.baseUrl)
    }

    @After
    fun stop() {
        playback?.destroy()
        stub.stop()
    }

    @Test
    fun tvStartLoadsChannelsOpensPlaybackAndSendsStatistics() =
        checkStart(MainActivity::class.java, "Got the channels 1!", "android_tv")

    @Test
    fun phoneStartLoadsChannelsOpensPlaybackAndSendsStatistics() =
        checkStart(MobileActivity::class.java, "Got the channels 3!", "android_mobile")

    /**
     * The TV and phone starts differ only in the expected toast and the product name under which
     * the stub counts exactly one statistics visit. The wait needs both, because the network calls
     * finish on IO threads.
     */
    private fun checkStart(start: Class<out Activity>, toast: String, product: String) {
        val activity = Robolectric.setupActivity(start)
        Host.waitFor { ShadowToast.getTextOfLatestToast() == toast && stub.visits[product] == 1 }
        assertEquals(PlaybackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // the API can't be reached: the error shows instead
        stub.stop()
        // With the server stopped the port no longer answers, so this second start must fail
        // without opening playback.
        val failed = Robolectric.setupActivity(start)
        // Two toasts in this test: the earlier success and now the failure.
        Host.waitFor { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"))
        assertNull(shadowOf(failed).nextStartedActivity)
    }

    @Test
    fun playbackShowsTheBannerAndLoadsTheProgramOnAirAtItsOffset() {
        val activity = play()
        assertEquals("NEWS2", text(activity, R.id.textViewLogo))
        assertEquals("News 24", text(activity, R.id.textView_channelName))
        assertEquals("News around the clock", text(activity, R.id.textView_channelDesc))
        assertEquals("The news, all day", text(activity, R.id.textView_programTitle))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.redLayout).visibility)
        val (video, second) = Host.loadedVideo(activity)
        assertEquals("news0000001", video)
        // The start second given to the player is checked against the clock, allowing up to 2
        // seconds between the load and this line. A run across midnight would fail it, as
        // currentTime wraps to 0.
        assertTrue(HelperMethods.currentTime() - second in 0f..2f)
    }

    @Test
    fun channelKeysStepAndWrapAtBothEnds() {
        val activity = play()
        // From position 1: up to 2, down to 1, down again wraps to 7, up from 7 wraps to 1. The
        // 300 ms after each press keeps the next one out of the double-press window.
        for ((key, position) in listOf(KeyEvent.KEYCODE_CHANNEL_UP to "2", KeyEvent.KEYCODE_CHANNEL_DOWN to "1",
                KeyEvent.KEYCODE_CHANNEL_DOWN to "7", KeyEvent.KEYCODE_CHANNEL_UP to "1")) {
            press(activity, key, 300)
            assertEquals(position, text(activity, R.id.textView_channelNumber))
        }
    }

    @Test
    fun secondPressWithin300msJumpsToTheNextOrPreviousCategory() {
        val activity = play()
        // Up from position 1 is expected to land on 5, then down from 5 on 2.
        doublePress(activity, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("5", text(activity, R.id.textView_channelNumber))
        doublePress(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("2", text(activity, R.id.textView_channelNumber))
    }

    @Test
    fun tapOnTheRightHalfGoesUpAndOnTheLeftHalfDown() {
        val activity = play()
        val width = activity.findViewById<View>(android.R.id.content).width
        // A tap at three quarters of the content width goes up, one at a quarter goes down. Only
        // ACTION_UP is sent.
        for ((x, position) in listOf(width * 0.75f to "2", width * 0.25f to "1")) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10f, 0))
            assertEquals(position, text(activity, R.id.textView_channelNumber))
        }
    }

    @Test
    fun digitsMakeOneNumberThatGoesToTheFirstChannelAtOrPastIt() {
        val activity = play()
        val input = activity.findViewById<TextView>(R.id.textView_channelNumber_input)
        // With no idle between them, both digits join into one pending number, and the leading
        // zero stays in the input view.
        press(activity, KeyEvent.KEYCODE_0, 0)
        press(activity, KeyEvent.KEYCODE_4, 0)
        assertEquals("04", input.text.toString())
        assertEquals(View.VISIBLE, input.visibility)
        // Three seconds of main-looper time run the delayed jump; typed number 4 is expected at
        // position 5.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(3))
        assertEquals("5", text(activity, R.id.textView_channelNumber))
        assertEquals(View.GONE, input.visibility)

        // a category jump after it starts from the new channel's category
        doublePress(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("2", text(activity, R.id.textView_channelNumber))

        // no channel reaches ten nines, more than an Int holds: the first channel
        repeat(10) { press(activity, KeyEvent.KEYCODE_9, 0) }
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(3))
        assertEquals("1", text(activity, R.id.textView_channelNumber))
    }

    @Test
    fun centerKeyTogglesTheBanner() {
        val activity = play()
        val banner = activity.findViewById<View>(R.id.redLayout)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER, 0)
        assertEquals(View.GONE, banner.visibility)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER, 0)
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun backFinishesPlaybackAndNothingPendingRunsAfterIt() {
        val activity = play()
        // A digit is pressed first so that a delayed channel jump is still queued when back
        // finishes the activity.
        press(activity, KeyEvent.KEYCODE_5, 0)
        press(activity, KeyEvent.KEYCODE_BACK, 0)
        assertTrue(activity.isFinishing)
        playback!!.destroy()
        // Set to null so that stop() doesn't destroy the controller a second time. The 10-second
        // idle then runs anything still queued, and the test fails if that throws.
        playback = null
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(10))
    }

    @Test
    fun nextVideoIsTheProgramOnAirWithItsOffsetOrTheFirstOnceTheScheduleHasEnded() {
        val before = HelperMethods.currentTime()
        // Only channel 1's programs count. "first" lasts before/2 seconds, so "second" is on air
        // from before/2. At 36000 s (10:00), for example, that gives offset 18000 and 68400 left,
        // which sum to its 86400-second duration.
        schedule(program(2, "other", 99999), program(1, "first", (before / 2).toInt()), program(1, "second", 86400))
        val (video, offset, left) = PlaybackVideoFragment().getNextVideoYoutubeId()
        assertEquals("second", video)
        assertTrue(offset in before - before / 2..HelperMethods.currentTime() - before / 2)
        assertEquals(86400L, offset + left)

        // the first plays whole, so the next advance isn't due at once
        schedule(program(1, "first", 1))
        // The triple is video id, start offset and seconds left, here the whole 1-second program.
        assertEquals(Triple("first", 0L, 1L), PlaybackVideoFragment().getNextVideoYoutubeId())
    }

    /** Starts the TV app against the stand-in and opens the playback it starts, its player ready. */
    private fun play(): PlaybackActivity {
        // Only the TV start is used here.
        val main = Robolectric.setupActivity(MainActivity::class.java)
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "Got the channels 1!" }
        playback = Host.startPlayback(shadowOf(main).nextStartedActivity)
        return playback!!.get()
    }

    private fun press(activity: Activity, key: Int, thenMillis: Long) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        // Advancing the looper clock by thenMillis runs whatever the key posted within that time;
        // 0 runs only what is due now.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(thenMillis))
    }

    private fun doublePress(activity: Activity, key: Int) {
        // 100 ms between the presses falls inside the 300 ms window, and 300 ms after them lets a
        // following press start fresh.
        press(activity, key, 100)
        press(activity, key, 300)
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The video string is passed as both the second and third arguments, and the last argument is
     * 0.
     */
    private fun program(channel: Int, video: String, duration: Int) = TvNet.Program(channel, video, video, duration, 0)

    private fun schedule(vararg programs: TvNet.Program) {
        // Channels and parents are empty lists of size 0: getNextVideoYoutubeId is called with
        // only programs and currentChannelId set.
        MovieList.g_tv = TvNet.Tv(TvNet.Channels(arrayOf(), 0), TvNet.ChannelParents(arrayOf(), 0), TvNet.Programs(arrayOf(*programs)))
        MovieList.currentChannelId = 1
    }
}
