// Stand-in for the Xunlei download SDK's XLTaskHelper (the SDK is not served): deleteTaskFiles
// is the body of its task-deletion thread, which deletes the task's save directory but keeps
// .torrent files.
package com.xunlei.downloadlib;

import com.xunlei.downloadlib.parameter.GetTaskId;

import java.io.File;
import java.util.Locale;

public class XLTaskHelper {
    public static void deleteTaskFiles(XLTaskHelper helper, GetTaskId taskId) {
        delete(taskId.getSavePath());
    }

    /** Deletes files below file except .torrent files, then every directory left empty. */
    private static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
            // Fails, and so keeps the directory, while a .torrent file is still inside.
            file.delete();
        } else if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".torrent")) {
            file.delete();
        }
    }
}
