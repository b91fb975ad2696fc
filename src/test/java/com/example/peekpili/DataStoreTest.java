/*
 * Robolectric tests for the preferences DataStore setup and for the different kinds of
 * LazyProvider, each kind chosen by its constructor arguments. The first test checks that the
 * preferences file is resolved under the application's files directory. It also checks that
 * DataStoreHolder hands back the absolute form of that file and a single-process coordinator. The
 * second test exercises the other provider kinds one by one against what the running activity
 * provides.
 */
package com.example.peekpili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;

import androidx.datastore.core.SingleProcessCoordinator;

import app.datastore.DataStoreHolder;
import app.datastore.LazyProvider;

import callbacks.ShareTarget;

import com.example.peekpili.exoplayer.ExoPlayerManager;
import com.example.peekpili.exoplayer.ExoPlayerPlugin;

import java.io.File;

import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.Marker;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    @Test
    public void preferencesFileOfTheAppContext() {
        Harness h = new Harness();
        // Uses the application context's files directory, not the activity's, with the fixed
        // datastore/FlutterSharedPreferences.preferences_pb path under it.
        File expected = new File(h.activity.getApplicationContext().getFilesDir(), "datastore/FlutterSharedPreferences.preferences_pb");
        LazyProvider file = new LazyProvider(h.activity, new Marker());
        assertEquals(expected, file.invoke());
        // The holder wraps the first provider in a second one of kind 2; its fileProducer yields
        // the absolute form of the same file.
        DataStoreHolder holder = new DataStoreHolder(new LazyProvider(file, 2));
        assertEquals(expected.getAbsoluteFile(), holder.fileProducer.invoke());
        assertTrue(holder.updateHandler.invoke(expected) instanceof SingleProcessCoordinator);
    }

    @Test
    public void providerKinds() {
        Harness h = new Harness();
        try {
            // A kind 2 provider over a file named prefs.json is expected to throw
            // IllegalStateException.
            new LazyProvider((Function0) () -> new File("prefs.json"), 2).invoke();
            fail();
        } catch (IllegalStateException expected) {
        }
        String path = new File("x.preferences_pb").getAbsolutePath();
        // The listener set is changed under DataStoreHolder.lock; invoking a kind 0 provider on
        // that file is then expected to remove the path.
        synchronized (DataStoreHolder.lock) {
            DataStoreHolder.listeners.add(path);
        }
        new LazyProvider(new File(path), 0).invoke();
        assertFalse(DataStoreHolder.listeners.contains(path));
        ExoPlayerPlugin player = (ExoPlayerPlugin) h.activity.getFlutterEngine().getPlugins().get(ExoPlayerPlugin.class);
        // Kind 3 on the player plugin yields an ExoPlayerManager, and a second provider over the
        // same plugin returns the very same instance.
        Object manager = new LazyProvider(player, 3).invoke();
        assertTrue(manager instanceof ExoPlayerManager);
        assertSame(manager, new LazyProvider(player, 3).invoke());
        // The package name differs from the activity's, so the two share-provider cases can show
        // which context supplied the name.
        ContextWrapper other = new ContextWrapper(h.activity) {
            @Override
            public String getPackageName() {
                return "other";
            }
        };
        // When the activity is the second ShareTarget argument, the authority uses the activity's
        // package.
        assertEquals(h.activity.getPackageName() + ".flutter.share_provider", new LazyProvider(new ShareTarget(other, h.activity), 4).invoke());
        // When the second argument is null, the authority falls back to the wrapper's package
        // name.
        assertEquals("other.flutter.share_provider", new LazyProvider(new ShareTarget(other, null), 5).invoke());
    }
}
