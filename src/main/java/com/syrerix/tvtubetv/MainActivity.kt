/*
 * Startup screen that loads the TV channel list over the network and may hand off to playback.
 * onCreate calls initTv, which runs the request on an IO coroutine. It then switches to the main
 * thread to either store the result in the shared MovieList fields or show the error in a toast.
 * After storing channels it checks a saved flag to decide whether to open PlaybackActivity, and
 * fires a statistics request whose failures are dropped. All coroutines share one scope that
 * onDestroy cancels.
 */
package com.syrerix.tvtubetv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.syrerix.tvtubetv.Network.TestNet
import com.syrerix.tvtubetv.Network.TvApiService
import com.syrerix.tvtubetv.Network.TvNet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {

    /**
     * Plain scope on the IO pool; each launch catches its own exceptions, and the scope lives
     * until onDestroy cancels it.
     */
    private val dispatcherIoScope = CoroutineScope(Dispatchers.IO)

    /**
     * Built on first access, which happens inside the IO coroutine started by initTv, so creation
     * runs off the main thread.
     */
    val tvApiService by lazy {
        TvApiService.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Log.d("XXX", "MainActivity: ")

        initTv()
    }

    override fun onDestroy() {
        // the pending requests would otherwise reach this activity after it is gone
        dispatcherIoScope.cancel()
        super.onDestroy()
    }

    private fun initTv(){
        dispatcherIoScope.launch {
            try {
                val result = tvApiService.initTv()

                // Toasts and the MovieList writes must run on the main thread; an exception thrown
                // inside displayResultTv, such as an index error from an empty channel_list,
                // propagates out of withContext into the catch below and is shown as a toast.
                withContext(Dispatchers.Main){
                   displayResultTv(result)
                }
            }catch (e: Exception){
                withContext(Dispatchers.Main){
                    toastErrorTv(e.message)
                }
            }

        }
    }

    /**
     * The first channel becomes current, and its id, parent_id and position are copied into
     * MovieList; each line reads the value set by the line above, so their order matters.
     */
    internal fun displayResultTv(result: TvNet.Result){
        MovieList.g_tv = result.query.tv
        MovieList.currentChannel =  MovieList.g_tv.channels.channel_list[0]
        MovieList.currentChannelId =  MovieList.currentChannel.id
        MovieList.currentParentId =  MovieList.currentChannel.parent_id
        MovieList.currentPosition =  MovieList.currentChannel.position
        Toast.makeText(this@MainActivity, "Got the channels 1!", Toast.LENGTH_SHORT).show()
        firstTime_startFullScreen();
        sendStatistics("android_tv");
    }


    internal fun toastErrorTv(error: String? = null) {
        Log.d("XXX", "Get data: error: "+error );

        // A null exception message falls back to "Unknown Error".
        Toast.makeText(this@MainActivity, error
            ?: "Unknown Error", Toast.LENGTH_SHORT).show()
    }


    private fun sendStatistics(appType :String){
        // Runs independently of the caller's coroutine, so a slow or failing statistics call does
        // not delay or alter the channel display.
        dispatcherIoScope.launch {
            try {
                tvApiService.sendStatistics(appType)
            }catch (e: Exception){
                // statistics failures are ignored
            }
        }
    }

    private fun testApi(){
        Log.d("XXX", "Get data: 2" );
        dispatcherIoScope.launch {
            try {
                Log.d("XXX", "Get data: 3" );
                val result = tvApiService.testApi()
                Log.d("XXX", "Get data: 4: " );

                withContext(Dispatchers.Main){
                    Log.d("XXX", "Get data: 5: " );
                    displayResult(result)
                }
            }catch (e: Exception){
                withContext(Dispatchers.Main){
                    toastError(e.message)
                }
            }

        }
    }

    internal fun displayResult(result: TestNet.Result){
        Log.d("XXX", "Get data: -------------------------------------------------" );
        Log.d("XXX", "Get data: "+result.query.searchinfo.totalhits+" result found" );
        Log.d("XXX", "Get data: "+result.query.searchinfo.response_time+" seconds" );
        Log.d("XXX", "Get data: "+result.query.searchstatus.status );
        Log.d("XXX", "Get data: "+result.query.searchstatus.code );
        Log.d("XXX", "Get data: "+result.query.channels.channels );
        Toast.makeText(this@MainActivity, "Got the channels 2!", Toast.LENGTH_SHORT).show()
    }

    internal fun toastError(error: String? = null) {
        Log.d("XXX", "Get data: error: "+error );

        Toast.makeText(this@MainActivity, error
            ?: "Unknown Error", Toast.LENGTH_SHORT).show()
    }

    private fun firstTime_startFullScreen(){
        // The flag defaults to true when it was never stored, so on a fresh install
        // PlaybackActivity is started.
        val isFirstRun: Boolean = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
            .getBoolean("isFirstRun", true)

        if (isFirstRun) {
            val i = Intent(this, PlaybackActivity::class.java)
            startActivity(i)
        } else {
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
                .putBoolean("isFirstRun", false).commit();
            Log.d("XXX","isFirstRun: else: "+getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                .getBoolean("isFirstRun", true));
        }

    }

}
