package com.syrerix.tvtubetv

import android.view.MotionEvent

/**
 * A touch that PlaybackActivity posts on the EventBus for PlaybackVideoFragment.
 */
class MyMotionEvent(val motionEvent: MotionEvent)
