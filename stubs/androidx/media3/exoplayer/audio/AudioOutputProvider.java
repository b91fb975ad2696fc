// Stand-in for media3 1.9's AudioOutputProvider, which the served media3 1.8.0 lacks: its listener.
package androidx.media3.exoplayer.audio;

public interface AudioOutputProvider {
    interface Listener {
        void onFormatSupportChanged();
    }
}
