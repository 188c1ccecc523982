/*
 * Runs a local inference server for a GGUF model that is downloaded or imported, and keeps its
 * lifecycle state in SharedPreferences. A caller picks a Spec with selectAndPrepare, then prepare
 * starts one daemon worker running runPrepare. The worker imports a pending local file, or reuses,
 * verifies or downloads the model into a .part file, renames it into place, sets a per-model
 * verified flag and calls startServer. startServer spawns the native binary on port 8080 plus a
 * watcher thread, and every phase change goes through mark, which state, catalog and diagnostics
 * read back. The volatile fields are shared between caller threads and the worker, and pausing
 * works by setting pauseRequested and disconnecting the live connection.
 */
package studio.calbetor.app

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import app.tauri.plugin.JSObject
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 内置本地模型引擎：管理 llama-server 二进制与 GGUF 模型。
 *  - 模型可从镜像或官方源下载（Range 续传，失败换源），也可从本地文件导入。
 *  - 启动前校验模型大小、GGUF 魔数和 SHA-256。
 *  - 状态与进度写入 SharedPreferences，事件写入事件日志。
 */
object LlamaEngine {
    /**
     * Fallback spec returned whenever the stored active_model is blank or cannot be parsed, and
     * reselected after the active model is deleted.
     */
    private val DEFAULT = Spec(
        id = "qwen25-15b-q4km",
        name = "Qwen2.5 1.5B · Q4_K_M",
        filename = MODEL_NAME,
        url = OFFICIAL,
        mirror = MIRROR,
        bytes = MODEL_TOTAL,
        sha256 = DEFAULT_SHA256,
        context = 2048
    )
    const val LOG_NAME = "llama-server.log"
    const val PORT = 8080
    const val MODEL_TOTAL = 1117320736L
    const val BINARY_NAME = "libllama-server.so"
    /**
     * Used as the default filename when a catalog entry omits "filename".
     */
    const val MODEL_NAME = "qwen2.5-1.5b-instruct-q4_k_m.gguf"
    const val MIRROR = "https://hf-mirror.com/Qwen/Qwen2.5-1.5B-Instruct-GGUF/resolve/main/qwen2.5-1.5b-instruct-q4_k_m.gguf"
    const val OFFICIAL = "https://huggingface.co/Qwen/Qwen2.5-1.5B-Instruct-GGUF/resolve/main/qwen2.5-1.5b-instruct-q4_k_m.gguf"
    const val DEFAULT_SHA256 =
        "6a1a2eb6d15622bf3c96857206351ba97e1af16c30d7a74ee38970e434e9407e"
    const val EVENT_LOG = "calbetor-events.log"

    /**
     * Describes one model. A bytes value of 0 or less disables size checks, and an sha256 that is
     * not exactly 64 characters long disables digest comparison.
     */
    data class Spec(
        val id: String,
        val name: String,
        val filename: String,
        val url: String,
        val mirror: String,
        val bytes: Long,
        val sha256: String,
        val context: Int
    )

    const val PREFS = "calbetor_llama"

    @Volatile private var worker: Thread? = null
    @Volatile private var server: Process? = null
    /**
     * Holds the live download connection so pauseDownload can disconnect it and unblock a pending
     * read on the worker thread.
     */
    @Volatile private var connection: HttpURLConnection? = null
    @Volatile private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Cooperative stop flag polled inside the copy loops. prepare resets it before starting each
     * new run.
     */
    @Volatile private var pauseRequested = false

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 选定模型；换模型或指定本地文件时记下待导入地址。另一个模型正在下载或导入时拒绝切换。 */
    @Synchronized
    fun selectAndPrepare(ctx: Context, spec: Spec, localUri: String? = null) {
        // @Synchronized locks the LlamaEngine object, so this method and logEvent share one
        // monitor.
        val previous = activeSpec(ctx)
        val current = worker
        // While a worker is alive, reselecting the same model is a no-op and choosing a different
        // one throws, so a run never switches models partway through.
        if (current?.isAlive == true) {
            if (previous.id != spec.id) {
                throw IllegalStateException("请先暂停另一个模型的下载或导入")
            }
            return
        }
        select(ctx, spec)
        // An empty string is stored when the model changes without a local file. runPrepare treats
        // a blank value as "no import", so a stale import uri from the previous model is dropped.
        if (localUri != null || previous.id != spec.id) {
            prefs(ctx).edit().putString("pending_import", localUri.orEmpty()).apply()
        }
    }

