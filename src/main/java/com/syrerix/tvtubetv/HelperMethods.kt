package com.syrerix.tvtubetv

import android.util.Log
import java.util.Calendar

object HelperMethods {

    /**
     * Seconds since local midnight: the daily schedule is laid out from that zero.
     */
    fun currentTime(): Long {
        val now = Calendar.getInstance()
        return now.get(Calendar.HOUR_OF_DAY) * 3600L + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)
    }

    fun currentTime(label: String): Long {
        val time = currentTime()
        Log.d("XXX", label + time)
        return time
    }
}
