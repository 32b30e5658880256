/*
 * Simulates live TV channels on a YouTube player: it finds the program on air in the shared
 * MovieList schedule, starts the video at the matching offset, and schedules the switch to the
 * next program when that one ends. Touch and key events arrive through EventBus subscriptions and
 * become channel up or down, category jumps, direct number entry or banner toggling. Every kind of
 * navigation writes the current-channel fields in MovieList and then calls changeCommonCalls,
 * which refreshes the banner labels and reloads playback. Three main-thread handlers hold delayed
 * work (program advance, banner hide, channel change), and onDestroyView clears all three after
 * unregistering from EventBus.
 */
package com.syrerix.tvtubetv

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.transition.Slide
import androidx.transition.TransitionManager

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.loadOrCueVideo
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import java.util.Locale

class PlaybackVideoFragment : Fragment() {

    /**
     * Holds the pending auto-hide of the banner, and is replaced on every toggleBanner call.
     */
    private var banner_handler: Handler? = null
    /**
     * Holds the runnable that moves on to the next program when the current one's time runs out.
     */
    private var handler: Handler? = null
    /**
     * Set only in onReady, so until the player is ready the safe call in playNextVideo skips
     * loading the video.
     */
    private var youTubePlayerG: YouTubePlayer? = null

    private var youTubePlayerView: YouTubePlayerView? = null
    /**
     * Measured width of the fragment view, written after layout by view.post. While it is still 0,
     * any touch with x above 0 counts as the right half.
     */
    var width = 0
    /**
     * Kept so toggleBanner can find the banner and its parent views.
     */
    var fragmentView: View? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_fragment_example, container, false)

        youTubePlayerView = view.findViewById(R.id.youtube_player_view)
        // Must come after youTubePlayerView is assigned, because initYouTubePlayerView
        // dereferences it with !!.
        initYouTubePlayerView()

        fragmentView = view

        // Paired with the unregister in onDestroyView. EventBus throws if the same subscriber
        // registers twice without unregistering in between.
        EventBus.getDefault().register(this)

        // measuredWidth is still 0 here, so the read is posted to run after the layout pass.
        view.post {
            width = view.measuredWidth
        }

        return view
    }


    /**
     * Acts only on ACTION_UP. The right half steps up and the left half, including the exact
     * middle, steps down: with width 1920 the half is 960, so x 960 goes down and x 961 goes up.
     * Taps go straight to the step methods, bypassing the manageChannel double-press logic.
     */
    @Subscribe
    fun onTouchEvent(event: MyMotionEvent) {

        if (event.motionEvent.action == MotionEvent.ACTION_UP) {
            val horizontalHalf = this.width/2

            if (event.motionEvent.x > horizontalHalf) {
                changeChannelUp()
            } else {
                changeChannelDown()
            }
        }
    }


    /**
     * Only ACTION_UP events are acted on, so holding a key does not repeat its action.
     */
    @Suppress("RedundantIf")
    @Subscribe
    fun onKeyEvent(event: MyKeyEvent) {

        if (event.keyEvent.action == KeyEvent.ACTION_UP && (event.keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyEvent.keyCode == KeyEvent.KEYCODE_CHANNEL_UP)) {
            // Goes through manageChannel so that a quick second press can become a category jump.
            manageChannel("up")

        } else if (event.keyEvent.action == KeyEvent.ACTION_UP && (event.keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_DOWN || event.keyEvent.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
            manageChannel("down")

        } else if (event.keyEvent.action == KeyEvent.ACTION_UP && event.keyEvent.keyCode == KeyEvent.KEYCODE_BACK) {
            // back key is ignored here

        } else if (event.keyEvent.action == KeyEvent.ACTION_UP && event.keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // center key toggles the banner
            if (MovieList.bannerToggleDisplayStatus) {
                // The shared flag flips on each center press and decides whether this press hides
                // or shows the banner.
                MovieList.bannerToggleDisplayStatus = false
                toggleBanner(false)

            } else {
                MovieList.bannerToggleDisplayStatus = true
                toggleBanner(true)
            }

        } else if (event.keyEvent.action == KeyEvent.ACTION_UP && event.keyEvent.keyCode >= KeyEvent.KEYCODE_0 && event.keyEvent.keyCode <= KeyEvent.KEYCODE_9) {

            // number key
            MovieList.gotoChannel_handler?.removeCallbacksAndMessages(null)

            // The cancel above drops the timer from the previous digit, so only the latest digit's
            // timer can fire.
            val currentTime = HelperMethods.currentTime()
            // KEYCODE_0..KEYCODE_9 are the consecutive values 7..16, so subtracting KEYCODE_0 gives
            // the digit, e.g. KEYCODE_5 (12) gives "5".
            val digit = (event.keyEvent.keyCode - KeyEvent.KEYCODE_0).toString()

            // A gap of more than 3, in the units HelperMethods.currentTime returns, starts a new
            // number; otherwise the digit is appended. For example, 1 then 2 within the gap gives
            // "12".
            if (currentTime - MovieList.lastPressed_numpadKey_time > 3) {
                MovieList.channelNumber_goto_string = digit
            } else {
                MovieList.channelNumber_goto_string += digit
            }

            // The channel is chosen 3000 ms after the last digit pressed.
            MovieList.gotoChannel_handler = Handler(Looper.getMainLooper())
            MovieList.gotoChannel_handler?.postDelayed(
                {
                    // The string holds only digits, so leading zeros are dropped ("007" is 7).
                    // More digits than an Int holds go past every channel, like any number too big.
                    goToChannelNumber(MovieList.channelNumber_goto_string.toIntOrNull() ?: Int.MAX_VALUE)
                },
                3000
            )

            // save last pressed numpad key time
            MovieList.lastPressed_numpadKey_time = HelperMethods.currentTime()

            // show channel goto string
            requireView().findViewById<TextView>(R.id.textView_channelNumber_input)
                .text = MovieList.channelNumber_goto_string
            // goToChannelNumber clears and hides this field again once the jump happens.
            requireView().findViewById<TextView>(R.id.textView_channelNumber_input).visibility =
                View.VISIBLE
        }
    }


    private fun initYouTubePlayerView() {
        // As a lifecycle observer, the player view follows the fragment's lifecycle.
        lifecycle.addObserver(youTubePlayerView!!)
        youTubePlayerView!!.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            // Playback of the current channel starts only once the player reports ready, at volume
            // 50.
            override fun onReady(youTubePlayer: YouTubePlayer) {
                youTubePlayerG = youTubePlayer
                youTubePlayerG!!.setVolume(50)
                changeCommonCalls()
            }
        })
    }


    /**
     * The channel's programs are laid end to end from time zero, and the first whose running end
     * passes now is the one on air. E.g. durations 100 and 200 at time 250: the second matches
     * with offset 250-300+200 = 150 and 50 left. If now is past the total, the first program plays
     * from 0 with its whole duration left. An empty list throws at current_programs[0].
     */
    fun getNextVideoYoutubeId(): Triple<String, Long, Long> {
        val time = HelperMethods.currentTime()

        // The order of program_list decides the order in which this channel's programs are laid
        // end to end.
        val current_programs = MovieList.g_tv.programs.program_list.filter { it.channel_id == MovieList.currentChannelId }
        var program = current_programs[0]
        var accumulatedTime: Long = 0
        var startSeconds: Long = 0
        var timeLeft: Long = program.duration.toLong()

        for (item in current_programs) {
            accumulatedTime += item.duration
            // The comparison is strict, so at the exact end of a program the next one starts at
            // offset 0. With durations 100 and 200 at time 100, the second gives 100-300+200 = 0
            // with 200 left.
            if (accumulatedTime > time) {
                startSeconds = time - accumulatedTime + item.duration
                timeLeft = accumulatedTime - time
                program = item
                break
            }
        }

        // Stored so that playNextVideo can show the program's title.
        MovieList.currentProgram = program
        return Triple(program.youtube_id, startSeconds, timeLeft)
    }



    fun playNextVideo() {

        // Cancels the earlier advance, so a channel change mid-program does not trigger the old
        // channel's timer.
        handler?.removeCallbacksAndMessages(null)
        val (youtubeVideoId, startSeconds, timeLeft) = getNextVideoYoutubeId()
        // The library's loadOrCueVideo starts playback when the lifecycle is resumed and only cues
        // the video otherwise.
        youTubePlayerG?.loadOrCueVideo(lifecycle, youtubeVideoId, startSeconds.toFloat())

        requireView().findViewById<TextView>(R.id.textView_programTitle).text = MovieList.currentProgram.title

        handler = Handler(Looper.getMainLooper())
        // timeLeft is multiplied by 1000 for milliseconds, and each run schedules the next one,
        // forming a chain of program changes.
        handler?.postDelayed(
            {
                playNextVideo()
            },
            timeLeft * 1000
        )

        // The banner is shown at every program start and every channel change.
        toggleBanner(true)
    }


    /**
     * setChannel runs before playNextVideo, and both read the current channel from MovieList, so
     * callers must update those fields first.
     */
    fun changeCommonCalls() {
        setChannel()
        playNextVideo()
    }



    fun setChannel() {
        // The slug is uppercased and cut to five characters, e.g. "news24" becomes "NEWS2".
        requireView().findViewById<TextView>(R.id.textViewLogo).text = MovieList.currentChannel.slug.uppercase(Locale.getDefault()).take(5)
        requireView().findViewById<TextView>(R.id.textViewLogo_bis).text = MovieList.currentChannel.slug.uppercase(Locale.getDefault()).take(5)
        requireView().findViewById<TextView>(R.id.textView_channelName).text = MovieList.currentChannel.name
        requireView().findViewById<TextView>(R.id.textView_channelNumber).text = MovieList.currentChannel.position.toString()
        requireView().findViewById<TextView>(R.id.textView_channelDesc).text = MovieList.currentChannel.description
    }



    /**
     * beginDelayedTransition must run before the visibility change so that the Slide from the top,
     * 600 ms and limited to the banner, animates it.
     */
    private fun toggleBanner(show: Boolean) {
        val banner = fragmentView!!.findViewById<View>(R.id.redLayout)
        val parent = fragmentView!!.findViewById<ViewGroup>(R.id.youtube_player_view)

        val transition = Slide(Gravity.TOP).apply { setDuration(600) }
        transition.addTarget(R.id.redLayout)
        TransitionManager.beginDelayedTransition(parent, transition)
        banner.visibility = if (show) View.VISIBLE else View.GONE


        // hide the banner again after a while
        banner_handler?.removeCallbacksAndMessages(null)
        banner_handler = Handler(Looper.getMainLooper())
        banner_handler?.postDelayed(
            {
                toggleBanner(false)
            },
            10000
        )
    }


    /**
     * Each press adds to a shared counter and schedules a single step in 300 ms. A second press
     * before that step fires makes the counter 2, cancels the step and jumps category instead.
     * Example: two DPAD_UP presses within 300 ms call jumpCategoryUp with no single step.
     */
    private fun manageChannel(whichWay: String) {
        val lastPressedChannel = HelperMethods.currentTime("channelKey_currentTime= ")


        Log.d("XXX", "up/down")
        MovieList.channelKey_counter += 1

        MovieList.gotoChannel_handler?.removeCallbacksAndMessages(null)
        MovieList.gotoChannel_handler = Handler(Looper.getMainLooper())
        MovieList.gotoChannel_handler?.postDelayed(
            {
                when (whichWay) {
                    "up" -> changeChannelUp()
                    "down" -> changeChannelDown()
                }
            },
            300
        )

        // jump category
        if (MovieList.channelKey_counter == 2) {
            MovieList.gotoChannel_handler?.removeCallbacksAndMessages(null)
            when (whichWay) {
                "up" -> jumpCategoryUp()
                "down" -> jumpCategoryDown()
            }
            // Reset here after a jump; changeChannelUp and changeChannelDown reset it after a
            // single step.
            MovieList.channelKey_counter = 0
        }

        MovieList.lastPressed_channelKey_time = lastPressedChannel
    }


    /**
     * Takes the first channel in list order whose position is higher and whose parent differs;
     * otherwise it wraps to channel_list[0].
     */
    private fun jumpCategoryUp() {
        Log.d("XXX", "jumpCategoryUp")

        var foundChannel = false

        // find the first channel after the current position that belongs to another parent
        for (_channel in MovieList.g_tv.channels.channel_list) {
            if (_channel.position > MovieList.currentPosition && _channel.parent_id != MovieList.currentParentId) {
                MovieList.currentChannelId = _channel.id
                MovieList.currentChannel = _channel
                MovieList.currentPosition = _channel.position
                MovieList.currentParentId = _channel.parent_id

                foundChannel = true
                break
            }
        }

        if (!foundChannel) {
            // wrap around to the first channel
            MovieList.currentChannelId = MovieList.g_tv.channels.channel_list[0].id
            MovieList.currentChannel = MovieList.g_tv.channels.channel_list[0]
            MovieList.currentPosition = MovieList.g_tv.channels.channel_list[0].position
            MovieList.currentParentId = MovieList.g_tv.channels.channel_list[0].parent_id
        }

        changeCommonCalls()
    }


    /**
     * Takes the first channel in list order with a higher position: with positions 1, 2, 5 and
     * current 2 it picks 5, and from 5 it wraps to channel_list[0].
     */
    private fun changeChannelUp() {
        var foundChannel = false

        // find the first channel after the current position
        for (_channel in MovieList.g_tv.channels.channel_list) {
            if (_channel.position > MovieList.currentPosition) {
                MovieList.currentChannelId = _channel.id
                MovieList.currentChannel = _channel
                MovieList.currentPosition = _channel.position
                MovieList.currentParentId = _channel.parent_id

                foundChannel = true
                break
            }
        }

        if (!foundChannel) {
            // wrap around to the first channel
            MovieList.currentChannelId = MovieList.g_tv.channels.channel_list[0].id
            MovieList.currentChannel = MovieList.g_tv.channels.channel_list[0]
            MovieList.currentPosition = MovieList.g_tv.channels.channel_list[0].position
            MovieList.currentParentId = MovieList.g_tv.channels.channel_list[0].parent_id
        }

        changeCommonCalls()
        MovieList.channelKey_counter = 0 // reset
    }



    /**
     * Scans from the end of the list for a lower position under a different parent; otherwise it
     * wraps to the last channel.
     */
    private fun jumpCategoryDown() {
        Log.d("XXX", "jumpCategoryDown")

        var foundChannel = false

        // walk backwards to the first channel before the current position that belongs to another parent
        for (_channel in MovieList.g_tv.channels.channel_list.reversed()) {
            if (_channel.position < MovieList.currentPosition && _channel.parent_id != MovieList.currentParentId) {
                MovieList.currentChannelId = _channel.id
                MovieList.currentChannel = _channel
                MovieList.currentPosition = _channel.position
                MovieList.currentParentId = _channel.parent_id

                foundChannel = true
                break
            }
        }

        if (!foundChannel) {
            // wrap around to the last channel
            MovieList.currentChannelId = MovieList.g_tv.channels.channel_list.last().id
            MovieList.currentChannel = MovieList.g_tv.channels.channel_list.last()
            MovieList.currentPosition = MovieList.g_tv.channels.channel_list.last().position
            MovieList.currentParentId = MovieList.g_tv.channels.channel_list.last().parent_id
        }

        changeCommonCalls()
    }


    /**
     * Scans from the end for the first lower position: with positions 1, 2, 5 and current 5 it
     * picks 2, and from 1 it wraps to the last channel.
     */
    private fun changeChannelDown() {
        var foundChannel = false

        // walk backwards to the first channel before the current position
        for (_channel in MovieList.g_tv.channels.channel_list.reversed()) {
            if (_channel.position < MovieList.currentPosition) {
                MovieList.currentChannelId = _channel.id
                MovieList.currentChannel = _channel
                MovieList.currentPosition = _channel.position
                MovieList.currentParentId = _channel.parent_id

                foundChannel = true
                break
            }
        }

        if (!foundChannel) {
            // wrap around to the last channel
            MovieList.currentChannelId = MovieList.g_tv.channels.channel_list.last().id
            MovieList.currentChannel = MovieList.g_tv.channels.channel_list.last()
            MovieList.currentPosition = MovieList.g_tv.channels.channel_list.last().position
            MovieList.currentParentId = MovieList.g_tv.channels.channel_list.last().parent_id
        }

        changeCommonCalls()
        MovieList.channelKey_counter = 0 // reset
    }


    /**
     * Picks the first channel in list order whose position is at least the number. With positions
     * 1, 2, 5, typing 3 gives 5 and typing 9 falls back to the first channel.
     */
    private fun goToChannelNumber(channelNumber: Int) {
        var foundChannel = false

        // find the first channel whose position is at least the requested number
        for (_channel in MovieList.g_tv.channels.channel_list) {
            if (_channel.position >= channelNumber) {
                MovieList.currentChannelId = _channel.id
                MovieList.currentChannel = _channel
                MovieList.currentPosition = _channel.position
                MovieList.currentParentId = _channel.parent_id

                foundChannel = true
                break
            }
        }

        if (!foundChannel) {
            // fall back to the first channel
            MovieList.currentChannelId = MovieList.g_tv.channels.channel_list[0].id
            MovieList.currentChannel = MovieList.g_tv.channels.channel_list[0]
            MovieList.currentPosition = MovieList.g_tv.channels.channel_list[0].position
            MovieList.currentParentId = MovieList.g_tv.channels.channel_list[0].parent_id
        }

        changeCommonCalls()

        // clear textView showing input numpad keys
        MovieList.channelNumber_goto_string = ""
        // The string is emptied so that the next digit starts a fresh number even within the
        // 3-unit gap.
        requireView().findViewById<TextView>(R.id.textView_channelNumber_input).text = MovieList.channelNumber_goto_string
        requireView().findViewById<TextView>(R.id.textView_channelNumber_input).visibility = View.GONE
    }

    override fun onDestroyView() {
        Log.d("XXX", "onDestroyView: <fragment>")
        // Unregistering first stops new events from scheduling work while the handlers below are
        // cleared.
        EventBus.getDefault().unregister(this)
        // the pending advance, banner and channel runnables all need the view
        handler?.removeCallbacksAndMessages(null)
        banner_handler?.removeCallbacksAndMessages(null)
        // This handler lives in shared MovieList state, so clearing it drops any pending number or
        // up/down change.
        MovieList.gotoChannel_handler?.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

}
