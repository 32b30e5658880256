/*
 * Loads the TV channel list when the activity opens, publishes it to the shared MovieList state,
 * and then reports the app type for statistics. Network calls run on an IO coroutine scope and
 * their results or errors are handed back on the main thread, because the Toast and activity calls
 * need it. The data path is: initTv fetches, displayResultTv stores the first channel as current,
 * opens playback if the stored flag allows it, and then sends statistics. Cancelling the scope in
 * onDestroy ends any of these coroutines that are still pending.
 */
package com.syrerix.tvtubetv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.syrerix.tvtubetv.Network.StatisticsNet
import com.syrerix.tvtubetv.Network.TestNet
import com.syrerix.tvtubetv.Network.TvApiService
import com.syrerix.tvtubetv.Network.TvNet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MobileActivity: Activity() {

    /**
     * Every network coroutine here is launched in this scope, so the single cancel in onDestroy
     * stops them all.
     */
    private val dispatcherIoScope = CoroutineScope(Dispatchers.IO)
    /**
     * Created on first access, which happens inside the IO coroutine of initTv, so building the
     * service does not run on the main thread.
     */
    val tvApiService by lazy { TvApiService.create() }


        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_main)
            Log.d("XXX", "MobileActivity: ")

            Log.d("XXX", "Get data: ")

            initTv() //create the stations list
    }




    override fun onDestroy() {
        // the pending requests would otherwise reach this activity after it is gone
        dispatcherIoScope.cancel()
        super.onDestroy()
    }

    private fun initTv() {
        // The fetch runs on IO, and only the result handling switches to Main.
        dispatcherIoScope.launch {
            try {
                val result = tvApiService.initTv()
                // displayResultTv runs inside this try, so its own exceptions are also caught
                // below and shown as a toast, for example an empty channel list.
                withContext(Dispatchers.Main) {
                    displayResultTv(result)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    toastErrorTv(e.message)
                }
            }
        }
    }

    /**
     * The order matters: g_tv must be set before the current channel is read from it, and the
     * statistics call is made only after a channel list was received.
     */
    fun displayResultTv(result: TvNet.Result) {
        Log.d("XXX", "Get data: --------------------------------- api --- request ----------------")

        MovieList.g_tv= result.query.tv

        // get(0) throws on an empty channel_list; the catch in initTv turns that into an error
        // toast, and in that case the Current fields are not updated.
        MovieList.currentChannel =  MovieList.g_tv.channels.channel_list.get(0)
        MovieList.currentChannelId =  MovieList.currentChannel.id
        MovieList.currentParentId = MovieList.currentChannel.parent_id
        MovieList.currentPosition = MovieList.currentChannel.position

         Toast.makeText(this, "Got the channels 3!", Toast.LENGTH_SHORT).show()

         firstTime_startFullScreen()

        sendStatistics("android_mobile")
    }


    private fun firstTime_startFullScreen() {
        // A missing key reads as true, so on a fresh install PlaybackActivity is started.
        val isFirstRun =  getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFirstRun", true) //new run start full screen video

        if (isFirstRun) {
            val intent = Intent(this, PlaybackActivity::class.java)
            startActivity(intent)
        } else {
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
                .putBoolean("isFirstRun", false).commit()
            Log.d("XXX", "isFirstRun: else: " + getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFirstRun", true))

        }
    }

    fun toastErrorTv(error: String? = null) {
        Log.d("XXX", "Get data: error: " + error)
        // With a null message, for example from an exception built without one, the toast shows
        // "Unknown Error" instead.
        Toast.makeText(this, error ?: "Unknown Error", Toast.LENGTH_SHORT).show()
    }

    /**
     * Statistics are sent without blocking the UI, and the result only reaches the logging
     * overload of displayResult.
     */
    private fun sendStatistics(appType: String) {
        dispatcherIoScope.launch {
            try {
                val result = tvApiService.sendStatistics(appType)
                withContext(Dispatchers.Main) {
                    displayResult(result)
                }
            } catch (e: Exception) {
                // statistics failures are ignored
            }
        }
    }

    /**
     * Overloads of displayResult are chosen by argument type, so StatisticsNet and TestNet results
     * each go to their own handler.
     */
    private fun displayResult(result: StatisticsNet.Result) {
        Log.d("XXX", "send stats: --------------------------------- api --- request ----------------")

    }

    private fun testApi() {
        Log.d("XXX", "Get data: 2")
        dispatcherIoScope.launch {
            try {
                Log.d("XXX", "Get data: 3")
                val result = tvApiService.testApi()
                Log.d("XXX", "Get data: 4: ")
                withContext(Dispatchers.Main) {
                    Log.d("XXX", "Get data: 5: ")
                    displayResult(result)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    toastError(e.message)
                }
            }
        }
    }

    /**
     * Only logs the search info, status and channels of a TestNet result and then shows a toast.
     */
    private fun displayResult(result: TestNet.Result) {
        Log.d("XXX", "Get data: -------------------------------------------------")
        Log.d("XXX", "Get data: " + result.query.searchinfo.totalhits + " result found")
        Log.d("XXX", "Get data: " + result.query.searchinfo.response_time   + " seconds")

        Log.d("XXX", "Get data: " + result.query.searchstatus.status)
        Log.d("XXX", "Get data: " + result.query.searchstatus.code)

        Log.d("XXX", "Get data: " + result.query.channels.channels)


        Toast.makeText(this, "Got the channels 4!", Toast.LENGTH_SHORT).show()

    }

    fun toastError(error: String? = null) {
        Log.d("XXX", "Get data: error: " + error)
        Toast.makeText(this, error ?: "Unknown Error", Toast.LENGTH_SHORT).show()
    }
}