    fun pauseDownload(ctx: Context) {
        // The flag is set before disconnecting. Whether the blocked read then fails with an
        // IOException or the loop sees the flag, download ends up in its paused branch. The worker
        // is checked first, because the disconnect can block until after the worker has ended.
        pauseRequested = true
        val downloading = worker?.isAlive == true
        try { connection?.disconnect() } catch (e: Exception) {}
        if (downloading) {
            mark(ctx, "paused")
        } else {
            mark(ctx, "idle")
        }
    }

    @Synchronized
    fun prepare(ctx: Context) {
        // If a worker is already running, the call returns at once and the run in progress keeps
        // its own spec.
        if (worker?.isAlive == true) return
        val spec = activeSpec(ctx)
        pauseRequested = false
        // Marked on the caller's thread, so that LlamaService's poller, started right after, does
        // not read the previous run's idle or stopped state and stop the service.
        mark(ctx, "running")
        val t = Thread { runPrepare(ctx, spec) }
        t.isDaemon = true; t.start(); worker = t
    }

    fun deleteModel(ctx: Context, spec: Spec) {
        val active = activeSpec(ctx)
        // A model counts as running when the process is alive or the port answers. Only the active
        // model is protected from deletion.
        if (active.id == spec.id && (serverAlive() || portOpen())) {
            error("正在运行的模型不能删除")
            return
        }
        modelFile(ctx, spec).delete()
        partFile(ctx, spec).delete()
        // The verified flag is removed, so a later file with the same name must pass verifyFile
        // again.
        prefs(ctx).edit().remove(verifiedKey(spec)).apply()
        // When the deleted model was the active one, the selection falls back to DEFAULT and any
        // queued import for it is dropped.
        if (activeSpec(ctx).id == spec.id) {
            prefs(ctx).edit().remove("pending_import").apply()
            select(ctx, DEFAULT)
        }
        mark(ctx, "idle")
    }

    fun isRunning(ctx: Context): Boolean =
        serverRunning(ctx, activeSpec(ctx))

    /** 清空所有引擎日志（服务端输出 + 明意事件）。模型本身不动。 */
    fun clearLogs(ctx: Context) {
        serverLogFile(ctx).delete()
        eventLogFile(ctx).delete()
        // Runs after the deletion, so the event log is recreated holding just this one line.
        logEvent(ctx, "日志已清空")
    }

