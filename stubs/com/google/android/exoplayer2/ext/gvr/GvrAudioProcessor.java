// Stand-in for ExoPlayer's GVR extension GvrAudioProcessor, which no registry serves (it binds the
// native Google VR audio engine). This plain version decodes first-order ambisonic audio to stereo
// for the listener's head orientation, with the served BaseAudioProcessor doing the buffering.
package com.google.android.exoplayer2.ext.gvr;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders 16-bit first-order ambisonic audio (ACN channel order W, Y, Z, X, SN3D) to stereo for
 * the head orientation last set. Two more channels after the four ambisonic ones are head-locked
 * stereo and are mixed in unchanged. Other inputs pass through untouched.
 */
public final class GvrAudioProcessor extends BaseAudioProcessor {

    private static final int AMBISONIC_CHANNELS = 4;
    private static final int AMBISONIC_WITH_HEAD_LOCKED_CHANNELS = 6;

    private final Object mOrientationLock = new Object();
    private float mW = 1f;
    private float mX;
    private float mY;
    private float mZ;

    /**
     * Sets the listener's head orientation as a rotation quaternion.
     */
    public void updateOrientation(float w, float x, float y, float z) {
        synchronized (mOrientationLock) {
            mW = w;
            mX = x;
            mY = y;
            mZ = z;
        }
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw new UnhandledAudioFormatException(inputAudioFormat);
        }
        if (inputAudioFormat.channelCount != AMBISONIC_CHANNELS
                && inputAudioFormat.channelCount != AMBISONIC_WITH_HEAD_LOCKED_CHANNELS) {
            return AudioFormat.NOT_SET;
        }
        return new AudioFormat(inputAudioFormat.sampleRate, 2, C.ENCODING_PCM_16BIT);
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        final int channelCount = inputAudioFormat.channelCount;
        final int frameCount = inputBuffer.remaining() / (2 * channelCount);
        final float[] side = sideAxis();
        final ByteBuffer buffer = replaceOutputBuffer(frameCount * 4);
        final ByteBuffer input = inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int frame = 0; frame < frameCount; frame++) {
            final float w = input.getShort();
            final float y = input.getShort();
            final float z = input.getShort();
            final float x = input.getShort();
            // The part of the sound field that lies on the listener's left-right axis once the
            // field is turned against the head.
            final float s = side[0] * x + side[1] * y + side[2] * z;
            float left = 0.5f * (w + s);
            float right = 0.5f * (w - s);
            if (channelCount == AMBISONIC_WITH_HEAD_LOCKED_CHANNELS) {
                left += input.getShort();
                right += input.getShort();
            }
            buffer.putShort(clamp(left));
            buffer.putShort(clamp(right));
        }
        buffer.flip();
    }

    /**
     * The Y row of the inverse head rotation (the transposed rotation matrix of the normalized
     * quaternion), as weights of x, y and z.
     */
    private float[] sideAxis() {
        final float qw;
        final float qx;
        final float qy;
        final float qz;
        synchronized (mOrientationLock) {
            qw = mW;
            qx = mX;
            qy = mY;
            qz = mZ;
        }
        final float norm = (float) Math.sqrt(qw * qw + qx * qx + qy * qy + qz * qz);
        if (norm == 0f) {
            return new float[] {0f, 1f, 0f};
        }
        final float w = qw / norm;
        final float a = qx / norm;
        final float b = qy / norm;
        final float c = qz / norm;
        return new float[] {2f * (a * b - w * c), 1f - 2f * (a * a + c * c), 2f * (b * c + w * a)};
    }

    private static short clamp(final float sample) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample)));
    }
}
