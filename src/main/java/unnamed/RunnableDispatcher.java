/*
 * Runs one of several unrelated small jobs behind a single Runnable: the int kind picks a branch
 * of run(), and target is cast to the type that branch expects. The branches do the following:
 * recreate an activity, using reflection on older API levels; step a list of spring animations
 * once per frame and repost themselves to the Choreographer; run a deferred runnable once; finish
 * an emoji font load and report it to a callback under a lock; poll download preferences to
 * refresh a service notification until work stops; and dispatch pause and stop lifecycle events.
 * Every branch returns on its own, and none falls through into the next.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Choreographer;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import studio.calbetor.app.LlamaEngine;
import studio.calbetor.app.LlamaService;

/**
 * Runnable that performs one of several small tasks, selected by {@code kind}, on {@code target}.
 */
public final class RunnableDispatcher implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 7 each have their own case, and any other value
     * takes the default side-sheet branch.
     */
    public final int kind;
    /**
     * The object the selected branch works on; its runtime type must match the cast in that
     * branch, otherwise run() throws ClassCastException.
     */
    public final Object target;

    /**
     * The arguments come target first and kind second, the reverse of the field order.
     */
    public RunnableDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Activity activity = (Activity) this.target;
                // A finishing activity is left alone, so nothing is recreated while it is being
                // torn down.
                if (activity.isFinishing()) {
                    return;
                }
                Handler handler = ActivityRestarter.mainHandler;
                Method method = ActivityRestarter.relaunchMethod;
                // From API 28 the platform recreate() is used directly, and none of the reflective
                // handles are consulted.
                if (Build.VERSION.SDK_INT >= 28) {
                    activity.recreate();
                    return;
                }
                // The reflective path is entered on levels other than 26 and 27, and on 26 or 27
                // only when relaunchMethod was resolved; it also needs at least one of the two
                // stop methods to be present.
                if ((Build.VERSION.SDK_INT != 26 && Build.VERSION.SDK_INT != 27) || method != null) {
                    if (ActivityRestarter.stopMethod != null || ActivityRestarter.legacyStopMethod != null) {
                        try {
                            // The token and the activity thread are read reflectively; if either
                            // is null, control drops through to the plain recreate() at the end.
                            Object token = ActivityRestarter.tokenField.get(activity);
                            if (token != null) {
                                Object activityThread = ActivityRestarter.threadField.get(activity);
                                if (activityThread != null) {
                                    Application application = activity.getApplication();
                                    // The callbacks are registered before the relaunch so they see
                                    // the recreated activity, and a kind-1 PairTask carrying the
                                    // callbacks and the token is queued on the main handler ahead
                                    // of it.
                                    RecreateCallbacks callbacks = new RecreateCallbacks(activity);
                                    application.registerActivityLifecycleCallbacks(callbacks);
                                    handler.post(new PairTask(callbacks, token, 1, false));
                                    try {
                                        if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
                                            // On 26 and 27 the relaunch goes through the
                                            // reflective method with nine arguments on the
                                            // activity thread; other levels that reach here still
                                            // call recreate().
                                            method.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                        } else {
                                            activity.recreate();
                                        }
                                    } catch (Throwable failure) {
                                        // The kind-2 PairTask with the application and callbacks
                                        // is posted on both the failure and the success path, so
                                        // registration is always followed by it. The rethrown
                                        // failure lands in the outer catch, which then falls back
                                        // to a plain recreate().
                                        handler.post(new PairTask(application, callbacks, 2, false));
                                        throw failure;
                                    }
                                    handler.post(new PairTask(application, callbacks, 2, false));
                                    return;
                                }
                            }
                        } catch (Throwable ignored) {
                            // falls back to a plain recreate below
                        }
                    }
                }
                // Reached when a reflective handle is missing or null, or when any reflective step
                // threw, including a failed invoke, after which the activity is still recreated.
                activity.recreate();
                return;
            case 1:
                // The scheduler whose list is stepped is taken from the target's provider holder,
                // not from the target itself.
                AnimationScheduler scheduler = (AnimationScheduler) ((AnimationScheduler) this.target).provider.value;
                // One timestamp is taken for the whole frame, so every animation advances against
                // the same frame time; the second reading, checkTime, is used only for
                // delayed-start checks.
                long uptimeMillis = SystemClock.uptimeMillis();
                ArrayList animations = scheduler.animations;
                long checkTime = SystemClock.uptimeMillis();
                // The loop iterates by index and skips null slots; finished animations are nulled
                // rather than removed, so indices stay stable while looping.
                for (int i = 0; i < animations.size(); i++) {
                    SpringMotion animation = (SpringMotion) animations.get(i);
                    if (animation != null) {
                        KeyValueMap delayedStarts = scheduler.delayedStartTimes;
                        Long startTime = (Long) delayedStarts.get(animation);
                        // animations with a delayed start wait until their start time has passed
                        if (startTime == null || startTime.longValue() < checkTime) {
                            // Once the start time has passed, the delay entry is dropped so later
                            // frames skip this check.
                            if (startTime != null) {
                                delayedStarts.remove(animation);
                            }
                            long lastFrame = animation.lastFrameTime;
                            // A zero lastFrameTime marks the first frame: the time is recorded and
                            // the current value applied, with no physics step.
                            if (lastFrame == 0) {
                                animation.lastFrameTime = uptimeMillis;
                                animation.applyValue(animation.value);
                            } else {
                                animation.lastFrameTime = uptimeMillis;
                                float scale = AnimationScheduler.getInstance().durationScale;
                                // Elapsed time is divided by the global duration scale; for
                                // example, 16 ms at scale 0.5 gives 32 ms of simulated time. A
                                // scale of 0 is treated as Integer.MAX_VALUE ms, one very large
                                // step.
                                long deltaTime = scale == 0.0f ? Integer.MAX_VALUE : (long) ((uptimeMillis - lastFrame) / scale);
                                boolean skipToEnd = animation.skipToEndRequested;
                                float pendingPosition = animation.pendingFinalPosition;
                                boolean finished = true;
                                // A skip-to-end request first applies any pending final position,
                                // then jumps straight to the final position with zero velocity;
                                // this path always counts as finished.
                                if (skipToEnd) {
                                    if (pendingPosition != Float.MAX_VALUE) {
                                        SpringForceModel pendingSpring = animation.spring;
                                        pendingSpring.finalPosition = pendingPosition;
                                        // Float.MAX_VALUE is the marker meaning no final position
                                        // is pending.
                                        animation.pendingFinalPosition = Float.MAX_VALUE;
                                    }
                                    animation.value = (float) animation.spring.finalPosition;
                                    animation.velocity = 0.0f;
                                    animation.skipToEndRequested = false;
                                } else {
                                    SpringForceModel spring = animation.spring;
                                    float value = animation.value;
                                    float velocity = animation.velocity;
                                    // With a pending final position, the frame is split in two.
                                    // The first half runs toward the old target, the target is
                                    // then replaced, and the second half runs from the half-step
                                    // state. For a deltaTime of 33 both halves are 16 ms, because
                                    // of integer division.
                                    if (pendingPosition != Float.MAX_VALUE) {
                                        MotionState halfStep = spring.update(value, velocity, deltaTime / 2);
                                        SpringForceModel updatedSpring = animation.spring;
                                        updatedSpring.finalPosition = animation.pendingFinalPosition;
                                        animation.pendingFinalPosition = Float.MAX_VALUE;
                                        MotionState state = updatedSpring.update(halfStep.value, halfStep.velocity, deltaTime / 2);
                                        animation.value = state.value;
                                        animation.velocity = state.velocity;
                                    } else {
                                        MotionState state = spring.update(value, velocity, deltaTime);
                                        animation.value = state.value;
                                        animation.velocity = state.velocity;
                                    }
                                    // Keeps the value inside the finite float range.
                                    animation.value = Math.max(animation.value, -Float.MAX_VALUE);
                                    animation.value = Math.min(animation.value, Float.MAX_VALUE);
                                    float clampedValue = animation.value;
                                    float currentVelocity = animation.velocity;
                                    SpringForceModel currentSpring = animation.spring;
                                    // The animation ends only when its speed is under
                                    // velocityThreshold and its distance to finalPosition is under
                                    // valueThreshold. It then snaps exactly to the final position
                                    // with zero velocity, so the last applied value is the target.
                                    if (!(Math.abs(currentVelocity) < currentSpring.velocityThreshold) || !(Math.abs(clampedValue - ((float) currentSpring.finalPosition)) < currentSpring.valueThreshold)) {
                                        finished = false;
                                    } else {
                                        animation.value = (float) animation.spring.finalPosition;
                                        animation.velocity = 0.0f;
                                    }
                                }
                                animation.value = Math.max(animation.value, -Float.MAX_VALUE);
                                animation.value = Math.min(animation.value, Float.MAX_VALUE);
                                // The clamped value is applied on every frame, including the last
                                // one.
                                animation.applyValue(animation.value);
                                if (finished) {
                                    ArrayList endListeners = animation.endListeners;
                                    // Ending clears running, any delayed start and lastFrameTime,
                                    // so a later start goes through the first-frame path again.
                                    animation.running = false;
                                    AnimationScheduler instance = AnimationScheduler.getInstance();
                                    instance.delayedStartTimes.remove(animation);
                                    ArrayList active = instance.animations;
                                    int indexOf = active.indexOf(animation);
                                    if (indexOf >= 0) {
                                        // The slot is nulled and listDirty is set; compaction
                                        // waits until after the loop so this iteration's indices
                                        // stay valid.
                                        active.set(indexOf, null);
                                        instance.listDirty = true;
                                    }
                                    animation.lastFrameTime = 0L;
                                    for (int listenerIndex = 0; listenerIndex < endListeners.size(); listenerIndex++) {
                                        if (endListeners.get(listenerIndex) != null) {
                                            AnimationEndNotifier.notifyEnd();
                                        }
                                    }
                                    // Null listener entries are removed from back to front, so
                                    // each removal does not shift indices still to be visited.
                                    for (int index = endListeners.size() - 1; index >= 0; index--) {
                                        if (endListeners.get(index) == null) {
                                            endListeners.remove(index);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Compaction runs at most once per frame, and only after some animation finished;
                // null slots are removed from back to front.
                if (scheduler.listDirty) {
                    for (int index = animations.size() - 1; index >= 0; index--) {
                        if (animations.get(index) == null) {
                            animations.remove(index);
                        }
                    }
                    // With no animations left, on API 33 and later the duration-scale listener is
                    // unregistered and its holder cleared.
                    if (animations.size() == 0) {
                        if (Build.VERSION.SDK_INT >= 33) {
                            ValueHolder listenerHolder = scheduler.scaleListenerHolder;
                            ValueAnimator.unregisterDurationScaleChangeListener((ScaleChangeListener) listenerHolder.value);
                            listenerHolder.value = null;
                        }
                    }
                    scheduler.listDirty = false;
                }
                // While animations remain, the frame task is posted again through the
                // Choreographer, so stepping continues one frame at a time; an empty list ends the
                // loop.
                if (animations.size() > 0) {
                    ValueHolder choreographerHolder = scheduler.choreographerHolder;
                    RunnableDispatcher frameTask = scheduler.frameTask;
                    ((Choreographer) choreographerHolder.value).postFrameCallback(new FrameCallbackAdapter(frameTask));
                    return;
                }
                return;
            case 2:
                DeferredRunnable deferred = (DeferredRunnable) this.target;
                Runnable runnable = deferred.pending;
                // Runs the pending runnable at most once; it is cleared only after run() returns,
                // so if it throws it stays pending.
                if (runnable != null) {
                    runnable.run();
                    deferred.pending = null;
                    return;
                }
                return;
            case 3:
                DeferredCall.execute((DeferredCall) this.target);
                return;
            case 4:
                FontMetadataLoader loader = (FontMetadataLoader) this.target;
                // A null callback under the lock means nothing is waiting for the result, so the
                // font is never fetched.
                synchronized (loader.lock) {
                    if (loader.callback == null) {
                        return;
                    }
                }
                try {
                    FontInfo fontInfo = loader.fetchFont();
                    int resultCode = fontInfo.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.lock) {
                        }
                    }
                    // Only result code 0 goes on to building the metadata; any other code throws,
                    // and the catch below reports it through onFailed.
                    if (resultCode == 0) {
                        EmojiMetadata metadata;
                        try {
                            // Each beginSection is paired with an endSection in a finally block,
                            // so trace sections stay balanced even when loading throws.
                            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                            FontInfo[] fontInfos = {fontInfo};
                            Context context = loader.context;
                            Typeface typeface = TypefaceFactory.impl.createFromFontInfo(context, fontInfos, 0);
                            MappedByteBuffer buffer = MappedFiles.mapFile(loader.context, fontInfo.uri);
                            // Both a mapped buffer and a typeface are required; a missing one
                            // becomes an exception and is reported as a failure.
                            if (buffer == null || typeface == null) {
                                throw new RuntimeException("Unable to open file.");
                            }
                            try {
                                Trace.beginSection("EmojiCompat.MetadataRepo.create");
                                metadata = new EmojiMetadata(typeface, MetadataReader.read(buffer));
                            } finally {
                                Trace.endSection();
                            }
                        } finally {
                            Trace.endSection();
                        }
                        // The callback is read again under the lock, since it may have been
                        // cleared while the font was loading, and it is invoked with the lock
                        // held.
                        synchronized (loader.lock) {
                            LoadCallback callback = loader.callback;
                            if (callback != null) {
                                callback.onLoaded(metadata);
                            }
                        }
                        // cleanUp runs on both the success path and the failure path.
                        loader.cleanUp();
                        return;
                    } else {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                } catch (Throwable error) {
                    // Every Throwable lands here, including failures from fetchFont, file mapping,
                    // metadata reading and the result-code check.
                    synchronized (loader.lock) {
                        LoadCallback callback = loader.callback;
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }
                    loader.cleanUp();
                    return;
                }
            case 5:
                LlamaService llamaService = (LlamaService) this.target;
                String lastText = "";
                Thread currentThread = Thread.currentThread();
                // Polls until the current thread is interrupted or the stop condition below is
                // met, rereading the preferences on each pass.
                while (!currentThread.isInterrupted()) {
                    SharedPreferences prefs = LlamaEngine.INSTANCE.prefs(llamaService);
                    long downloadedBytes = prefs.getLong("dl_bytes", 0L);
                    // dl_total falls back to the active spec's expected size; a total of zero or
                    // less counts as unknown and suppresses the percentage.
                    long totalBytes = prefs.getLong("dl_total", LlamaEngine.INSTANCE.activeSpec(llamaService).getBytes());
                    long knownTotal = totalBytes > 0 ? totalBytes : 0L;
                    String state = prefs.getString("dl_state", "idle");
                    if (state == null) {
                        state = "idle";
                    }
                    // The percentage uses integer division; for example, 250 of 1000 bytes gives "
                    // 25%".
                    String percentSuffix = knownTotal > 0 ? " " + ((downloadedBytes * 100) / knownTotal) + "%" : "";
                    // A running engine takes priority over any download state. Otherwise the text
                    // is chosen from dl_state: failed appends dl_error, and any unrecognised state
                    // uses the standby text.
                    String statusText = LlamaEngine.INSTANCE.isRunning(llamaService) ? "本地模型运行中 · 127.0.0.1:8080" : state.equals("running") ? "正在下载或导入模型" + percentSuffix : state.equals("fallback") ? "下载源不通，正在切换" + percentSuffix : state.equals("verifying") ? "正在校验模型完整性" : state.equals("paused") ? "模型准备已暂停" : (state.equals("done") || state.equals("model_ready") || state.equals("server_starting")) ? "模型就绪，正在启动服务" : state.equals("failed") ? "启动失败：" + Objects.toString(prefs.getString("dl_error", ""), "") : "本地模型待命";
                    // The notification is reposted only when the text changes; a notify failure is
                    // ignored, but lastText is still updated.
                    if (!statusText.equals(lastText)) {
                        try {
                            ((NotificationManager) llamaService.getSystemService(Context.NOTIFICATION_SERVICE)).notify(4101, llamaService.createNotification(statusText));
                        } catch (Exception ignored) {
                        }
                        lastText = statusText;
                    }
                    // Stops when the engine is not running and the state is idle, failed, stopped
                    // or paused: the worker is interrupted and cleared, the foreground
                    // notification removed and the service stopped.
                    if (!LlamaEngine.INSTANCE.isRunning(llamaService) && Arrays.asList("idle", "failed", "stopped", "paused").contains(state)) {
                        Thread thread = llamaService.worker;
                        if (thread != null) {
                            thread.interrupt();
                        }
                        llamaService.worker = null;
                        llamaService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                        llamaService.stopSelf();
                        return;
                    }
                    try {
                        // Waits 1.5 s between polls; an interrupt during the sleep ends the
                        // poller, as the while test does for one that lands between polls.
                        Thread.sleep(1500L);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
                return;
            case 6:
                ((DeferredUpdate) this.target).apply();
                return;
            case 7:
                AppLifecycleTracker tracker = (AppLifecycleTracker) this.target;
                EventRegistry registry = tracker.registry;
                int resumed = tracker.resumedCount;
                // ON_PAUSE is dispatched when no activity is resumed, and pauseSent is set first
                // so the stop check below sees it in the same run.
                if (resumed == 0) {
                    tracker.pauseSent = true;
                    registry.dispatch(LifecycleEvent.ON_PAUSE);
                }
                // ON_STOP needs both zero started activities and a pause already sent, so a stop
                // is never dispatched before its pause.
                if (tracker.startedCount == 0 && tracker.pauseSent) {
                    registry.dispatch(LifecycleEvent.ON_STOP);
                    tracker.stopSent = true;
                    return;
                }
                return;
            default:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) ((ViewBehaviorHolder) this.target).behavior;
                int sheetState = sideSheetBehavior.d;
                // Only a value of exactly 2 in d gets past this check, and it is then reset to 0.
                if (sheetState != 2) {
                    return;
                }
                sideSheetBehavior.d = 0;
                return;
        }
    }

    /** Rethrows a checked throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type parameter is unchecked at run time, so the throwable leaves
        // as is; the RuntimeException return type only lets callers write throw sneakyThrow(x),
        // and the method never returns.
        throw (T) thrown;
    }
}
