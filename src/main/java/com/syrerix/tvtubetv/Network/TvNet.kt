/*
 * Immutable data classes model a response tree: a Result wraps a Query, which pairs a
 * RequestStatus with Tv content built from channel lists, parent channel lists and programs.
 */
package com.syrerix.tvtubetv.Network

import java.io.Serializable

object TvNet {
    data class Result(

        val query: Query

    )

    data class Query(

        val request_status: RequestStatus,
        val tv: Tv
    )

    data class RequestStatus(

        val status: String,
        val code: Int

    )

    /**
     * Tv and every class nested under it implement Serializable, so this content subtree can go
     * through Java serialization, while Result, Query and RequestStatus cannot.
     */
    data class Tv(
        val channels: Channels,
        val channel_parents: ChannelParents,
        val programs: Programs
    ) : Serializable

    data class Channels(

        val channel_list: Array<Channel>,
        val size: Int

    ) : Serializable

    /**
     * Entries reuse Channel, so parent channels carry the same fields as ordinary channels.
     */
    data class ChannelParents(

        val channel_parent_list: Array<Channel>,
        val size: Int

    ) : Serializable

    data class Channel(

        val id: Int,  // ID Канала
        val slug: String,
        val name: String,
        val description: String,
        val parent_id: Int,
        val position: Int
    ) : Serializable

    data class Programs(

        val program_list: Array<Program>

    ) : Serializable

    data class Program(

        val channel_id: Int,
        val youtube_id: String,
        val title: String,
        val duration: Int,
        val time: Int

    ) : Serializable
}
