package com.peekpili.thunder;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

/**
 * The app's Thunder download-task plugin. Task lists are gathered off the main thread and handed
 * back to Dart on the main looper (CallbackRunner kind 5) through deliverResult.
 */
public final class ThunderPlugin {
    /** Answers the channel call with the task list, once. */
    public static void deliverResult(MethodChannel.Result result, ArrayList list) {
        // Called on the main looper. The list goes to Dart as it is, so its items must be types
        // the channel codec can encode.
        result.success(list);
    }
}
