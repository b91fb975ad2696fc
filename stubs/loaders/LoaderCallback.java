// Stand-in for emoji2's EmojiCompat.MetadataRepoLoaderCallback as the code names it (not served
// under this name): hears whether the emoji metadata loaded.
package loaders;

import core.EmojiRepository;

public abstract class LoaderCallback {
    public abstract void onLoaded(EmojiRepository repository);

    public abstract void onFailed(Throwable throwable);
}
