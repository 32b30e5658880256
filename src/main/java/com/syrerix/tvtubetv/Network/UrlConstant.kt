/*
 * Compile-time base address and path names for the service's REST endpoints.
 */
package com.syrerix.tvtubetv.Network

object UrlConstant {

    const val BASE_URL = "https://service.example/api/rest/"
    const val STATISTICS_PATH = "visitor_statistics___v_2_0.php"
    const val INIT_PATH = "init_tv_compressed__2_0.php"
    const val TEST_PATH = "test_api.php"
}
