/*
 * Packs several lazily evaluated producers into one Function0, choosing the behaviour from the
 * kind tag and casting the captured object to match. Kind 0 removes a file's absolute path from
 * DataStoreHolder's listener set under its lock. Kind 1 builds the preferences file path, and kind
 * 2 validates a file from another provider. Kind 3 delegates to ExoPlayerPlugin, and every other
 * kind builds a share provider authority. Each kind must be paired with the matching captured
 * type, or invoke throws ClassCastException.
 */
package app.datastore;

import android.app.Activity;
import android.content.Context;

import callbacks.ShareTarget;

import com.example.peekpili.exoplayer.ExoPlayerPlugin;

import java.io.File;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import prefs.Marker;

public final class LazyProvider implements Function0 {
    public final int kind;
    public final Object captured;

    /**
     * This constructor always yields kind 1, with the context as the captured object.
     */
    public LazyProvider(Context ctx, Marker marker) {
        this.kind = 1;
        this.captured = ctx;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                // Release the file path held by an open data store
                File file = (File) captured;
                synchronized (DataStoreHolder.lock) {
                    DataStoreHolder.listeners.remove(file.getAbsolutePath());
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Context ctx = (Context) captured;
                // Yields datastore/FlutterSharedPreferences.preferences_pb under the application
                // context's files directory, so every context of the same app maps to the same
                // file.
                String fileName = "FlutterSharedPreferences".concat(".preferences_pb");
                Intrinsics.checkNotNullParameter(fileName, "fileName");
                return new File(ctx.getApplicationContext().getFilesDir(), "datastore/".concat(fileName));
            }
            case 2: {
                // captured must be another file provider. Any file without the preferences_pb
                // extension throws instead of being returned.
                File file = (File) ((Function0) captured).invoke();
                if (!FilesKt.getExtension(file).equals("preferences_pb")) {
                    throw new IllegalStateException(("File extension for file: " + file + " does not match required extension for Preferences file: preferences_pb").toString());
                }
                File absoluteFile = file.getAbsoluteFile();
                Intrinsics.checkNotNullExpressionValue(absoluteFile, "getAbsoluteFile(...)");
                return absoluteFile;
            }
            case 3:
                return ExoPlayerPlugin.createLazyValue((ExoPlayerPlugin) captured);
            default: {
                ShareTarget target = (ShareTarget) captured;
                Context activity = (Activity) target.activity;
                // Uses the activity's package name and falls back to the context when no activity
                // is set; for package com.x the result is com.x.flutter.share_provider.
                return (activity == null ? (Context) target.context : activity).getPackageName()
                        + ".flutter.share_provider";
            }
        }
    }

    public LazyProvider(Object captured, int kind) {
        this.kind = kind;
        this.captured = captured;
    }
}