    fun diagnostics(ctx: Context): JSObject {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().apply { am.getMemoryInfo(this) }
        val bin = binaryFile(ctx)
        val spec = activeSpec(ctx)
        val model = modelFile(ctx, spec)
        return JSObject().apply {
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("android", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            put("appVersion", ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName)
            // Byte counts are divided by 1048576 to give whole MiB, so 3,221,225,472 bytes is
            // reported as 3072.
            put("ramTotalMB", mi.totalMem / 1048576)
            put("ramFreeMB", mi.availMem / 1048576)
            put("lowMemory", mi.lowMemory)
            put("nativeLibraryDir", ctx.applicationInfo.nativeLibraryDir)
            put("binaryPath", bin.absolutePath)
            put("binaryExists", bin.exists())
            put("binarySize", if (bin.exists()) bin.length() else 0L)
            put("binaryExecutable", bin.canExecute())
            put("modelId", spec.id)
            put("modelPath", model.absolutePath)
            put("modelSize", if (model.exists()) model.length() else 0L)
            put("partSize", partFile(ctx, spec).let { if (it.exists()) it.length() else 0L })
            // This text copies the arguments startServer passes, with the model path shortened to
            // a placeholder, so the two must be kept in sync by hand.
            put("launchArgs", "-m <model> -c ${spec.context} --host 127.0.0.1 --port $PORT -t 4 --no-webui")
            put("portOpen", portOpen())
            put("serverLogPath", serverLogFile(ctx).absolutePath)
        }
    }

    fun readLog(ctx: Context, source: String, bytes: Int): String {
        // Counts are characters, because takeLast runs on the decoded text. A request for 0 or
        // 500000 falls back to 12,000, while 5000 is honoured.
        val max = bytes.takeIf { it in 1..200_000 } ?: 12_000
        fun tail(file: File): String = try {
            if (!file.exists()) "（还没有日志）" else file.readText().takeLast(max)
        } catch (e: Exception) { "读取日志失败：${e.message}" }
        // Any source other than "events" or "server" returns both logs under headings, event log
        // first.
        return when (source) {
            "events" -> tail(eventLogFile(ctx))
            "server" -> tail(serverLogFile(ctx))
            else -> "== 明意事件 ==\n${tail(eventLogFile(ctx))}\n\n== 引擎输出 ==\n${tail(serverLogFile(ctx))}"
        }
    }

    /**
     * Both a missing key (empty string) and malformed JSON resolve to DEFAULT, so this never
     * throws.
     */
    fun activeSpec(ctx: Context): Spec = try {
        specFrom(prefs(ctx).getString("active_model", ""))
    } catch (e: Exception) { DEFAULT }

    private fun select(ctx: Context, spec: Spec) {
        // The keys written here are the same ones specFrom reads, so the stored spec
        // round-trips through activeSpec.
        prefs(ctx).edit().putString("active_model", JSONObject().apply {
            put("id", spec.id)
            put("name", spec.name)
            put("filename", spec.filename)
            put("url", spec.url)
            put("mirror", spec.mirror)
            put("bytes", spec.bytes)
            put("sha256", spec.sha256)
            put("context", spec.context)
        }.toString()).apply()
    }

    fun fail(ctx: Context, reason: String) {
        mark(ctx, "failed", error = reason)
    }

    fun state(ctx: Context): JSObject = stateFor(ctx, activeSpec(ctx))

    fun catalog(ctx: Context, catalogJson: String?): JSObject {
        // A null or blank catalog yields an empty models array. Each entry is checked by
        // specFrom, so one bad entry stops the whole call.
        val root = if (catalogJson.isNullOrBlank()) JSONArray() else JSONArray(catalogJson)
        val models = JSONArray()
        for (index in 0 until root.length()) {
            models.put(stateFor(ctx, specFrom(root.getJSONObject(index).toString())))
        }
        return JSObject().apply { put("models", models) }
    }

    fun specFrom(json: String?): Spec {
        if (json.isNullOrBlank()) return DEFAULT
        val obj = JSONObject(json)
        // Only the part after the last '/' is kept, so "dir/model.gguf" becomes "model.gguf". The
        // name must still end in .gguf and contain no "..".
        val file = obj.optString("filename", MODEL_NAME).substringAfterLast('/')
        if (!file.endsWith(".gguf", ignoreCase = true) || file.contains("..")) {
            throw IllegalArgumentException("模型文件必须是安全的 .gguf 文件名")
        }
        // An entry without an id gets a synthetic one built from the filename's String.hashCode in
        // hex, so the same filename always maps to the same id.
        val modelId = obj.optString("id").trim().ifBlank { "model-${file.hashCode().toString(16)}" }
        val official = obj.optString("url").trim()
        val mirror = obj.optString("mirror").trim()
        // Each non-blank URL must parse with the https protocol. A blank URL is allowed, and
        // download simply skips it.
        listOf(official, mirror).filter { it.isNotBlank() }.forEach {
            if (URL(it).protocol != "https") {
                throw IllegalArgumentException("模型下载地址必须使用 HTTPS")
            }
        }
        return Spec(
            id = modelId,
            name = obj.optString("name").trim().ifBlank { file },
            filename = file,
            url = official,
            mirror = mirror,
            bytes = obj.optLong("bytes", 0L),
            sha256 = obj.optString("sha256").trim().lowercase(Locale.ROOT),
            context = obj.optInt("context", 2048).coerceIn(512, 32768)
        )
    }

    private fun stateFor(ctx: Context, spec: Spec): JSObject {
        val model = modelFile(ctx, spec)
        val p = prefs(ctx)
        // Preferences hold only one download state. Models other than the active one therefore
        // always report idle with an empty source and error, even if an earlier run failed for
        // them.
        val activeState = activeSpec(ctx).id == spec.id
        return JSObject().apply {
            put("modelId", spec.id)
            put("modelName", spec.name)
            put("modelBytes", if (model.exists()) model.length() else 0L)
            put("modelTotal", spec.bytes)
            put("partBytes", partFile(ctx, spec).let { if (it.exists()) it.length() else 0L })
            put("modelReady", isReady(ctx, spec))
            put("verified", p.getBoolean(verifiedKey(spec), false))
            // "sha256" means verifyFile will compare digests; "basic" means only size and the GGUF
            // magic are checked.
            put("integrity", if (spec.sha256.length == 64) "sha256" else "basic")
            put("binaryReady", binaryFile(ctx).exists())
            put("binaryPath", binaryFile(ctx).absolutePath)
            put("serverRunning", serverRunning(ctx, spec))
            put("dlState", if (activeState) p.getString("dl_state", "idle") ?: "idle" else "idle")
            put("dlSource", if (activeState) p.getString("dl_source", "").orEmpty() else "")
            put("dlError", if (activeState) p.getString("dl_error", "").orEmpty() else "")
            put("availableBytes", StatFs(modelDir(ctx).absolutePath).availableBytes)
        }
    }

    private fun verifiedKey(spec: Spec): String {
        // The id is hashed so the preference key is always "verified_" plus 64 hex characters,
        // whatever characters the id contains.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(spec.id.toByteArray(Charsets.UTF_8))
        return "verified_" + digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * An open port alone could belong to another process. The running_model_id match ties it to
     * this spec, and stopServer clears that id.
     */
    private fun serverRunning(ctx: Context, spec: Spec): Boolean =
        (serverAlive() || portOpen()) &&
            prefs(ctx).getString("running_model_id", "").orEmpty() == spec.id

    private fun stopServer(ctx: Context) {
        try { server?.destroy() } catch (e: Exception) {}
        server = null
        prefs(ctx).edit().remove("running_model_id").apply()
    }

    private fun isReady(ctx: Context, spec: Spec): Boolean {
        val model = modelFile(ctx, spec)
        // Readiness needs the file, an exact length match when bytes is known, and the verified
        // flag that markReady sets after a successful verifyFile.
        return model.exists() &&
            (spec.bytes <= 0L || model.length() == spec.bytes) &&
            prefs(ctx).getBoolean(verifiedKey(spec), false)
    }

    /** 引擎日志末尾若干字符，换行折成 " / "，用作失败原因。 */
    private fun logTail(ctx: Context, n: Int = 500): String = try {
        // Reading fails silently to an empty string when there is no log, so failure messages
        // still build.
        serverLogFile(ctx).readText().takeLast(n).replace("\n", " / ")
    } catch (e: Exception) { "" }

    private fun acquireWake(ctx: Context) {
        val current = wakeLock
        // The lock is not reference-counted and is re-acquired only when none is held, so a single
        // releaseWake always frees it.
        if (current?.isHeld == true) return
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calbetor:llama")
        lock.setReferenceCounted(false)
        // A timeout of 3,600,000 ms (one hour) bounds the lock even if releaseWake is never
        // reached.
        lock.acquire(60 * 60 * 1000L)
        wakeLock = lock
    }

    private fun releaseWake() {
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (e: Exception) {}
        wakeLock = null
    }

    /**
     * Thrown from the copy loops when pauseRequested is seen. Callers map it to the paused state
     * instead of failed.
     */
    class PauseException : Exception("下载已暂停")

    /** 在后台线程：找模型、缺则导入或下载（带换源）、校验、起服务，进度写入 prefs。 */
    private fun runPrepare(ctx: Context, spec: Spec) {
        acquireWake(ctx)
        try {
            // A queued import takes priority over download. The key is removed only after
            // importModel returns, so a failed or paused import is retried on the next prepare.
            val pending = prefs(ctx).getString("pending_import", "").orEmpty()
            if (pending.isNotBlank()) {
                importModel(ctx, spec, Uri.parse(pending))
                prefs(ctx).edit().remove("pending_import").apply()
            } else if (!isReady(ctx, spec)) {
                // A file that exists but lacks the verified flag is checked first. If it is
                // rejected, it is deleted and downloaded again.
                if (modelFile(ctx, spec).exists()) {
                    try {
                        mark(ctx, "verifying")
                        verifyFile(spec, modelFile(ctx, spec))
                        markReady(ctx, spec)
                    } catch (e: Exception) {
                        logEvent(ctx, "existing model rejected: ${e.message}")
                        modelFile(ctx, spec).delete()
                        // A false result means paused, no sources, or all sources failed, and
                        // download has already marked the state. Returning skips startServer, but
                        // the finally block still runs.
                        if (!download(ctx, spec)) return
                    }
                } else if (!download(ctx, spec)) return
            }
            mark(ctx, "model_ready")
            startServer(ctx, spec)
        } catch (e: PauseException) {
            mark(ctx, "paused")
        } catch (e: Exception) {
            mark(ctx, "failed", error = "${e.javaClass.simpleName}: ${e.message ?: "准备失败"}")
        } finally {
            releaseWake()
            // Clearing worker here is what lets prepare and selectAndPrepare start a new run
            // afterwards.
            worker = null
        }
    }

    private fun download(ctx: Context, spec: Spec): Boolean {
        val modelFile = modelFile(ctx, spec)
        val part = partFile(ctx, spec)
        // 重新下载前先删掉旧的模型文件。
        if (modelFile.exists()) modelFile.delete()
        // Any existing .part length becomes the resume offset for the Range request.
        var existing = if (part.exists()) part.length() else 0L
        // A .part file that already has the full expected size is verified and promoted without
        // touching the network. If it is rejected, the file is discarded and the download restarts
        // from zero.
        if (spec.bytes > 0L && existing == spec.bytes) {
            try {
                mark(ctx, "verifying")
                verifyFile(spec, part)
                modelFile.delete()
                if (!part.renameTo(modelFile)) throw IllegalStateException("模型改名失败")
                markReady(ctx, spec)
                mark(ctx, "done")
                return true
            } catch (e: Exception) {
                logEvent(ctx, "complete part rejected: ${e.message}")
                part.delete()
                existing = 0L
            }
        }
        // A .part file larger than the expected size cannot be resumed and is discarded.
        if (spec.bytes > 0L && existing > spec.bytes) {
            part.delete()
            existing = 0L
        }
        // The mirror is tried before the official URL. Blank URLs are dropped and identical URLs
        // are tried only once.
        val candidates = listOf("mirror" to spec.mirror, "official" to spec.url)
            .filter { it.second.isNotBlank() }
            .distinctBy { it.second }
        if (candidates.isEmpty()) {
            error("这个模型没有下载地址，请选择本地 GGUF 文件导入")
            return false
        }
        if (spec.bytes > 0L) {
            // Needs the bytes still missing plus a 16 MiB margin. With 1000 MiB expected and 400
            // MiB already present, at least 616 MiB must be free.
            val remaining = spec.bytes - existing + 16L * 1024L * 1024L
            val available = StatFs(modelDir(ctx).absolutePath).availableBytes
            if (available < remaining) {
                throw IllegalStateException(
                    "存储空间不足：还需约 ${remaining / 1_048_576L} MB，当前可用 ${available / 1_048_576L} MB"
                )
            }
        }
        for ((source, url) in candidates) {
            if (pauseRequested) {
                mark(ctx, "paused", source)
                return false
            }
            mark(ctx, "running", source)
            try {
                // The connection is published to the field before any blocking call, so
                // pauseDownload can disconnect it mid-request.
                var conn = open(url, existing); connection = conn
                // A 200 response to a Range request means the whole body is coming. Appending it
                // would corrupt the file, so the download restarts from byte 0 on the same source.
                if (conn.responseCode == HttpURLConnection.HTTP_OK && existing > 0L) {
                    // 服务端忽略 Range，不能续写到旧临时文件后面。
                    conn.disconnect()
                    part.delete()
                    existing = 0L
                    conn = open(url, 0L)
                    connection = conn
                }
                // A non-2xx status records the code as dl_error and moves on to the next source.
                // The finally block closes the connection.
                if (conn.responseCode !in 200..299) {
                    mark(ctx, "fallback", source, "HTTP ${conn.responseCode}")
                    continue
                }
                val contentRange = conn.getHeaderField("Content-Range")
                // Total size comes from Content-Range first ("bytes 100-999/1000" gives 1000).
                // Otherwise it is Content-Length plus the resume offset (900 + 100 = 1000), and
                // otherwise spec.bytes.
                val total = contentRange?.substringAfter('/', "")?.trim()?.toLongOrNull()
                    ?.takeIf { it > 0L }
                    ?: conn.contentLengthLong.takeIf { it > 0L }?.plus(existing)
                    ?: spec.bytes
                prefs(ctx).edit().putLong("dl_total", total).apply()
                var downloaded = existing
                var lastSave = 0L
                val buffer = ByteArray(64 * 1024)
                // The file is opened in append mode only when resuming. A fresh start truncates
                // it.
                FileOutputStream(part, existing > 0L).use { output ->
                    conn.inputStream.use { input ->
                        while (true) {
                            if (pauseRequested) throw PauseException()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Progress is persisted every 256 KiB (262,144 bytes) rather than on
                            // every read, to limit preference writes.
                            if (downloaded - lastSave >= 256 * 1024) {
                                prefs(ctx).edit().putLong("dl_bytes", downloaded).apply()
                                lastSave = downloaded
                            }
                        }
                    }
                }
                prefs(ctx).edit().putLong("dl_bytes", downloaded).apply()
                conn.disconnect(); connection = null
                // A short body keeps the partial file, and the next source resumes from its
                // current length through Range.
                if (total > 0L && part.length() != total) {
                    existing = part.length()
                    mark(ctx, "fallback", source, "文件不完整，换源续传")
                    continue
                }
                mark(ctx, "verifying", source)
                try {
                    verifyFile(spec, part)
                } catch (e: Exception) {
                    // 校验不过的临时文件不能再拿来续传。
                    part.delete()
                    existing = 0L
                    // The rethrown error is caught by the generic handler below, which records a
                    // fallback, so the next source starts from byte 0.
                    throw e
                }
                modelFile.delete()
                if (!part.renameTo(modelFile)) throw IllegalStateException("模型下载完成但改名失败")
                markReady(ctx, spec)
                mark(ctx, "done", source)
                return true
            } catch (e: PauseException) {
                mark(ctx, "paused", source)
                return false
            } catch (e: Exception) {
                // A disconnect triggered by pauseDownload shows up here as an IOException, and the
                // flag turns it into a pause instead of a fallback.
                if (pauseRequested) {
                    mark(ctx, "paused", source)
                    return false
                }
                // Bytes written before the failure stay in the part, so the next source resumes
                // after them.
                existing = if (part.exists()) part.length() else 0L
                mark(ctx, "fallback", source, "${e.javaClass.simpleName}: ${e.message ?: "网络异常"}")
            } finally {
                closeConnection()
            }
        }
        // The failure reason reuses the dl_error left by the last fallback mark, because every
        // "running" mark resets it to empty.
        mark(ctx, "failed", "none", prefs(ctx).getString("dl_error", "所有下载源均失败") ?: "所有下载源均失败")
        return false
    }

    private fun importModel(ctx: Context, spec: Spec, uri: Uri) {
        mark(ctx, "running", source = "local")
        val part = partFile(ctx, spec)
        // A null stream from the resolver ends the import through error, which never returns.
        val input = ctx.contentResolver.openInputStream(uri)
            ?: error("无法读取所选 GGUF 文件")
        var downloaded = 0L
        // The import always overwrites the .part file from byte 0. Unlike download, it never
        // resumes.
        input.buffered().use { source ->
            BufferedOutputStream(part.outputStream(), 8192).use { sink ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    if (pauseRequested) throw PauseException()
                    val read = source.read(buffer)
                    if (read < 0) break
                    sink.write(buffer, 0, read)
                    downloaded += read
                    // Progress is written on every 128 KiB chunk. When the size is unknown, the
                    // total equals the bytes copied so far, so the progress display reads
                    // complete.
                    prefs(ctx).edit()
                        .putLong("dl_bytes", downloaded)
                        .putLong("dl_total", if (spec.bytes <= 0L) downloaded else spec.bytes)
                        .apply()
                }
            }
        }
        mark(ctx, "verifying", source = "local")
        verifyFile(spec, part)
        val target = modelFile(ctx, spec)
        target.delete()
        // As in download, the flag is set only after the rename, so a model file left unrenamed is
        // never marked verified.
        if (!part.renameTo(target)) error("模型导入完成但改名失败")
        markReady(ctx, spec)
        mark(ctx, "done", source = "local")
    }

    private fun markReady(ctx: Context, spec: Spec) {
        prefs(ctx).edit().putBoolean(verifiedKey(spec), true).apply()
    }

    /**
     * The directory is created on every call, so the paths built from it can always be written and
     * StatFs can query it.
     */
    fun modelDir(ctx: Context) = File(ctx.filesDir, "models").apply { mkdirs() }
    fun modelFile(ctx: Context, spec: Spec = activeSpec(ctx)) = File(modelDir(ctx), spec.filename)
    fun partFile(ctx: Context, spec: Spec) = File(modelDir(ctx), "${spec.filename}.part")
    private fun closeConnection() {
        try { connection?.disconnect() } catch (e: Exception) {}
        connection = null
    }

    private fun open(url: String, existing: Long): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            // The Range header is open-ended, asking for everything from the resume offset onward,
            // e.g. "bytes=4096-".
            if (existing > 0L) setRequestProperty("Range", "bytes=$existing-")
        }

