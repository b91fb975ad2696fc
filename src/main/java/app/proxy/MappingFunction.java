package app.proxy;

import androidx.datastore.core.SingleProcessCoordinator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One-argument callback chosen by kind: 2 is the chat container's "height changing" hook, which
 * ignores the height; 4 makes the single-process coordinator of a data store file.
 */
public final class MappingFunction implements Function1 {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    /**
     * The argument must be a File for kind 4. Every kind except 2 and 4 throws.
     */
    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 2:
                return Unit.INSTANCE;
            case 4:
                try {
                    // The canonical absolute path resolves "." and ".." and links, so different
                    // spellings of one file give the coordinator the same path. invoke cannot
                    // throw checked exceptions, so an IOException is rethrown unchecked.
                    return new SingleProcessCoordinator(((File) arg).getCanonicalFile().getAbsolutePath());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            default:
                throw new IllegalStateException("Unknown kind " + kind);
        }
    }
}
