/*
 * Stand-in for the TV REST API, which can't be reached here: a small HTTP server on 127.0.0.1
 * that answers the two paths the app calls under /api/rest/. The channel load is built from the
 * data file stubs/tv.json; statistics visits are counted for each product.
 */
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class TvApiStub(port: Int, private val dataFile: File = File("stubs/tv.json")) {

    val visits = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/api/rest/"

    init {
        server.createContext("/api/rest/init_tv_compressed__2_0.php") { reply(it, initTv()) }
        server.createContext("/api/rest/visitor_statistics___v_2_0.php") { exchange ->
            val product = exchange.requestURI.query.orEmpty().split("&")
                .firstOrNull { it.startsWith("product=") }?.substringAfter("=").orEmpty()
            println("statistics: $product, visit ${visits.merge(product, 1, Int::plus)}")
            reply(exchange, JsonObject())
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun initTv(): JsonObject {
        val data = JsonParser().parse(dataFile.readText()).asJsonObject
        fun list(listName: String, name: String) = JsonObject().apply {
            add(listName, data[name])
            addProperty("size", data[name].asJsonArray.size())
        }
        val tv = JsonObject()
        tv.add("channels", list("channel_list", "channels"))
        tv.add("channel_parents", list("channel_parent_list", "channel_parents"))
        tv.add("programs", JsonObject().apply { add("program_list", data["programs"]) })
        return JsonObject().apply { add("tv", tv) }
    }

    private fun reply(exchange: HttpExchange, query: JsonObject) {
        query.add("request_status", JsonObject().apply { addProperty("status", "ok"); addProperty("code", 200) })
        val body = JsonObject().apply { add("query", query) }.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
