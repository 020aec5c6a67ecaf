package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.AudioStreamType;

import java.io.Serializable;
import java.util.Comparator;

/** Used to compare stream index objects by type (e.g. video, audio, subtitles, etc) */
public class StreamTypeComparator implements Comparator<StreamIndex>, Serializable {

    @Override
    public int compare(final StreamIndex obj1, final StreamIndex obj2) {
        int result = 0;
        
        // Nulls sort after every non-null index, and two nulls compare as equal.
        if (obj1 == null) {
            if (obj2 != null) {
                return 1;
            }
            return 0;
        } else if (obj2 == null) {
            return -1;
        }
        
        // The same instance always compares equal without calling getType().
        if (obj1 == obj2) {
            return result;
        }

        final StreamType typeObj1 = obj1.getType();
        final StreamType typeObj2 = obj2.getType();
        
        // Video sorts before every other type, and two video streams compare as equal.
        if (typeObj1 == StreamType.VIDEO) {
            if (typeObj2 != StreamType.VIDEO) {
                return -1;
            }
            return result;
        }
        
        // From here on obj1 is not video, so a video obj2 sorts first.
        if (typeObj2 == StreamType.VIDEO) {
            return 1;
        }
        
        if (typeObj1 == StreamType.AUDIO) {
            if (typeObj2 == StreamType.AUDIO) {
                // fromFourCC returns null for a FourCC it does not recognise. In that case the
                // ordering falls through to the default below.
                final AudioStreamType audioType1 = AudioStreamType.Companion.fromFourCC(obj1.getFourCC());
                final AudioStreamType audioType2 = AudioStreamType.Companion.fromFourCC(obj2.getFourCC());

                // If both streams are audio streams, try to compare based on the
                // relative priority of those audio stream types. If we can't match the
                // stream types to enum values we fall back to the default behaviour.
                if (audioType1 != null && audioType2 != null) {
                    // Orders two recognised audio streams by AudioStreamType's own ordering, so
                    // the stream type listed earlier in AudioStreamType sorts first.
                    return audioType1.compareTo(audioType2);
                }
            }

            // Audio sorts ahead of subtitles and unsupported streams.
            return -1;
        }
        
        if (typeObj2 == StreamType.AUDIO) {
            return 1;
        }
        
        return result;
    }
}