    /** 校验模型：大小（已知时）、GGUF 魔数、SHA-256（给出时）。 */
    internal fun verifyFile(spec: Spec, file: File) {
        val expected = spec.sha256
        // Size is checked before any reading, so a file of the wrong length fails without being
        // hashed.
        if (spec.bytes > 0L && file.length() != spec.bytes) {
            throw IllegalStateException("模型大小不符：${file.length()} / ${spec.bytes}")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val magic = ByteArray(4)
            var offset = 0
            // read may return fewer bytes than asked for, so the loop fills all four magic bytes
            // or stops at end of file.
            while (offset < magic.size) {
                val read = input.read(magic, offset, magic.size - offset)
                if (read < 0) break
                offset += read
            }
            if (offset != magic.size || String(magic, Charsets.UTF_8) != "GGUF") {
                throw IllegalStateException("文件不是有效 GGUF")
            }
            // The magic bytes are already consumed from the stream, so they are fed to the digest
            // here to make the hash cover the whole file.
            digest.update(magic)
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        // The comparison runs only for a 64-character expected digest, which specFrom has
        // already lowercased to match this hex output.
        if (expected.length == 64 && hex != expected) {
            error("SHA-256 校验失败，文件已隔离，不会启动")
        }
    }

    /** 在 nativeLibraryDir 及相邻 ABI 目录里找大于 1MB 的 llama-server，找不到时返回首个候选。 */
    fun binaryFile(ctx: Context): File {
        val lib = File(ctx.applicationInfo.nativeLibraryDir)
        val candidates = listOf(
            File(lib, BINARY_NAME),
            File(lib, "llama-server.so"),
            File(lib.parentFile, "arm64/$BINARY_NAME"),
            File(lib.parentFile, "arm64-v8a/$BINARY_NAME")
        )
        // The size filter skips files of 1,000,000 bytes or less. If nothing qualifies, the first
        // path is returned so callers still get a path to report or to check with exists().
        return candidates.firstOrNull { it.exists() && it.length() > 1_000_000 } ?: candidates[0]
    }

    /** 描述引擎二进制：存在时给出大小和路径，否则说明缺失位置。 */
    fun engineDiagnosis(ctx: Context): String {
        val b = binaryFile(ctx)
        return if (b.exists()) "引擎 ${b.length() / 1_048_576} MB @ ${b.absolutePath}"
        else "引擎缺失：${ctx.applicationInfo.nativeLibraryDir} 里没有 $BINARY_NAME"
    }

    fun serverLogFile(ctx: Context) = File(ctx.filesDir, LOG_NAME)
    fun eventLogFile(ctx: Context) = File(ctx.filesDir, EVENT_LOG)

    @Synchronized
    fun logEvent(ctx: Context, message: String) {
        try {
            val file = eventLogFile(ctx)
            val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date())
            val line = "$time  ${message.replace("\n", " / ")}\n"
            // Once the log passes 200,000 bytes, the older half of its characters is dropped
            // before appending, which keeps the file roughly bounded.
            if (file.length() > 200_000L) {
                val old = file.readText()
                file.writeText(old.substring(old.length / 2))
            }
            file.appendText(line)
        } catch (e: Exception) {}
    }

