package com.syrerix.tvtubetv

import android.os.Handler
import com.syrerix.tvtubetv.Network.TvNet

/**
 * The shared playback state: the channels loaded by MainActivity or MobileActivity, the channel
 * and program on air, and the remote-key input that PlaybackVideoFragment is collecting.
 */
object MovieList {
    lateinit var g_tv: TvNet.Tv
    lateinit var currentChannel: TvNet.Channel
    var currentChannelId = 0
    var currentParentId = 0
    var currentPosition = 0
    lateinit var currentProgram: TvNet.Program

    // the banner shows when playback starts
    var bannerToggleDisplayStatus = true

    var gotoChannel_handler: Handler? = null
    var lastPressed_numpadKey_time: Long = 0
    var channelNumber_goto_string = ""
    var channelKey_counter = 0
    var lastPressed_channelKey_time: Long = 0
}
