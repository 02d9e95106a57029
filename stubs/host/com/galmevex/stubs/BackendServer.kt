// Stand-in for the backend server (app store, device info, delivery sessions, status.json and images): a small
// HTTP server on 127.0.0.1 serving its catalogue (backend/catalogue.json on the class path) and the state that
// deliveries change (installed apps and instance elements per CIN). The hosts that the run's hosts file maps to
// 127.0.0.1 (-Djdk.net.hosts.file, e.g. the status host) are answered too, over HTTPS on 127.0.0.1:443.
package com.galmevex.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** The catalogue data file: devices, apps, their services and scripts. */
class Catalogue(val root: JsonObject) {
    val devices: List<JsonObject> get() = root.getAsJsonArray("devices").map { it.asJsonObject }
    val apps: List<JsonObject> get() = root.getAsJsonArray("apps").map { it.asJsonObject }

    fun device(cin: String): JsonObject? = devices.firstOrNull { it.str("cin").equals(cin, ignoreCase = true) }
    fun app(appId: String): JsonObject? = apps.firstOrNull { it.str("appId") == appId }
    fun services(app: JsonObject): List<JsonObject> = app.getAsJsonArray("services").map { it.asJsonObject }
    fun service(app: JsonObject, serviceId: String): JsonObject? = services(app).firstOrNull { it.str("serviceId") == serviceId }

    /** The app's instance AID: the catalogue's "instanceAid", else A000000617 + appId. */
    fun instanceAid(appId: String): String = app(appId)?.str("instanceAid") ?: SecureElement.instanceAid(appId)

    companion object {
        const val RESOURCE = "backend/catalogue.json"

        fun load(resource: String = RESOURCE): Catalogue {
            val stream = Catalogue::class.java.classLoader.getResourceAsStream(resource)
                ?: throw IllegalStateException("$resource is not on the class path")
            return Catalogue(stream.reader().use { JsonParser.parseReader(it).asJsonObject })
        }
    }
}

class BackendServer(val catalogue: Catalogue = Catalogue.load()) {
    private val gson = Gson()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The maintenance text that status.json answers ({"en": ".."}), or null for none (404). */
    @Volatile
    var maintenance: JsonObject? = catalogue.root.get("maintenance")?.takeIf { it.isJsonObject }?.asJsonObject

    // Server-side state per CIN (uppercase): installed app ids and instance elements per app.
    private val installed = mutableMapOf<String, MutableSet<String>>()
    private val instanceElements = mutableMapOf<String, MutableMap<String, JsonArray>>()
    private val sessions = mutableMapOf<String, DeliverySession>()

    init {
        for (d in catalogue.devices) {
            val cin = d.str("cin")!!.uppercase()
            installed[cin] = d.getAsJsonArray("installedApps").map { it.asString }.toMutableSet()
            instanceElements[cin] = d.getAsJsonObject("instanceElements")?.entrySet()
                ?.associate { it.key to it.value.asJsonArray.deepCopy() }?.toMutableMap() ?: mutableMapOf()
        }
    }

    val url: String get() = "http://127.0.0.1:${server!!.address.port}/"

