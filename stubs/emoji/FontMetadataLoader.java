// Stand-in for emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader, private to emoji2
// (served, but not reachable): fetches the emoji font a font request names on its own thread
// (TaskRunner kind 17) and hands the result to the callback.
package emoji;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import app.tasks.TaskRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import loaders.LoaderCallback;

public final class FontMetadataLoader {
    public final Object lock = new Object();
    public final Context context;
    public final FontRequest request;
    public final FontRequestEmojiCompatConfig.FontProviderHelper fontHelper;
    public LoaderCallback callback;
    private ExecutorService executor;

    public FontMetadataLoader(Context context, FontRequest request, FontRequestEmojiCompatConfig.FontProviderHelper fontHelper) {
        this.context = context.getApplicationContext();
        this.request = request;
        this.fontHelper = fontHelper;
    }

    /** Starts loading on the loader's thread; the callback hears onLoaded or onFailed. */
    public void load(LoaderCallback callback) {
        synchronized (lock) {
            this.callback = callback;
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(new TaskRunner(this, 17));
        }
    }

    /** The first font the provider returns for the request. */
    public FontsContractCompat.FontInfo fetchFont() {
        FontsContractCompat.FontFamilyResult result;
        try {
            result = fontHelper.fetchFonts(context, request);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("provider not found", e);
        }
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        return fonts[0];
    }

    /** Drops the callback and ends the loader's thread. */
    public void cleanUp() {
        synchronized (lock) {
            callback = null;
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        }
    }
}
