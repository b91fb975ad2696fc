// Stand-in for the Xunlei download SDK's GetTaskId (the SDK is not served): where a task saves
// its files.
package com.xunlei.downloadlib.parameter;

import java.io.File;

public class GetTaskId {
    private final File savePath;

    public GetTaskId(File savePath) {
        this.savePath = savePath;
    }

    public File getSavePath() {
        return savePath;
    }
}
