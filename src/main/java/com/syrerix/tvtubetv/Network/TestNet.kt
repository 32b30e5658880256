/*
 * Gson shape for the test reply: a query holding search info, a search status and channels.
 */
package com.syrerix.tvtubetv.Network

object TestNet {

    data class Result (
        val query: Query
    )

    data class Query (
        val searchinfo: SearchInfo,
        val searchstatus: SearchStatus,
        val channels: Channels
    )

    data class SearchInfo (
        val totalhits: Int,
        val response_time: Int
    )

    data class SearchStatus (
        val status: String,
        val code: Int
    )

    /**
     * The channel ids sit one level deeper, under a second channels key.
     */
    data class Channels (
        val channels: Array<Int>
    )
}