    fun start(port: Int = 0): BackendServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        s.executor = executor
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        System.getProperty("jdk.net.hosts.file")?.let { startHttps(File(it)) }
        return this
    }

    /**
     * HTTPS on 127.0.0.1:443 for the names listed in backend/hosts (on the class path): a certificate
     * for all of them is made with keytool (once per JVM) and written to the run's trust store
     * (-Djavax.net.ssl.trustStore), and the run's hosts file (-Djdk.net.hosts.file) maps them to the listener's
     * address: 127.0.0.1, or while another run on the machine holds its port 443, the next free 127.0.0.x. The port
     * is one per JVM, so the listener is kept JVM-wide and each new backend (one per Android sandbox) takes it over.
     */
    private fun startHttps(hostsFile: File) {
        val handler = com.sun.net.httpserver.HttpHandler { ex -> handle(ex) }
        (System.getProperties()[HTTPS_KEY] as? HttpsServer)?.let {
            it.removeContext("/")
            it.createContext("/", handler)
            return
        }
        val list = javaClass.classLoader.getResourceAsStream("backend/hosts") ?: return
        val names = list.reader().readLines().map { it.substringBefore('#').trim().split(Regex("\\s+")) }
            .filter { it.size > 1 && it[0] == "127.0.0.1" }.flatMap { it.drop(1) }
        val trustStore = File(System.getProperty("javax.net.ssl.trustStore") ?: return)
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        trustStore.parentFile.mkdirs()
        val keyFile = File(trustStore.parentFile, "backend-key.p12").apply { delete() }
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=backend stand-in",
            "-ext", "SAN=" + names.joinToString(",") { "dns:$it" }, "-keystore", keyFile.path, "-storetype", "PKCS12",
            "-storepass", String(password)).redirectErrorStream(true).start()
        val output = keytool.inputStream.readBytes().toString(Charsets.UTF_8)
        check(keytool.waitFor() == 0) { "keytool failed: $output" }
        val keys = KeyStore.getInstance("PKCS12", "SUN").apply { keyFile.inputStream().use { load(it, password) } }
        KeyStore.getInstance("PKCS12", "SUN").apply {
            load(null, null)
            setCertificateEntry("backend", keys.getCertificate("backend"))
            trustStore.outputStream().use { store(it, password) }
        }
        // The first provider's TLS (Conscrypt in an Android sandbox: there SunJSSE's EC groups fail to initialise).
        val context = SSLContext.getInstance("TLS")
        context.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        val s = (1..50).firstNotNullOfOrNull {
            try { HttpsServer.create(InetSocketAddress("127.0.0.$it", 443), 0) } catch (e: java.net.BindException) { null }
        } ?: return System.err.println("Backend stand-in: port 443 is taken on 127.0.0.1-50; $names not served")
        hostsFile.writeText("${s.address.address.hostAddress} ${names.joinToString(" ")}\n")
        s.httpsConfigurator = HttpsConfigurator(context)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in-https").apply { isDaemon = true } }
        s.createContext("/", handler)
        s.start()
        System.getProperties()[HTTPS_KEY] = s
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    @Synchronized
    fun installedApps(cin: String): Set<String> = installed[cin.uppercase()]?.toSet() ?: emptySet()

    /** The ids of the delivery sessions that are running (started, neither finished nor cancelled). */
    @Synchronized
    fun openSessions(): Set<String> = sessions.keys.toSet()

    private class Reply(val code: Int, val body: Any?, val contentType: String = "application/json")

    private fun error(code: Int, message: String) = Reply(code, JsonObject().apply { addProperty("message", message) })

    private fun handle(ex: HttpExchange) {
        val reply = try {
            ex.requestBody.use { body ->
                val text = body.readBytes().toString(Charsets.UTF_8)
                synchronized(this) { route(ex.requestMethod, ex.requestURI.rawPath.trim('/'), query(ex.requestURI.rawQuery), text) }
            }
        } catch (e: Exception) {
            error(500, "Backend stand-in failed: $e")
        }
        val bytes = when (val b = reply.body) {
            null -> null
            is ByteArray -> b
            else -> gson.toJson(b).replace("{base}", url).toByteArray(Charsets.UTF_8)
        }
        ex.responseHeaders.add("Content-Type", reply.contentType)
        ex.responseHeaders.add("Cache-Control", "no-store")
        if (bytes == null) {
            ex.sendResponseHeaders(reply.code, -1)
        } else {
            ex.sendResponseHeaders(reply.code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        ex.close()
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun route(method: String, path: String, q: Map<String, String>, body: String): Reply {
        val p = path.split('/').map { URLDecoder.decode(it, "UTF-8") }
        if (path == "status.json" && method == "GET") {
            return maintenance?.let { Reply(200, it) } ?: error(404, "No maintenance")
        }
        if (p.size == 2 && p[0] == "images" && p[1].endsWith(".png") && method == "GET") {
            return Reply(200, png(p[1].removeSuffix(".png")), "image/png")
        }
        if (p.size == 3 && p[0] == "cli" && p[1] == "ssd-creation-request" && method == "POST") return ssdCreation(p[2])
        if (p.isEmpty() || !Regex("v\\d+").matches(p[0])) return error(404, "Not found: /$path")
        val cin = q["cin"]?.takeIf { it.isNotEmpty() }?.uppercase()
        return when {
            method == "GET" && p.size == 2 && p[1] == "apps" -> {
                val dev = q["development"] == "true"
                Reply(200, catalogue.apps.filter { it.get("listed")?.asBoolean != false }
                    .filter { dev || it.get("development")?.asBoolean != true }.map { appDescription(it) })
            }
            method == "GET" && p.size >= 3 && p[1] == "apps" -> {
                val app = catalogue.app(p[2]) ?: return error(404, "Unknown app ${p[2]}")
                when {
                    p.size == 3 -> Reply(200, appDescription(app))
                    p.size == 4 && p[3] == "instance-elements" -> Reply(200, JsonObject().apply {
                        add("instanceElements", cin?.let { instanceElements[it]?.get(p[2]) } ?: JsonArray())
                    })
                    p.size == 4 && p[3] == "services" -> Reply(200, catalogue.services(app).map { serviceResponse(app, it, cin) })
                    p.size == 5 && p[3] == "services" -> {
                        val service = catalogue.service(app, p[4]) ?: return error(404, "Unknown service ${p[4]} of ${p[2]}")
                        Reply(200, serviceResponse(app, service, cin))
                    }
                    else -> error(404, "Not found: /$path")
                }
            }
            method == "GET" && p.size >= 3 && p[1] == "devices" -> {
                val c = p[2].uppercase()
                val device = catalogue.device(c) ?: return error(404, "Unknown device $c")
                when (p.size) {
                    3 -> Reply(200, deviceDescription(device))
                    4 -> if (p[3] == "apps") Reply(200, installed[c].orEmpty().map {
                        JsonObject().apply { addProperty("appId", it); addProperty("status", "INSTALLED") }
                    }) else error(404, "Not found: /$path")
                    else -> error(404, "Not found: /$path")
                }
            }
            method == "POST" && p.size == 2 && p[1] == "deliveries" -> startDelivery(body)
            method == "POST" && p.size == 4 && p[1] == "deliveries" && p[3] == "next" -> {
                val session = sessions[p[2]] ?: return error(404, "Unknown session ${p[2]}")
                val json = body.takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
                answer(session, session.next(json))
            }
            method == "DELETE" && p.size == 3 && p[1] == "deliveries" ->
                if (sessions.remove(p[2]) != null) Reply(204, null) else error(404, "Unknown session ${p[2]}")
            else -> error(404, "Not found: $method /$path")
        }
    }

    // The SKMS server: it creates the security domain of an eSE whose CPLC its catalogue knows, as a job that the
    // phone's SKMS agent fetches (serviceId, functionId) and runs against the eSE.
    private class SkmsJob(val cplc: String, val requestId: String, val apdus: List<ByteArray>)
    private val skmsJobs = mutableMapOf<Pair<String, String>, SkmsJob>()

    private fun ssdCreation(cplc: String): Reply {
        if (catalogue.devices.none { it.str("cplc").equals(cplc, ignoreCase = true) })
            return error(403, "The SKMS server serves no secure element with CPLC $cplc")
        val job = SkmsJob(cplc.uppercase(), UUID.randomUUID().toString(),
            listOf(SecureElement.selectApdu(SecureElement.ISD_AID), SecureElement.installApdu(PhoneEse.SD_AID)))
        val key = "ssd-creation" to UUID.randomUUID().toString().take(8)
        skmsJobs[key] = job
        return Reply(200, JsonObject().apply {
            addProperty("functionId", key.second); addProperty("requestId", job.requestId); addProperty("serviceId", key.first)
        })
    }

    /** The APDUs of a job the SKMS server prepared, as its agent fetches them; null for an unknown job. */
    @Synchronized
    fun skmsJob(serviceId: String, functionId: String): List<ByteArray>? = skmsJobs[serviceId to functionId]?.apdus

    @Synchronized
    fun skmsJobDone(serviceId: String, functionId: String) { skmsJobs.remove(serviceId to functionId) }

    private fun startDelivery(body: String): Reply {
        val req = JsonParser.parseString(body).asJsonObject
        val appId = req.str("appId") ?: return error(400, "appId is missing")
        val serviceId = req.str("serviceId") ?: return error(400, "serviceId is missing")
        val app = catalogue.app(appId) ?: return error(404, "Unknown app $appId")
        val service = catalogue.service(app, serviceId) ?: return error(404, "Unknown service $serviceId of $appId")
        val cin = cinOf(req.get("cin"))
        // The service description's requirements, answered in the request's email, msisdn and fields.
        val desc = service.getAsJsonObject("description")
        if (desc.has("emailRequired") && !desc.get("emailRequired").isJsonNull && req.str("email").isNullOrBlank())
            return error(400, "An email address is required")
        if (desc.has("msisdnRequired") && !desc.get("msisdnRequired").isJsonNull && req.str("msisdn").isNullOrBlank())
            return error(400, "A phone number is required")
        val fields = req.get("fields")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        desc.getAsJsonArray("fieldsRequired")?.map { it.asJsonObject }?.forEach { f ->
            if (f.get("mandatory")?.asBoolean == true && fields.str(f.str("id")!!).isNullOrBlank())
                return error(400, "No answer for \"${f.getAsJsonObject("label")?.str("en") ?: f.str("id")}\"")
        }
        val session = DeliverySession(UUID.randomUUID().toString(), cin, appId, catalogue.instanceAid(appId), service) { s, ops ->
            record(s, ops, service)
        }
        sessions[session.id] = session
        return answer(session, session.start())
    }

    private fun answer(session: DeliverySession, a: SessionAnswer): Reply {
        if (a.ended) sessions.remove(session.id)
        return Reply(a.code, a.body)
    }

    // A finished session's effect on the server's record for its CIN.
    private fun record(s: DeliverySession, ops: List<String>, service: JsonObject) {
        val cin = s.cin ?: return
        val apps = installed.getOrPut(cin) { mutableSetOf() }
        val elements = instanceElements.getOrPut(cin) { mutableMapOf() }
        if (ops.lastOrNull() == "delete") {
            apps.remove(s.appId)
            elements.remove(s.appId)
        } else if (ops.isNotEmpty()) {
            apps.add(s.appId)
            val list = elements.getOrPut(s.appId) { JsonArray() }
            service.getAsJsonArray("instanceElements")?.forEach { if (!list.contains(it)) list.add(it.deepCopy()) }
        }
    }

    private fun cinOf(e: JsonElement?): String? = when {
        e == null || e.isJsonNull -> null
        e.isJsonArray -> e.asJsonArray.joinToString("") { "%02X".format(it.asInt and 0xFF) }
        else -> e.asString.uppercase()
    }

    private fun appDescription(app: JsonObject): JsonObject {
        val out = JsonObject()
        for (k in listOf("appId", "name", "description", "organization", "logo", "installServices", "uninstallService")) {
            app.get(k)?.let { out.add(k, it) }
        }
        return out
    }

    // With a CIN on which the app is installed, the description says so; without a CIN it is the generic one.
    private fun serviceResponse(app: JsonObject, service: JsonObject, cin: String?): JsonObject {
        val desc = service.getAsJsonObject("description").deepCopy()
        val appId = app.str("appId")!!
        if (cin != null && appId in installed[cin].orEmpty() && desc.get("description")?.isJsonObject == true) {
            val d = desc.getAsJsonObject("description")
            d.entrySet().toList().forEach { (lang, text) ->
                d.addProperty(lang, text.asString + "\n\n_${app.getAsJsonObject("name").str("en")} is already on this device._")
            }
        }
        return JsonObject().apply {
            addProperty("serviceId", service.str("serviceId"))
            add("description", desc)
            add("app", appDescription(app))
        }
    }

    private fun deviceDescription(d: JsonObject): JsonObject = JsonObject().apply {
        addProperty("cin", d.str("cin"))
        add("name", d.get("name"))
        add("description", d.get("description"))
        add("batch", JsonObject().apply { addProperty("batchId", d.get("batchId").asInt) })
        addProperty("imageUrl", d.str("imageUrl"))
        addProperty("siteUrl", d.str("siteUrl"))
        add("capabilities", JsonObject().apply { addProperty("platformVersion", d.get("platformVersion").asInt) })
    }

    companion object {
        private const val HTTPS_KEY = "com.galmevex.stubs.https"

        /** A 48×48 PNG of one colour, taken from the name's hash. */
        fun png(name: String): ByteArray {
            val rgb = name.hashCode()
            val size = 48
            val raw = ByteArrayOutputStream()
            repeat(size) {
                raw.write(0) // filter: none
                repeat(size) { raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF) }
            }
            val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }
            val out = ByteArrayOutputStream()
            val data = DataOutputStream(out)
            data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, body: ByteArray) {
                data.writeInt(body.size)
                val t = type.toByteArray(Charsets.US_ASCII)
                data.write(t)
                data.write(body)
                data.writeInt(CRC32().apply { update(t); update(body) }.value.toInt())
            }
            val ihdr = ByteArrayOutputStream().also { o ->
                DataOutputStream(o).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) }
            }
            chunk("IHDR", ihdr.toByteArray())
            chunk("IDAT", idat.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}

/** Starts the stand-in alone: args[0] = port (default 0, a free port); prints its URL and runs until killed. */
fun main(args: Array<String>) {
    val server = BackendServer().start(args.getOrNull(0)?.toInt() ?: 0)
    println("Backend stand-in listening on ${server.url}")
    Thread.currentThread().join()
}
