/*
 * Clears the process-wide statics that the app keeps (Koin, Timber trees, the database helper, the
 * Singleton and its task queue, two activity statics) by reflection, then runs the app's own
 * onCreate. The order matters, because super.onCreate fills these same fields again.
 */
package com.britedor.learningmaterial;

import java.lang.reflect.Field;
import java.util.LinkedList;

import org.koin.core.context.GlobalContextExtKt;

import timber.log.Timber;

/**
 * The app's own Application for tests (robolectric.properties). Robolectric boots the Application
 * anew for every test in one JVM, while the app keeps Koin, the database helper, the Singleton and
 * its queues in static fields for the life of the process: those are set as a new process has them
 * first, then the app starts as it does on a device.
 */
public class TestGoGoGoApplication extends GoGoGoApplication {

    @Override
    public void onCreate() {
        // Koin refuses to start while a global context is still running, so it is stopped first.
        // Trees from the last boot are uprooted so that logs are not printed more than once.
        GlobalContextExtKt.stopKoin();
        Timber.uprootAll();
        setStatic(DBHelper.class, "mDBHelper", null);
        setStatic(Singleton.class, "singleton", null);
        setStatic(Singleton.class, "mContext", null);
        setStatic(Singleton.class, "mTaskQueue", new LinkedList<>());
        setStatic(BaseActivity.class, "mDownloadSerialBook", null);
        setStatic(AfterLoginActivity.class, "mCallbackCount", 0);
        super.onCreate();
    }

    /**
     * Sets a static field by name even when it is private. A missing field fails the boot with
     * IllegalStateException, so a renamed field shows up at once.
     */
    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