    private fun mark(ctx: Context, phase: String, source: String? = null, error: String? = null) {
        // Every state change is logged first. The error text appears only when one is given.
        logEvent(ctx, "state=$phase source=${source.orEmpty()} ${if (error != null) "error=$error" else ""}")
        // A null source keeps the previous dl_source, while a null error clears dl_error.
        prefs(ctx).edit().putString("dl_state", phase)
            .putString("dl_source", source ?: prefs(ctx).getString("dl_source", "").orEmpty())
            .putString("dl_error", error ?: "")
            .apply()
    }

    /** 启动 llama-server 进程并在后台等待端口就绪；同一模型已在运行时直接标记 server_up。 */
    fun startServer(ctx: Context, spec: Spec = activeSpec(ctx)) {
        val selected = spec.id
        val runningFor = prefs(ctx).getString("running_model_id", "").orEmpty()
        // Reports server_up without relaunching only when the running process belongs to the same
        // model id.
        if ((serverAlive() || portOpen()) && runningFor == selected) { mark(ctx, "server_up"); return }
        // A live process for another model is stopped. The port is then polled every 100 ms for up
        // to 5 seconds until it closes.
        if (serverAlive()) {
            stopServer(ctx)
            val deadline = System.currentTimeMillis() + 5_000
            while (portOpen() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        }
        // An open port at this point belongs to something this object no longer tracks, so the
        // launch is refused.
        if (portOpen()) {
            mark(ctx, "failed", error = "$PORT 已被另一个模型或进程占用，请先停止旧模型")
            return
        }
        val binary = binaryFile(ctx)
        val model = modelFile(ctx, spec)
        // Refuses to launch unless the binary exists and isReady holds, so an unverified model
        // never reaches the server.
        if (!binary.exists() || !isReady(ctx, spec)) {
            mark(ctx, "failed", error = engineDiagnosis(ctx) +
                (if (!model.exists()) "；模型文件不存在" else "；模型尚未校验"))
            return
        }
        try {
            val log = serverLogFile(ctx)
            // stderr is merged into stdout and appended to the server log, which logTail later
            // reads for failure messages.
            val pb = ProcessBuilder(binary.absolutePath,
                "-m", model.absolutePath,
                "-c", spec.context.toString(), "--host", "127.0.0.1",
                "--port", PORT.toString(), "-t", "4", "--no-webui"
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            pb.environment()["HOME"] = ctx.filesDir.absolutePath
            logEvent(ctx, "exec model=${spec.id} file=${spec.filename} context=${spec.context}")
            val p = pb.start()
            server = p
            // The running id is recorded as soon as the process starts, before the port answers,
            // so serverRunning reflects the launch while it boots.
            prefs(ctx).edit().putString("running_model_id", spec.id).apply()
            mark(ctx, "server_starting")
            Thread { awaitServerStart(ctx, p) }.start()
        } catch (e: Exception) {
            mark(ctx, "failed", error = "启动失败：${e.javaClass.simpleName} ${e.message}")
        }
    }

    /**
     * The port is polled every 500 ms for up to 90 seconds. exitValue throws
     * IllegalThreadStateException while the process is still running, so a returned value means
     * the engine exited, and the log tail is reported.
     */
    private fun awaitServerStart(ctx: Context, p: Process) {
        val deadline = System.currentTimeMillis() + 90_000
        while (System.currentTimeMillis() < deadline) {
            if (portOpen()) { mark(ctx, "server_up"); return }
            try {
                val code = p.exitValue()
                // A process that stop or a model switch replaced leaves the state to them.
                if (server === p) mark(ctx, "failed", error = "引擎退出（$code）：${logTail(ctx)}")
                return
            } catch (e: IllegalThreadStateException) { Thread.sleep(500) }
        }
        mark(ctx, "failed", error = "90 秒内 $PORT 没起来：${logTail(ctx)}")
    }

    /**
     * With no process, server?.exitValue() evaluates to null and the result is false. An exception
     * from exitValue means the process is still running.
     */
    fun serverAlive(): Boolean = try { server?.exitValue(); false }
        catch (e: IllegalThreadStateException) { true } catch (e: Exception) { false }

    /**
     * Success of a plain TCP connect is the only readiness test, with no HTTP request made.
     */
    fun portOpen(): Boolean = try {
        Socket("127.0.0.1", PORT).close()
        true
    } catch (e: Exception) { false }

    /** 停掉下载与引擎并清掉下载进度；keepPart 为 true 时不写入 stopped 状态。 */
    fun stop(ctx: Context, keepPart: Boolean = false) {
        // Order matters: pausing interrupts any transfer first, then the process is destroyed and
        // running_model_id is cleared. Removing dl_bytes leaves the .part file itself on disk.
        pauseDownload(ctx)
        stopServer(ctx)
        if (!keepPart) mark(ctx, "stopped")
        prefs(ctx).edit().remove("dl_bytes").apply()
    }
}
