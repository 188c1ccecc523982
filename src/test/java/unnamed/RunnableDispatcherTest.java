/*
 * Robolectric tests of RunnableDispatcher, which is built from a target object and a kind number
 * and whose run acts on that target according to the kind. Each test makes a target, runs one kind
 * and checks the effect: an activity recreated (0), deferred work run (2, 3, 6), a font failure
 * reported (4), lifecycle events sent (7) or a SideSheetBehavior field reset (9). The two spring
 * tests instead run AnimationScheduler's frame task directly, then step the main looper one task
 * at a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.core.provider.FontRequest;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RunnableDispatcherTest {
    @Test
    public void case0RecreatesAnActivityUnlessItIsFinishing() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity before = controller.get();
        new RunnableDispatcher(before, 0).run();
        // The recreation only happens once the main looper is idled, and the controller then holds
        // a new instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, controller.get());
        Activity recreated = controller.get();
        recreated.finish();
        // After finish, the same kind leaves the activity alone, so the controller keeps the
        // recreated instance.
        new RunnableDispatcher(recreated, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(recreated, controller.get());
    }

    @Test
    public void case1SettlesASpringAtItsFinalPositionAndDropsIt() {
        AnimationScheduler scheduler = AnimationScheduler.getInstance();
        ValueHolder target = new ValueHolder();
        SpringMotion motion = new SpringMotion(new SpringForceModel(100, 1500, 0.5), 0, target);
        // The motion is marked running and put into the scheduler's list by hand. It starts at 0,
        // and 100 is the final position the test expects.
        motion.running = true;
        scheduler.animations.add(motion);
        // The first frame, run directly, leaves the target at 0. Each later frame is a task posted
        // to the main looper.
        scheduler.frameTask.run();
        assertEquals(0f, target.value);
        List<Float> values = new ArrayList<>();
        for (int frame = 0; frame < 200 && !scheduler.animations.isEmpty(); frame++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            values.add((Float) target.value);
        }
        // More than five frames, and a first value strictly between 0 and 100, show that the
        // spring moves in steps and does not jump straight to its end.
        assertTrue(values.toString(), values.size() > 5 && values.get(0) > 0 && values.get(0) < 100);
        assertEquals(100f, values.get(values.size() - 1), 0f);
        assertFalse(motion.running);
        assertTrue(scheduler.animations.isEmpty());
    }

    @Test
    public void case1KeepsSteppingTheOthersWhenOneWithAnEndListenerEnds() {
        AnimationScheduler scheduler = AnimationScheduler.getInstance();
        SpringMotion ending = new SpringMotion(new SpringForceModel(50, 1500, 0.5), 0, new ValueHolder());
        // One object in endListeners and a skip-to-end request make this motion end early. The
        // second motion, behind it in the list, must still be stepped to 100, and the list must
        // then empty.
        ending.endListeners.add(new Object());
        ending.skipToEndRequested = true;
        ValueHolder target = new ValueHolder();
        scheduler.animations.add(ending);
        scheduler.animations.add(new SpringMotion(new SpringForceModel(100, 1500, 0.5), 0, target));
        scheduler.frameTask.run();
        for (int frame = 0; frame < 200 && !scheduler.animations.isEmpty(); frame++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(100f, target.value);
        assertTrue(scheduler.animations.isEmpty());
    }

    @Test
    public void cases2And3And6RunWhatWasDeferred() {
        List<String> ran = new ArrayList<>();
        DeferredRunnable deferred = new DeferredRunnable(() -> ran.add("runnable"));
        new RunnableDispatcher(deferred, 2).run();
        new RunnableDispatcher(deferred, 2).run();
        // Running the same DeferredRunnable twice with kind 2 adds "runnable" only once, as the
        // final list shows, and leaves pending null.
        assertNull(deferred.pending);
        new RunnableDispatcher(new DeferredCall(() -> ran.add("call")), 3).run();
        new RunnableDispatcher(new DeferredUpdate(() -> ran.add("update")), 6).run();
        assertEquals(List.of("runnable", "call", "update"), ran);
    }

    @Test
    public void case4ReportsAFontThatFailsAndCleansUp() {
        List<Throwable> failures = new ArrayList<>();
        FontMetadataLoader loader = new FontMetadataLoader(RuntimeEnvironment.getApplication(),
                new FontRequest("fonts.absent", "fonts.absent", "emoji", Collections.emptyList()), new LoadCallback() {
                    public void onLoaded(EmojiMetadata metadata) {
                    }

                    public void onFailed(Throwable error) {
                        failures.add(error);
                    }
                });
        new RunnableDispatcher(loader, 4).run();
        assertEquals(1, failures.size());
        // Exactly one failure is reported, and the loader drops its callback afterwards.
        assertNull(loader.callback);
    }

    @Test
    public void case7SendsPauseBeforeStop() {
        AppLifecycleTracker tracker = new AppLifecycleTracker();
        List<LifecycleEvent> events = new ArrayList<>();
        tracker.registry.addObserver(events::add);
        tracker.pauseSent = false;
        tracker.stopSent = false;
        // With neither event marked as sent and one activity started, kind 7 sends only ON_PAUSE.
        tracker.startedCount = 1;
        new RunnableDispatcher(tracker, 7).run();
        assertEquals(List.of(LifecycleEvent.ON_PAUSE), events);
        tracker.startedCount = 0;
        // With no activity started, the next run sends ON_PAUSE again and then ON_STOP, in that
        // order, and marks stopSent.
        new RunnableDispatcher(tracker, 7).run();
        assertEquals(List.of(LifecycleEvent.ON_PAUSE, LifecycleEvent.ON_PAUSE, LifecycleEvent.ON_STOP), events);
        assertTrue(tracker.stopSent);
    }

    @Test
    public void otherKindsResetASettlingSideSheet() {
        ViewBehaviorHolder holder = new ViewBehaviorHolder();
        SideSheetBehavior behavior = new SideSheetBehavior();
        holder.behavior = behavior;
        behavior.d = 1;
        new RunnableDispatcher(holder, 9).run();
        // Kind 9 leaves d unchanged at 1, but sets it from 2 to 0.
        assertEquals(1, behavior.d);
        behavior.d = 2;
        new RunnableDispatcher(holder, 9).run();
        assertEquals(0, behavior.d);
    }
}
