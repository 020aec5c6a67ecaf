// Stands in for the native MP4 fragment parser of libAIVDash.so (served by no registry) behind Mp4FragmentJni, in
// Robolectric runs. It reads the ISO BMFF boxes of the bytes it is handed: an init segment's moov (the codec private
// data from avcC, as SPS and PPS behind start codes, or from esds), a media segment's styp/sidx/emsg/moof/mdat (tfhd
// defaults, tfdt's decode time, trun's sample sizes, durations, flags and composition offsets, the samples in mdat)
// and pssh boxes. As the callers pass them (DashFragment), the members' int arguments are the sample index, then the
// behaviour flags. Sample times are relative to the fragment's start, in the track's time scale. No decryption: the
// catalog's media is clear, so no sample has encryption info. Named in src/test/resources/robolectric.properties.
package standin.natives;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.smoothstream.dash.Mp4FragmentJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers Mp4FragmentJni's static native calls in Java, under Robolectric, by walking the ISO BMFF
 * boxes of the buffer it is handed. parse() reads the buffer, fails on a truncated or bad box
 * size, and fails on unknown top-level boxes when fail-closed is asked. Its result goes into a
 * small shared cache that keeps the last sixteen results, matched by buffer identity. The getters
 * look the buffer up there, or parse it without fail-closed when it is missing, and a parse error
 * then surfaces as IllegalStateException. Sample sizes, durations, composition offsets and mdat
 * positions come from trun boxes, filled in from tfhd defaults.
 */
@Implements(value = Mp4FragmentJni.class, isInAndroidSdk = false)
public class ShadowMp4FragmentJni {
    static final String LIBRARY_VERSION = "1.8";
    private static final List<String> CONTAINERS = Arrays.asList(
            "moov", "trak", "mdia", "minf", "stbl", "moof", "traf", "mvex", "edts", "dinf");
    private static final List<String> TOP_LEVEL = Arrays.asList(
            "ftyp", "styp", "moov", "moof", "mdat", "sidx", "emsg", "free", "skip", "prft", "pssh", "uuid", "meta");
    private static final int TRUN_DATA_OFFSET = 0x1;
    private static final int TRUN_FIRST_SAMPLE_FLAGS = 0x4;
    private static final int TRUN_DURATION = 0x100;
    private static final int TRUN_SIZE = 0x200;
    private static final int TRUN_FLAGS = 0x400;
    private static final int TRUN_COMPOSITION_OFFSET = 0x800;

    /** What one parse found in a fragment. */
    static final class ParsedFragment {
        final List<Integer> mSizes = new ArrayList<>();
        final List<Long> mDurations = new ArrayList<>();
        final List<Long> mCompositionOffsets = new ArrayList<>();
        final List<Integer> mOffsets = new ArrayList<>();
        final List<ByteBuffer> mPsshBoxes = new ArrayList<>();
        final List<int[]> mEmsgBoxes = new ArrayList<>();
        long mBaseMediaDecodeTime;
        String mCodecPrivateData;
    }

