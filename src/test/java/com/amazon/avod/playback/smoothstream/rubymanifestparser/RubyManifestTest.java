/*
 * Drives RubyManifest with a RubyManifestParserJni subclass that answers each native query by
 * handle. It checks the header values, the metadata of the three streams, and how each stream's
 * quality levels and aspect ratio come out. Stream handles are fixed constants, and quality level
 * handles are derived from them, so a handle's value alone tells the subclass which node is asked
 * for.
 */
package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.playback.smoothstream.AudioQualityLevel;
import com.amazon.avod.playback.smoothstream.Manifest;
import com.amazon.avod.playback.smoothstream.StreamIndex;
import com.amazon.avod.playback.smoothstream.VideoQualityLevel;

import org.junit.Test;

/**
 * Reading a parsed smooth streaming manifest: its header, its streams and their quality levels, as the
 * native parser hands them over by handle.
 */
public class RubyManifestTest {
    /**
     * The handles are 100 apart, so a stream's level handles, stream + 1 + index, never reach the
     * next stream: video's are 201 and 202, audio's 301 and 302, and text's is 401.
     */
    private static final long MANIFEST = 100;
    private static final long VIDEO = 200;
    private static final long AUDIO = 300;
    private static final long TEXT = 400;

    /**
     * Stands in for the native parser with one parsed manifest: a 1920x1080 video stream with two
     * levels, a stereo audio stream and a text stream with no display size.
     */
    private static class ParsedManifestJni extends RubyManifestParserJni {
        @Override
        long[] getManifestMetaData(final long manifestHandle) {
            // The test reads these back as major 2, minor 2, duration 60_000_000_000 and time
            // scale 10_000_000; since both versions are 2, it does not pin which of the first two
            // is which.
            return new long[] {2, 2, 60_000_000_000L, 10_000_000L};
        }

        @Override
        int getNumAvailableStreams(final long manifestHandle) {
            return 3;
        }

        @Override
        long getStreamIndexHandleAtIndex(final long manifestHandle, final int index) {
            // Indexes a fresh three-element array, so only indexes 0 to 2 are answered.
            return new long[] {VIDEO, AUDIO, TEXT}[index];
        }

        @Override
        String[] getStreamIndexMetaData(final long streamIndexHandle) {
            // Four slots, of which the test reads the first, second and fourth back as language,
            // name and type; the video stream has a null language.
            if (streamIndexHandle == VIDEO) {
                return new String[] {null, "video", "QualityLevels({bitrate})/Fragments(video={start time})", "video"};
            } else if (streamIndexHandle == AUDIO) {
                return new String[] {"en", "audio_en", "QualityLevels({bitrate})/Fragments(audio_en={start time})", "Audio"};
            }
            return new String[] {"en", "text_en", "QualityLevels({bitrate})/Fragments(text_en={start time})", "text"};
        }

        @Override
        int getDisplayWidth(final long streamIndexHandle) {
            // Only video has a display size; the zero width and height on the others are what give
            // the text stream its -1 aspect ratio.
            return streamIndexHandle == VIDEO ? 1920 : 0;
        }

        @Override
        int getDisplayHeight(final long streamIndexHandle) {
            return streamIndexHandle == VIDEO ? 1080 : 0;
        }

        @Override
        int getNumQualityLevels(final long streamIndexHandle) {
            return streamIndexHandle == TEXT ? 1 : 2;
        }

        @Override
        long getQualityLevelHandleAtIndex(final long streamIndexHandle, final int index) {
            // For example, stream 200 with index 1 gives 202.
            return streamIndexHandle + 1 + index;
        }

        @Override
        String[] getQualityLevelStringMetaData(final long qualityLevelHandle) {
            // A handle below AUDIO is a video level, 201 or 202; every other handle gets the audio
            // strings.
            return qualityLevelHandle < AUDIO ? new String[] {"AVC1", "00000001674d40"} : new String[] {"AACL", "1190"};
        }

        @Override
        int[] getQualityLevelIntMetaData(final long qualityLevelHandle) {
            if (qualityLevelHandle < AUDIO) {
                // The level number is the handle's offset from VIDEO, 1 or 2, and it scales the
                // first, third and fourth values: handle 202 gives 2_000_000, 1280 and 720, and
                // the test reads the 1280 as the max width.
                final int level = (int) (qualityLevelHandle - VIDEO);
                return new int[] {level * 1_000_000, 4, 640 * level, 360 * level};
            }
            // The test reads the 48_000 in this array as the sample rate.
            return new int[] {128_000, 0, 255, 16, 2, 48_000, 0};
        }

        @Override
        void release(final long manifestHandle) {
            // Nothing native to free.
        }
    }

    @Test
    public void headerAndStreamsAreReadFromTheParsedManifest() {
        // Every manifest-level query receives the handle passed here.
        final Manifest manifest = new RubyManifest(MANIFEST, new ParsedManifestJni());

        assertEquals(2, manifest.getMajorVersion());
        assertEquals(2, manifest.getMinorVersion());
        assertEquals(60_000_000_000L, manifest.getDuration());
        assertEquals(10_000_000L, manifest.getTimeScale());

        final StreamIndex[] streams = manifest.getAvailableStreams();
        assertEquals(3, streams.length);
        // The types come from the fourth metadata slot, in the order of the stream handles, with
        // case kept as given.
        assertArrayEquals(new String[] {"video", "Audio", "text"},
                new String[] {streams[0].getType(), streams[1].getType(), streams[2].getType()});
        assertEquals("en", streams[1].getLanguage());
        assertEquals("audio_en", streams[1].getName());
        // Every stream takes the manifest's time scale.
        assertEquals(10_000_000L, streams[2].getTimeScale());
    }

    @Test
    public void qualityLevelsFollowTheStreamTypeAndAspectRatioComesFromTheDisplaySize() {
        final StreamIndex[] streams = new RubyManifest(MANIFEST, new ParsedManifestJni()).getAvailableStreams();

        final StreamIndex video = streams[0];
        // Width over height of the display size: 1920 / 1080 = 1.777...
        assertEquals(1920.0 / 1080.0, video.getDisplayAspectRatio(), 1e-9);
        assertEquals(2, video.getQualityLevels().length);
        assertTrue(video.getQualityLevels()[1] instanceof VideoQualityLevel);
        // Index 1 is handle 202, which is level 2, so the width is 640 * 2 = 1280.
        assertEquals(1280, ((VideoQualityLevel) video.getQualityLevels()[1]).getMaxWidth());

        // The type match ignores case.
        final StreamIndex audio = streams[1];
        assertTrue(audio.getQualityLevels()[0] instanceof AudioQualityLevel);
        assertEquals(48_000, ((AudioQualityLevel) audio.getQualityLevels()[0]).getSampleRate());

        // Neither audio nor video: the levels stay empty, and no display size gives -1.
        final StreamIndex text = streams[2];
        // One level, because getNumQualityLevels answers 1 for TEXT; the array has that length
        // even though its entry stays null.
        assertEquals(1, text.getQualityLevels().length);
        assertNull(text.getQualityLevels()[0]);
        assertEquals(-1, text.getDisplayAspectRatio(), 0);
    }
}
