/*
 * Keeps local model preparation running as a foreground service with a progress notification.
 * Every start except the STOP action posts the notification, calls LlamaEngine.prepare and makes
 * sure one daemon worker polls the engine. The worker redraws the notification until the engine
 * status becomes "ready". STOP and onDestroy both interrupt the worker; STOP also stops the engine
 * and removes the notification.
 */
package studio.calbetor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

class LlamaService : Service() {
  private var worker: Thread? = null
  override fun onBind(intent: Intent?): IBinder? = null
  /**
   * The channel id must match the one used in notification(); it is created only if absent, so
   * repeated creations are harmless.
   */
  override fun onCreate() { super.onCreate(); val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager; if (manager.getNotificationChannel("calbetor_local_model") == null) manager.createNotificationChannel(NotificationChannel("calbetor_local_model", "本地模型", NotificationManager.IMPORTANCE_LOW)) }
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "studio.calbetor.app.llama.STOP") { LlamaEngine.stop(this); worker?.interrupt(); worker = null; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY }
    // Must run before the slower prepare call to meet the foreground-start deadline; the same id
    // is reused by the worker's updates.
    startForeground(4101, notification("正在准备本地模型"))
    LlamaEngine.prepare(this)
    // Only one worker runs; later starts reuse a live thread instead of adding pollers.
    if (worker?.isAlive != true) worker = Thread {
      var last = 0L
      // Keep the foreground notification updated with progress until the model is ready.
      while (!Thread.currentThread().isInterrupted) {
        synchronized(LlamaEngine.lock) { if (LlamaEngine.status == "ready") return@Thread }
        // Throttled: last starts at 0, so the first pass updates at once, then with 250 ms sleeps
        // the next update comes at about 1000 ms.
        if (System.currentTimeMillis() - last > 900) { getSystemService(NotificationManager::class.java).notify(4101, notification(LlamaEngine.state(this).optString("progress", "正在准备"))); last = System.currentTimeMillis() }
        try { Thread.sleep(250) } catch (_: InterruptedException) { return@Thread }
      }
    }.apply { isDaemon = true; start() }
    // Sticky restarts arrive with a null intent, whose action is not STOP, so preparation resumes.
    return START_STICKY
  }
  override fun onDestroy() { worker?.interrupt(); worker = null; super.onDestroy() }
  private fun notification(text: String): Notification { return NotificationCompat.Builder(this, "calbetor_local_model").setContentTitle("明意 · 本地模型").setContentText(text).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW).build() }
}