    /** The last fragments parsed, by the identity of their buffers; parse() refreshes a reused buffer's entry. */
    private static final Map<ByteBuffer, ParsedFragment> sParsed = new LinkedHashMap<ByteBuffer, ParsedFragment>() {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<ByteBuffer, ParsedFragment> eldest) {
            return size() > 16;
        }
    };

    private static ParsedFragment parsed(final ByteBuffer data, final int length) throws ContentException {
        synchronized (sParsed) {
            for (final Map.Entry<ByteBuffer, ParsedFragment> entry : sParsed.entrySet()) {
                if (entry.getKey() == data) {
                    return entry.getValue();
                }
            }
            final ParsedFragment fragment = read(data, length, false);
            sParsed.put(data, fragment);
            return fragment;
        }
    }

    private static ParsedFragment get(final ByteBuffer data, final int length) {
        try {
            return parsed(data, length);
        } catch (final ContentException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String type(final ByteBuffer data, final int offset) {
        final byte[] type = new byte[4];
        for (int i = 0; i < 4; i++) {
            type[i] = data.get(offset + 4 + i);
        }
        return new String(type, StandardCharsets.ISO_8859_1);
    }

    private static long uint32(final ByteBuffer data, final int offset) {
        return data.getInt(offset) & 0xffffffffL;
    }

    /** Reads the boxes of {@code data} from 0 to {@code length}. */
    static ParsedFragment read(final ByteBuffer data, final int length, final boolean failClosed)
            throws ContentException {
        final ParsedFragment fragment = new ParsedFragment();
        boolean sawTrackRun = false;
        int offset = 0;
        while (offset + 8 <= length) {
            final long size = boxSize(data, offset, length);
            final String type = type(data, offset);
            if (failClosed && !TOP_LEVEL.contains(type)) {
                throw new ContentException(ContentException.ContentError.CDN_ERROR,
                        "Unrecognized box " + type + " at " + offset);
            }
            if ("moov".equals(type) || "moof".equals(type)) {
                sawTrackRun |= readContainer(data, offset, (int) size, offset, fragment, new long[5]);
            } else if ("pssh".equals(type)) {
                fragment.mPsshBoxes.add(slice(data, offset, (int) size));
            } else if ("emsg".equals(type)) {
                fragment.mEmsgBoxes.add(new int[] {offset, (int) size});
            }
            offset += (int) size;
        }
        if (offset != length) {
            throw new ContentException(ContentException.ContentError.CDN_ERROR,
                    String.format(Locale.US, "Truncated box at %d of %d bytes", offset, length));
        }
        if (!sawTrackRun && fragment.mCodecPrivateData == null && fragment.mPsshBoxes.isEmpty()) {
            throw new ContentException(ContentException.ContentError.CDN_ERROR,
                    "Neither a media segment (moof/trun) nor an init segment (moov)");
        }
        return fragment;
    }

    private static long boxSize(final ByteBuffer data, final int offset, final int end) throws ContentException {
        long size = uint32(data, offset);
        if (size == 1) {
            size = data.getLong(offset + 8);
        } else if (size == 0) {
            size = end - offset;
        }
        if (size < 8 || offset + size > end) {
            throw new ContentException(ContentException.ContentError.CDN_ERROR,
                    String.format(Locale.US, "Bad box size %d at %d", size, offset));
        }
        return size;
    }

    /**
     * Reads the boxes inside a container. {@code defaults} carries the track fragment's state: base data offset,
     * default duration, default size, default flags, and whether the tfhd was read.
     */
    private static boolean readContainer(final ByteBuffer data, final int start, final int size, final int moofStart,
            final ParsedFragment fragment, final long[] defaults) throws ContentException {
        boolean sawTrackRun = false;
        int offset = start + 8;
        final int end = start + size;
        while (offset + 8 <= end) {
            final int boxSize = (int) boxSize(data, offset, end);
            final String type = type(data, offset);
            final int body = offset + 8;
            if (CONTAINERS.contains(type)) {
                sawTrackRun |= readContainer(data, offset, boxSize, moofStart, fragment,
                        "traf".equals(type) ? new long[] {moofStart, 0, 0, 0, 0} : defaults);
            } else if ("stsd".equals(type)) {
                readSampleEntries(data, body + 8, offset + boxSize, fragment);
            } else if ("tfhd".equals(type)) {
                readTrackFragmentHeader(data, body, moofStart, defaults);
            } else if ("tfdt".equals(type)) {
                fragment.mBaseMediaDecodeTime = data.get(body) == 1 ? data.getLong(body + 4) : uint32(data, body + 4);
            } else if ("trun".equals(type)) {
                readTrackRun(data, body, defaults, fragment);
                sawTrackRun = true;
            } else if ("pssh".equals(type)) {
                fragment.mPsshBoxes.add(slice(data, offset, boxSize));
            }
            offset += boxSize;
        }
        return sawTrackRun;
    }

    private static void readTrackFragmentHeader(final ByteBuffer data, final int body, final int moofStart,
            final long[] defaults) {
        final int flags = data.getInt(body) & 0xffffff;
        int field = body + 8;
        defaults[0] = moofStart;
        if ((flags & 0x1) != 0) {
            defaults[0] = data.getLong(field);
            field += 8;
        }
        if ((flags & 0x2) != 0) {
            field += 4;
        }
        if ((flags & 0x8) != 0) {
            defaults[1] = uint32(data, field);
            field += 4;
        }
        if ((flags & 0x10) != 0) {
            defaults[2] = uint32(data, field);
            field += 4;
        }
        if ((flags & 0x20) != 0) {
            defaults[3] = uint32(data, field);
        }
        defaults[4] = 1;
    }

    private static void readTrackRun(final ByteBuffer data, final int body, final long[] defaults,
            final ParsedFragment fragment) {
        final int version = data.get(body) & 0xff;
        final int flags = data.getInt(body) & 0xffffff;
        final int count = data.getInt(body + 4);
        int field = body + 8;
        long dataOffset = defaults[0];
        if ((flags & TRUN_DATA_OFFSET) != 0) {
            dataOffset += data.getInt(field);
            field += 4;
        }
        if ((flags & TRUN_FIRST_SAMPLE_FLAGS) != 0) {
            field += 4;
        }
        for (int i = 0; i < count; i++) {
            final long duration = (flags & TRUN_DURATION) != 0 ? uint32(data, field) : defaults[1];
            field += (flags & TRUN_DURATION) != 0 ? 4 : 0;
            final int size = (int) ((flags & TRUN_SIZE) != 0 ? uint32(data, field) : defaults[2]);
            field += (flags & TRUN_SIZE) != 0 ? 4 : 0;
            field += (flags & TRUN_FLAGS) != 0 ? 4 : 0;
            long compositionOffset = 0;
            if ((flags & TRUN_COMPOSITION_OFFSET) != 0) {
                compositionOffset = version == 0 ? uint32(data, field) : data.getInt(field);
                field += 4;
            }
            fragment.mDurations.add(duration);
            fragment.mSizes.add(size);
            fragment.mCompositionOffsets.add(compositionOffset);
            fragment.mOffsets.add((int) dataOffset);
            dataOffset += size;
        }
    }

    /** Reads the codec private data of an avc1/avc3 (avcC) or mp4a (esds) sample entry. */
    private static void readSampleEntries(final ByteBuffer data, final int start, final int end,
            final ParsedFragment fragment) throws ContentException {
        int offset = start;
        while (offset + 8 <= end) {
            final int size = (int) boxSize(data, offset, end);
            final String type = type(data, offset);
            if (type.startsWith("avc") || type.equals("encv")) {
                // Visual sample entry: 8 bytes of box header, 78 of fields, then its boxes.
                readEntryBoxes(data, offset + 8 + 78, offset + size, fragment);
            } else if (type.equals("mp4a") || type.equals("enca")) {
                // Audio sample entry: 8 bytes of box header, 28 of fields, then its boxes.
                readEntryBoxes(data, offset + 8 + 28, offset + size, fragment);
            }
            offset += size;
        }
    }

    private static void readEntryBoxes(final ByteBuffer data, final int start, final int end,
            final ParsedFragment fragment) throws ContentException {
        int offset = start;
        while (offset + 8 <= end) {
            final int size = (int) boxSize(data, offset, end);
            final String type = type(data, offset);
            if ("avcC".equals(type)) {
                fragment.mCodecPrivateData = avcConfigurationToHex(data, offset + 8);
            } else if ("esds".equals(type)) {
                fragment.mCodecPrivateData = decoderSpecificInfoToHex(data, offset + 12, offset + size);
            }
            offset += size;
        }
    }

    /** The SPS and PPS of an AVCDecoderConfigurationRecord, each behind a 00000001 start code, in hex. */
    private static String avcConfigurationToHex(final ByteBuffer data, final int record) {
        final StringBuilder hex = new StringBuilder();
        int offset = record + 5;
        final int spsCount = data.get(offset++) & 0x1f;
        for (int i = 0; i < spsCount; i++) {
            final int length = data.getShort(offset) & 0xffff;
            appendNal(hex, data, offset + 2, length);
            offset += 2 + length;
        }
        final int ppsCount = data.get(offset++) & 0xff;
        for (int i = 0; i < ppsCount; i++) {
            final int length = data.getShort(offset) & 0xffff;
            appendNal(hex, data, offset + 2, length);
            offset += 2 + length;
        }
        return hex.toString();
    }

    private static void appendNal(final StringBuilder hex, final ByteBuffer data, final int offset, final int length) {
        hex.append("00000001");
        for (int i = 0; i < length; i++) {
            hex.append(String.format(Locale.US, "%02X", data.get(offset + i) & 0xff));
        }
    }

    /** The DecoderSpecificInfo (tag 5) of an ES_Descriptor, in hex; null when it has none. */
    private static String decoderSpecificInfoToHex(final ByteBuffer data, final int start, final int end) {
        int offset = start;
        while (offset < end) {
            final int tag = data.get(offset++) & 0xff;
            int length = 0;
            for (int i = 0; i < 4; i++) {
                final int b = data.get(offset++) & 0xff;
                length = (length << 7) | (b & 0x7f);
                if ((b & 0x80) == 0) {
                    break;
                }
            }
            if (tag == 0x03) {
                // ES_Descriptor: ES_ID, then flags that say which optional fields follow.
                final int flags = data.get(offset + 2) & 0xff;
                offset += 3;
                offset += (flags & 0x80) != 0 ? 2 : 0;
                offset += (flags & 0x40) != 0 ? 1 + (data.get(offset) & 0xff) : 0;
                offset += (flags & 0x20) != 0 ? 2 : 0;
            } else if (tag == 0x04) {
                // DecoderConfigDescriptor: 13 bytes of fields, then its DecoderSpecificInfo.
                offset += 13;
            } else if (tag == 0x05) {
                final StringBuilder hex = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    hex.append(String.format(Locale.US, "%02X", data.get(offset + i) & 0xff));
                }
                return hex.toString();
            } else {
                offset += length;
            }
        }
        return null;
    }

    private static ByteBuffer slice(final ByteBuffer data, final int offset, final int length) {
        final ByteBuffer view = data.duplicate();
        view.clear();
        view.limit(offset + length);
        view.position(offset);
        return view.slice();
    }

    @Implementation
    protected static String getNativeLibraryVersion() {
        return LIBRARY_VERSION;
    }

    @Implementation
    protected static String getNativeCodeCompileTime() {
        return "stand-in";
    }

    @Implementation
    protected static void parse(final ByteBuffer fragmentData, final int fragmentLength,
            final boolean failClosedOnUnrecognizedBox, final int behaviorFlags) throws ContentException {
        final boolean failClosed = failClosedOnUnrecognizedBox
                || (behaviorFlags & Mp4FragmentJni.BehaviorFlags.FLAGS_FAIL_CLOSED_ON_UNRECOGNIZED_BOXES) != 0;
        final ParsedFragment fragment = read(fragmentData, fragmentLength, failClosed);
        synchronized (sParsed) {
            sParsed.remove(fragmentData);
            sParsed.put(fragmentData, fragment);
        }
    }

    @Implementation
    protected static String getCodecPrivateData(final ByteBuffer fragmentData, final int fragmentLength,
            final boolean isAudio, final int behaviorFlags) {
        return get(fragmentData, fragmentLength).mCodecPrivateData;
    }

    @Implementation
    protected static int getSampleCount(final ByteBuffer fragmentData, final int fragmentLength,
            final int behaviorFlags) {
        return get(fragmentData, fragmentLength).mSizes.size();
    }

    @Implementation
    protected static EventMessage[] getEventMessages(final ByteBuffer fragmentData, final int fragmentLength,
            final int behaviorFlags) {
        final ParsedFragment fragment = get(fragmentData, fragmentLength);
        if (fragment.mEmsgBoxes.isEmpty()) {
            return null;
        }
        final List<EventMessage> messages = new ArrayList<>();
        for (final int[] box : fragment.mEmsgBoxes) {
            final int body = box[0] + 8;
            final int end = box[0] + box[1];
            final int version = fragmentData.get(body) & 0xff;
            int offset = body + 4;
            final String scheme;
            final String value;
            final long timescale;
            final long delta;
            final long duration;
            final long id;
            if (version == 0) {
                scheme = cString(fragmentData, offset);
                offset += scheme.length() + 1;
                value = cString(fragmentData, offset);
                offset += value.length() + 1;
                timescale = uint32(fragmentData, offset);
                delta = uint32(fragmentData, offset + 4);
                duration = uint32(fragmentData, offset + 8);
                id = uint32(fragmentData, offset + 12);
                offset += 16;
            } else {
                timescale = uint32(fragmentData, offset);
                // Version 1 carries an absolute time: the delta is counted from the fragment's decode time.
                delta = fragmentData.getLong(offset + 4) - fragment.mBaseMediaDecodeTime;
                duration = uint32(fragmentData, offset + 12);
                id = uint32(fragmentData, offset + 16);
                offset += 20;
                scheme = cString(fragmentData, offset);
                offset += scheme.length() + 1;
                value = cString(fragmentData, offset);
                offset += value.length() + 1;
            }
            messages.add(new EventMessage((int) id, scheme, value, slice(fragmentData, offset, end - offset),
                    (int) timescale, (int) delta, (int) duration));
        }
        return messages.toArray(new EventMessage[0]);
    }

    private static String cString(final ByteBuffer data, final int offset) {
        int end = offset;
        while (data.get(end) != 0) {
            end++;
        }
        final byte[] bytes = new byte[end - offset];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(offset + i);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static long getFragmentPresentationTime(final ByteBuffer fragmentData, final int fragmentLength,
            final int behaviorFlags) {
        return get(fragmentData, fragmentLength).mBaseMediaDecodeTime;
    }

    /** The sample's presentation time within the fragment: the durations before it plus its composition offset. */
    @Implementation
    protected static long getPresentationTime(final ByteBuffer fragmentData, final int fragmentLength,
            final int sampleIndex, final int behaviorFlags) {
        final ParsedFragment fragment = get(fragmentData, fragmentLength);
        long time = 0;
        for (int i = 0; i < sampleIndex; i++) {
            time += fragment.mDurations.get(i);
        }
        return time + fragment.mCompositionOffsets.get(sampleIndex);
    }

    /**
     * The sample's bytes in mdat; with {@link Mp4FragmentJni.BehaviorFlags#FLAGS_ADAPT_NALS} a copy whose 4-byte NAL
     * lengths are replaced by start codes.
     */
    @Implementation
    protected static ByteBuffer getSampleData(final ByteBuffer fragmentData, final int fragmentLength,
            final int sampleIndex, final int behaviorFlags) {
        final ParsedFragment fragment = get(fragmentData, fragmentLength);
        final ByteBuffer sample = slice(fragmentData, fragment.mOffsets.get(sampleIndex),
                fragment.mSizes.get(sampleIndex));
        if ((behaviorFlags & Mp4FragmentJni.BehaviorFlags.FLAGS_ADAPT_NALS) == 0) {
            return sample;
        }
        final ByteBuffer adapted = ByteBuffer.allocateDirect(sample.remaining());
        while (sample.remaining() > 4) {
            final int length = sample.getInt();
            adapted.putInt(1);
            for (int i = 0; i < length && sample.hasRemaining(); i++) {
                adapted.put(sample.get());
            }
        }
        adapted.flip();
        return adapted;
    }

    @Implementation
    protected static ByteBuffer getSampleEncryptionInfo(final ByteBuffer fragmentData, final int fragmentLength,
            final int sampleIndex, final int behaviorFlags) {
        // Clear media: no sample carries encryption info.
        return null;
    }

    @Implementation
    protected static int getSampleSize(final ByteBuffer fragmentData, final int fragmentLength,
            final int sampleIndex, final int behaviorFlags) {
        return get(fragmentData, fragmentLength).mSizes.get(sampleIndex);
    }

    @Implementation
    protected static long getSampleDuration(final ByteBuffer fragmentData, final int fragmentLength,
            final int sampleIndex, final int behaviorFlags) {
        return get(fragmentData, fragmentLength).mDurations.get(sampleIndex);
    }

}
