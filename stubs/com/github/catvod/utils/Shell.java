// Stand-in for the catvod spider SDK (com.github.catvod), which no package registry serves.
package com.github.catvod.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Shell {

    /** Starts {@code path args...} without waiting; its output goes to path + ".log". */
    public static Process execBinary(String path, String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(path);
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(path + ".log")).start();
    }

    /** Makes dir and everything under it readable and executable for all. */
    public static void setExecutableRecursive(File dir) {
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                setExecutableRecursive(child);
            }
        }
    }

    /** The file itself when it can be made executable, else an executable copy in files/bin. */
    public static File prepareExecutable(File file) {
        if (file.setExecutable(true, false)) {
            return file;
        }
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            File copy = new File(app.getFilesDir(), "bin/" + file.getName());
            copy.getParentFile().mkdirs();
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            copy.setExecutable(true, false);
            return copy;
        } catch (Exception e) {
            return file;
        }
    }
}
