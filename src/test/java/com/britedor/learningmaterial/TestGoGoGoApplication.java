package com.britedor.learningmaterial;

import java.lang.reflect.Field;

import org.koin.core.context.GlobalContextExtKt;

import timber.log.Timber;

/**
 * The app's own Application for tests (robolectric.properties). Robolectric boots the Application
 * anew for every test in one JVM, while the app keeps Koin, the database helper and the Singleton
 * in static fields for the life of the process: those are cleared first, then the app starts as
 * it does on a device.
 */
public class TestGoGoGoApplication extends GoGoGoApplication {

    @Override
    public void onCreate() {
        GlobalContextExtKt.stopKoin();
        Timber.uprootAll();
        clearStatic(DBHelper.class, "mDBHelper");
        clearStatic(Singleton.class, "singleton");
        clearStatic(Singleton.class, "mContext");
        super.onCreate();
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
