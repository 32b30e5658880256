/*
 * Gson response shape that carries only a total hit count.
 */
package com.syrerix.tvtubetv.Network

internal object Model {

    data class Result(
        val totalhits: Int
    )

}
