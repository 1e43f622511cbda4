/*
 * Stand-in for the shop's servers (www.shop.example, www.agent.example, downloads.example), for
 * the tests and the start command: HTTP on 80 and HTTPS on 443 of 127.0.0.1, reached through the
 * hosts file and trust store that android-build.sh writes. It answers the requests the app makes
 * from shop-data/ (users, version, articles, share items, products, push messages, pictures, the
 * APK) and keeps the orders and pay results it is sent.
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object ShopServer {
    private val dataDir = File("stubs/host/shop-data")
    private var servers: List<HttpServer>? = null
    lateinit var data: JSONObject
    /** Orders by invoice id: total_fee, prepay_id and, once saved, rs_code. */
    val orders = LinkedHashMap<String, JSONObject>()

    /** Starts both servers once per JVM; every call reloads the data and forgets the orders. */
    @Synchronized
    fun start() {
        data = JSONObject(File(dataDir, "shop.json").readText())
        orders.clear()
        if (servers != null) return
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("target/stand-in.p12").use { keys.load(it, "stand-in".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, "stand-in".toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        servers = listOf(http, https).onEach {
            it.createContext("/") { ex -> ex.use { answer(it) } }
            it.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            it.start()
        }
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val p = params(ex.requestURI.rawQuery) + params(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val picture = File(dataDir, "pictures/" + path.substringAfterLast('/'))
        val body: Any? = when {
            path.endsWith("/android_ver.txt") -> data.getString("version")
            path == "/shop/StoreHM.apk" -> File(dataDir, "StoreHM.apk").readBytes()
            path == "/hmshop/api_wechat.php" -> wechatItem(p["id"])
            path == "/newmt/upload/link/link.php" -> JSONObject().put("pd", data.getJSONArray("articles"))
            path == "/newmt/" && p["act"] == "conn" -> newOrder(p)
            path == "/newmt/" && p["act"] == "save" -> JSONObject().put("result",
                orders[p["invo_id"]]?.takeIf { it.getString("prepay_id") == p["prepay_id"] }?.put("rs_code", p["rs_code"]) != null)
            path == "/app/version.php" -> JSONObject().put("result", JSONObject().put("ver", data.getString("version"))
                .put("downloadURL", "https://downloads.example/shop/StoreHM.apk"))
            path == "/app/login.php" -> login(p["acc"], p["psd"])
            path == "/app/" -> data.getJSONObject("push").remove(p["id"] ?: "")
                ?.let { URLEncoder.encode(it.toString(), "UTF-8") } ?: ""
            path == "/newmtagent/share.php" -> data.getJSONObject("products").optJSONObject(p["pid"] ?: "")
            picture.isFile -> picture.readBytes()
            else -> null
        }
        val bytes = if (body is ByteArray) body else body?.toString()?.toByteArray()
        ex.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
    }

    private fun params(s: String?): Map<String, String> = s.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun wechatItem(id: String?): JSONObject {
        val item = data.getJSONObject("wechat").optJSONObject(id ?: "")
            ?: return JSONObject().put("title", "").put("msg", "找不到此推广内容").put("content", JSONArray())
        return JSONObject(item.toString()).put("msg", "")
    }

    private fun newOrder(p: Map<String, String>): JSONObject {
        val prepayId = "wx" + System.nanoTime()
        orders[p.getValue("invo_id")] = JSONObject().put("total_fee", p["total_fee"]).put("prepay_id", prepayId)
        // The sign here is only the hex hash code of the prepay_id, unlike WeChat Pay's, which is
        // a digest of the sorted order fields and the merchant key.
        return JSONObject().put("content", JSONObject().put("appid", "YOUR_WECHAT_APP_ID").put("mch_id", "1900000109")
            .put("prepay_id", prepayId).put("nonce_str", prepayId.takeLast(8))
            .put("timestamp", (System.currentTimeMillis() / 1000).toString()).put("sign", prepayId.hashCode().toString(16)))
    }

    private fun login(acc: String?, psd: String?): JSONObject {
        val user = data.getJSONObject("users").optJSONObject(acc ?: "")
        return if (user != null && user.getString("psd") == psd) JSONObject().put("result", true).put("id", user.getString("id"))
        else JSONObject().put("result", false).put("msg", "账号或密码错误")
    }
}
