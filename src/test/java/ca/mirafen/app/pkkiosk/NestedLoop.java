package ca.mirafen.app.pkkiosk;

import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * QRCodeDialog and ProductSelectDialog block in a nested Looper.loop() on the main thread and
 * leave it by quit() or by an exception, as on a device. Under Robolectric's paused main looper
 * that leaves the looper SHUTDOWN (after quit) or parks the main thread as CRASHED (after an
 * exception). This puts the main looper back to PAUSED so the caller finishes and the activity
 * works on.
 */
final class NestedLoop {

    /** Taps a view that opens such a dialog; the input must already be posted to the main looper. */
    static void tapThrough(android.view.View view) throws Exception {
        Object control = field(ShadowPausedLooper.class, "looperControlService").get(Shadow.extract(Looper.getMainLooper()));
        Thread watcher = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if ("CRASHED".equals(state(control).toString())) {
                        revive(control);
                        wake(control);
                    }
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        watcher.start();
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        try {
            view.performClick();
        } finally {
            ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
            watcher.interrupt();
            watcher.join();
            revive(control);
            Thread.interrupted();
        }
    }

    private static Object state(Object control) throws Exception {
        Object lock = field(control.getClass(), "lock").get(control);
        synchronized (lock) {
            return field(control.getClass(), "state").get(control);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void revive(Object control) throws Exception {
        Field state = field(control.getClass(), "state");
        Object lock = field(control.getClass(), "lock").get(control);
        synchronized (lock) {
            state.set(control, Enum.valueOf((Class<Enum>) state.getType(), "PAUSED"));
        }
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        ((AtomicReference<?>) field(ShadowPausedMessageQueue.class, "uncaughtExceptionRef").get(queue)).set(null);
        ((Collection<Looper>) field(ShadowPausedLooper.class, "loopingLoopers").get(null)).add(Looper.getMainLooper());
    }

    @SuppressWarnings("unchecked")
    private static void wake(Object control) throws Exception {
        Class<?> empty = Class.forName(control.getClass().getName() + "$EmptyCancelableFuture", true, control.getClass().getClassLoader());
        Constructor<?> constructor = empty.getDeclaredConstructor();
        constructor.setAccessible(true);
        ((BlockingQueue<Object>) field(control.getClass(), "controlQueue").get(control)).add(constructor.newInstance());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
