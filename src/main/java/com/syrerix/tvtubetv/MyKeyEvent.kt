package com.syrerix.tvtubetv

import android.view.KeyEvent

/**
 * A key that PlaybackActivity posts on the EventBus for PlaybackVideoFragment.
 */
class MyKeyEvent(val keyEvent: KeyEvent)
