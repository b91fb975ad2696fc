// Stand-in for Flutter's FlutterLoader start-up task (the Flutter embedding is not served): host
// is the FlutterLoader and host.jni its FlutterJNI, whose prefetchDefaultFontManager loads the
// system fonts ahead of the first frame.
package engine;

import android.graphics.Typeface;

public final class EngineLoader {
    public final Host host;

    public EngineLoader(Host host) {
        this.host = host;
    }

    public static final class Host {
        public final Jni jni;

        public Host(Jni jni) {
            this.jni = jni;
        }
    }

    public static final class Jni {
        /**
         * Without libflutter there is no engine font manager; the platform's system font map,
         * which Typeface loads on first use, is loaded instead.
         */
        public void prefetchDefaultFontManager() {
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
    }
}
