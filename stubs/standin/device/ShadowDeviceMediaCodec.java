// Stands in for the device's display path behind its decoders in Robolectric runs: Robolectric's MediaCodec stand-in
// (ShadowMediaCodec, whose decoders the start registers) with a count of the output buffers released to a surface, as
// the headset's compositor would take them (releaseOutputBuffer with render true or a render time). Named in
// src/test/resources/robolectric.properties.
package standin.device;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.concurrent.atomic.AtomicLong;

@Implements(value = MediaCodec.class, isInAndroidSdk = false)
public class ShadowDeviceMediaCodec extends ShadowMediaCodec {
    private static final AtomicLong sBuffersReleasedToSurface = new AtomicLong();

    /** @return how many output buffers the decoders have released to a surface so far */
    public static long getBuffersReleasedToSurface() {
        return sBuffersReleasedToSurface.get();
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(final int index, final boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render) {
            sBuffersReleasedToSurface.incrementAndGet();
        }
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(final int index, final long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        sBuffersReleasedToSurface.incrementAndGet();
    }
}
