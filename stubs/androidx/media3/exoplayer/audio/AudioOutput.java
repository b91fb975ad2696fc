// Stand-in for media3 1.9's AudioOutput, which the served media3 1.8.0 lacks: its listener.
package androidx.media3.exoplayer.audio;

public interface AudioOutput {
    interface Listener {
        void onUnderrun();

        void onReleased();

        void onOffloadDataRequest();

        void onOffloadPresentationEnded();
    }
}
