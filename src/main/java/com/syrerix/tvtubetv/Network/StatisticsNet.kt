/*
 * Gson shape for the statistics reply; the snake_case property names must match the JSON keys
 * exactly.
 */
package com.syrerix.tvtubetv.Network

object StatisticsNet {
    data class Result (
        val query: Query
    )

    data class Query (
        val request_status: RequestStatus
    )

    data class RequestStatus (
        val status: String,
        val code: Int
    )
}
