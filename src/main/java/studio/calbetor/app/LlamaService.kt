/*
 * Keeps local model preparation running as a foreground service with a progress notification.
 * Every start except the STOP action posts the notification, calls LlamaEngine.prepare and makes
 * sure one daemon worker (RunnableDispatcher case 5) polls the engine. The worker redraws the
 * notification from the download state until the engine is not running and the state is idle,
 * failed, stopped or paused. STOP and onDestroy both interrupt the worker; STOP also stops the engine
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
import unnamed.RunnableDispatcher

class LlamaService : Service() {
  @JvmField var worker: Thread? = null
  override fun onBind(intent: Intent?): IBinder? = null
  /**
   * The channel id must match the one used in createNotification(); it is created only if absent, so
   * repeated creations are harmless.
   */
  override fun onCreate() { super.onCreate(); val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager; if (manager.getNotificationChannel("calbetor_local_model") == null) manager.createNotificationChannel(NotificationChannel("calbetor_local_model", "本地模型", NotificationManager.IMPORTANCE_LOW)) }
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "studio.calbetor.app.llama.STOP") { LlamaEngine.stop(this); worker?.interrupt(); worker = null; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY }
    // Must run before the slower prepare call to meet the foreground-start deadline; the same id
    // is reused by the worker's updates.
    startForeground(4101, createNotification("正在准备本地模型"))
    LlamaEngine.prepare(this)
    // Only one worker runs; later starts reuse a live thread instead of adding pollers.
    if (worker?.isAlive != true) worker = Thread(RunnableDispatcher(this, 5)).apply { isDaemon = true; start() }
    // Sticky restarts arrive with a null intent, whose action is not STOP, so preparation resumes.
    return START_STICKY
  }
  override fun onDestroy() { worker?.interrupt(); worker = null; super.onDestroy() }
  fun createNotification(text: String): Notification { return NotificationCompat.Builder(this, "calbetor_local_model").setContentTitle("明意 · 本地模型").setContentText(text).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW).build() }
}
