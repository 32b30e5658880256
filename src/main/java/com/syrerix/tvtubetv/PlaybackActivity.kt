package com.syrerix.tvtubetv

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import org.greenrobot.eventbus.EventBus

class PlaybackActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, PlaybackVideoFragment())
                    .commit()
        }

    }

    /**
     * Returning true without calling super means no view ever receives touches. All touch handling
     * happens in whatever subscribes to MyMotionEvent on the bus.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        EventBus.getDefault().post(MyMotionEvent(event))
        return true
    }

    /*
     * Just in case we get any key events. Pass it to the event bus for processing in the fragment.
     * Certain keyboard keys require some special handling - so do that here.
     *
     * Hopefully the activity never gets any key events but I guess we cover just in case.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {

        // Every key, both down and up, is posted before the filtering below, so subscribers also
        // see back, channel and digit keys.
        EventBus.getDefault().post(MyKeyEvent(event))

        if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }

        // intercept other key codes
        // swallow channel and digit keys by intercepting the event rather than passing to onKeyUp etc
        if (event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP) return true
        if (event.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) return true

        if (event.keyCode >= KeyEvent.KEYCODE_0 && event.keyCode <= KeyEvent.KEYCODE_9) return true

        if (event.action == KeyEvent.ACTION_UP) {
            // just in case we get key events - pass them on
            return onKeyUp(event.keyCode, event)
        } else {
            // super.dispatchKeyEvent is never called, so views never get keys. Any action other
            // than ACTION_UP goes to onKeyDown.
            return onKeyDown(event.keyCode, event)
        }
    }

    /*
     * Just some logging. See dispatchKeyEvent() above
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        Log.d("XXX", "onKeyUp (activity): " + event.keyCode)
        return super.onKeyUp(keyCode, event)
    }

    /*
     * Just some logging. See dispatchKeyEvent() above
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.d("XXX", "onKeyDown (activity): " + event.keyCode)
        return super.onKeyDown(keyCode, event)
    }

    /*
     * just logging to help debugging
     */
    override fun onDestroy() {
        Log.d("XXX", "onDestroy (activity): ")
        super.onDestroy()
    }

}
