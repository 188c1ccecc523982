/*
 * Exposes one Tauri command that routes an action string to LlamaEngine operations and keeps the
 * foreground LlamaService in step with them: it is started after a model is selected and prepared,
 * and stopped on pause or stop. Most actions answer with the engine's current state object. Any
 * exception from parsing or the engine is logged through LlamaEngine.logEvent and turned into a
 * rejection carrying the exception's class name.
 */
package studio.calbetor.app

import android.app.Activity
import android.content.Intent
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import org.json.JSONObject

@TauriPlugin
class LlamaPlugin(private val activity: Activity) : Plugin(activity) {
  @Command
  fun run(invoke: Invoke) {
    try {
      val args = invoke.parseArgs(LlamaArgs::class.java)
      // A missing action falls back to "info", so a bare call just returns the current state.
      when (args.action ?: "info") {
        "prepare", "auto" -> {
          LlamaEngine.selectAndPrepare(activity, LlamaEngine.specFrom(args.data))
          // Selection must come first; the service then calls LlamaEngine.prepare and reports
          // progress for the chosen spec.
          startService()
          invoke.resolve(LlamaEngine.state(activity))
        }
        "import" -> {
          // A null payload becomes an empty object, so getJSONObject("model") below throws and the
          // call is rejected through the catch block rather than crashing.
          val data = JSONObject(args.data ?: "{}")
          // The payload needs a "model" object and a "uri" string; the model is re-serialized so
          // it goes through the same spec parser as prepare.
          LlamaEngine.selectAndPrepare(activity, LlamaEngine.specFrom(data.getJSONObject("model").toString()), data.getString("uri"))
          startService()
          invoke.resolve(LlamaEngine.state(activity))
        }
        "catalog" -> invoke.resolve(LlamaEngine.catalog(activity, args.data))
        "info" -> invoke.resolve(LlamaEngine.state(activity))
        "log" -> invoke.resolve(JSObject().apply { put("text", LlamaEngine.readLog(activity, args.source ?: "all", args.max ?: 12000)); put("state", LlamaEngine.state(activity)); put("diag", LlamaEngine.diagnostics(activity)) })
        "clearlog" -> { LlamaEngine.clearLogs(activity); invoke.resolve(JSObject().apply { put("ok", true) }) }
        "pause" -> { LlamaEngine.pauseDownload(activity); stopService(); invoke.resolve(LlamaEngine.state(activity)) }
        "delete" -> { LlamaEngine.deleteModel(activity, LlamaEngine.specFrom(args.data)); invoke.resolve(LlamaEngine.state(activity)) }
        "stop" -> { LlamaEngine.stop(activity); stopService(); invoke.resolve(LlamaEngine.state(activity)) }
        else -> invoke.reject("未知模型操作：${args.action}")
      }
    } catch (error: Exception) {
      LlamaEngine.logEvent(activity, "plugin error ${error.javaClass.simpleName}: ${error.message}")
      // When the exception has no message, the fixed fallback text is appended after the class
      // name instead.
      invoke.reject("${error.javaClass.simpleName}: ${error.message ?: "模型操作失败"}")
    }
  }
  /**
   * startForegroundService obliges the service to call startForeground soon; LlamaService does
   * this on every start whose action is not STOP.
   */
  private fun startService() = activity.startForegroundService(Intent(activity, LlamaService::class.java).setAction("studio.calbetor.app.llama.PREPARE"))
  private fun stopService() = activity.stopService(Intent(activity, LlamaService::class.java))
}
