// Stands in for the device's audio output (android.media.AudioTrack) in Robolectric runs. Robolectric's own shadow
// takes every byte written as played at once, so a player whose clock is its audio output runs to the end as fast
// as it decodes. Here the output plays in real time by Robolectric's clock: the playback head moves on at the
// track's sample rate while the track plays, stops where the data written ends (an underrun), stays while paused
// and goes back to 0 on a flush. Listed in src/test/resources/robolectric.properties.
package standin.device;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowRealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack mRealTrack;

    private boolean mPlaying = false;
    /** The head position at {@link #mBaseMs}, from which the clock moves it on while playing. */
    private long mBaseFrames = 0;
    private long mBaseMs = 0;

    /** The frames played: those the clock has played since the base, at most those written. */
    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        final long written = super.getPlaybackHeadPosition();
        if (!mPlaying) {
            return (int) Math.min(mBaseFrames, written);
        }
        final long now = SystemClock.uptimeMillis();
        final long played = mBaseFrames + (now - mBaseMs) * mRealTrack.getSampleRate() / 1000;
        if (played <= written) {
            return (int) played;
        }
        // Underrun: the head waits at the end of what was written, and moves on from there once more comes.
        mBaseFrames = written;
        mBaseMs = now;
        return (int) written;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (!mPlaying) {
            mBaseFrames = getPlaybackHeadPosition();
            mBaseMs = SystemClock.uptimeMillis();
            mPlaying = true;
        }
    }

    @Implementation
    protected void pause() {
        mBaseFrames = getPlaybackHeadPosition();
        mPlaying = false;
        Shadow.directlyOn(mRealTrack, AudioTrack.class, "pause");
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        mBaseFrames = 0;
        mBaseMs = SystemClock.uptimeMillis();
    }
}
