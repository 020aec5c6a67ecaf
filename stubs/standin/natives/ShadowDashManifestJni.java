// Stands in for the native DASH manifest parser of libAIVDash.so (served by no registry) behind DashManifestJni, in
// Robolectric runs. parse() reads the MPD from the bytes it is handed with the JVM's XML parser and answers with a
// handle; every node the code asks for (period, adaptation set, representation, segment template or list, segment
// durations, audio channel configuration) gets a handle of its own that maps to the parsed element, until release()
// drops the manifest's handles. Times are in the manifest time scale of DashManifestJni (hundreds of nanoseconds); a
// SegmentTemplate or SegmentList is looked up on the Representation, then the AdaptationSet, then the Period, as DASH
// inherits it. Only the natives that the app calls on the play path are here.
// Named in src/test/resources/robolectric.properties.
package standin.natives;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.smoothstream.dash.DashManifestJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

@Implements(value = DashManifestJni.class, isInAndroidSdk = false)
public class ShadowDashManifestJni {
    static final String LIBRARY_VERSION = "2.3";
    private static final long HUNDREDS_OF_NANOS_IN_A_SECOND = 10000000L;
    private static final Pattern DURATION = Pattern.compile(
            "(-)?P(?:([\\d.]+)Y)?(?:([\\d.]+)M)?(?:([\\d.]+)D)?(?:T(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?)?");

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    /** Every live handle and the node it stands for. */
    private static final Map<Long, Object> sNodes = new ConcurrentHashMap<>();

    /** A parsed MPD: its root element and the handles given out for it, which release() drops. */
    private static final class Mpd {
        final Element mElement;
        final List<Long> mHandles = new ArrayList<>();
        final Map<Element, Long> mHandleByElement = new ConcurrentHashMap<>();

        Mpd(final Element element) {
            mElement = element;
        }
    }

    /** A node of a parsed MPD. */
    private static final class NodeRef {
        final Mpd mMpd;
        final Element mElement;

        NodeRef(final Mpd mpd, final Element element) {
            mMpd = mpd;
            mElement = element;
        }
    }

    /** The chunk timing of a segment template, list or durations node, in its own time scale. */
    private static final class Timing {
        final List<Long> mTimes = new ArrayList<>();
        final List<Long> mDurations = new ArrayList<>();
        final List<Integer> mRepeats = new ArrayList<>();
        long mTimescale = 1;
    }

    private static long handleFor(final Mpd mpd, final Element element) {
        if (element == null) {
            return DashManifestJni.INVALID_HANDLE_VALUE;
        }
        synchronized (mpd) {
            final Long known = mpd.mHandleByElement.get(element);
            if (known != null) {
                return known;
            }
            final long handle = sNextHandle.getAndIncrement();
            sNodes.put(handle, new NodeRef(mpd, element));
            mpd.mHandles.add(handle);
            mpd.mHandleByElement.put(element, handle);
            return handle;
        }
    }

    private static NodeRef node(final long handle) {
        final Object node = sNodes.get(handle);
        if (!(node instanceof NodeRef)) {
            throw new IllegalStateException("No manifest node for handle " + handle);
        }
        return (NodeRef) node;
    }

    private static Mpd mpd(final long handle) {
        final Object node = sNodes.get(handle);
        if (!(node instanceof Mpd)) {
            throw new IllegalStateException("No manifest for handle " + handle);
        }
        return (Mpd) node;
    }

    private static List<Element> children(final Element parent, final String name) {
        final List<Element> found = new ArrayList<>();
        if (parent == null) {
            return found;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(localName(child))) {
                found.add((Element) child);
            }
        }
        return found;
    }

    private static String localName(final Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static Element child(final Element parent, final String name) {
        final List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Element childAt(final Element parent, final String name, final int index) {
        final List<Element> found = children(parent, name);
        return index >= 0 && index < found.size() ? found.get(index) : null;
    }

    /** The attribute, or null when the element lacks it. */
    private static String attribute(final Element element, final String name) {
        if (element == null) {
            return null;
        }
        if (element.hasAttribute(name)) {
            return element.getAttribute(name);
        }
        // Namespaced attributes such as cenc:default_KID are matched by their local name.
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            final Node attribute = element.getAttributes().item(i);
            if (name.equals(attribute.getLocalName())) {
                return attribute.getNodeValue();
            }
        }
        return null;
    }

    /** The attribute on the representation, else on its adaptation set (DASH's common attributes). */
    private static String inherited(final Element representation, final String name) {
        final String own = attribute(representation, name);
        if (own != null || !(representation.getParentNode() instanceof Element)) {
            return own;
        }
        return attribute((Element) representation.getParentNode(), name);
    }

    private static long longAttribute(final Element element, final String name, final long fallback) {
        final String value = attribute(element, name);
        return value == null || value.isEmpty() ? fallback : Long.parseLong(value.trim());
    }

    private static String text(final Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    /** An xs:duration such as "PT6.0S" in hundreds of nanoseconds; 0 when absent. */
    static long durationAttribute(final Element element, final String name) {
        final String value = attribute(element, name);
        if (value == null || value.isEmpty()) {
            return 0;
        }
        final Matcher matcher = DURATION.matcher(value.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a duration: " + value);
        }
        final double[] seconds = {365.25 * 86400, 30.4375 * 86400, 86400, 3600, 60, 1};
        double total = 0;
        for (int i = 0; i < seconds.length; i++) {
            final String part = matcher.group(i + 2);
            if (part != null) {
                total += Double.parseDouble(part) * seconds[i];
            }
        }
        final long hundredsOfNanos = Math.round(total * HUNDREDS_OF_NANOS_IN_A_SECOND);
        return matcher.group(1) != null ? -hundredsOfNanos : hundredsOfNanos;
    }

    /** The BaseURL child's text, or null. */
    private static String baseUrl(final Element element) {
        return text(child(element, "BaseURL"));
    }

    /** The segment template or list of a representation: its own, else its adaptation set's, else its period's. */
    private static Element segmentElement(final Element representation, final String name) {
        for (Node level = representation; level instanceof Element; level = level.getParentNode()) {
            final Element found = child((Element) level, name);
            if (found != null) {
                return found;
            }
            if ("Period".equals(localName(level))) {
                break;
            }
        }
        return null;
    }

    /** Expands a SegmentTimeline's S entries (t, d, r) into one time and duration a chunk. */
    private static Timing timeline(final Element timelineParent, final long mediaPresentationDuration) {
        final Timing timing = new Timing();
        timing.mTimescale = longAttribute(timelineParent, "timescale", 1);
        final Element timeline = child(timelineParent, "SegmentTimeline");
        long time = 0;
        if (timeline != null) {
            final List<Element> entries = children(timeline, "S");
            for (int i = 0; i < entries.size(); i++) {
                final Element entry = entries.get(i);
                time = longAttribute(entry, "t", time);
                final long duration = longAttribute(entry, "d", 0);
                long repeat = longAttribute(entry, "r", 0);
                if (repeat < 0) {
                    // A negative repeat runs to the next entry's time, or to the end of the presentation.
                    final long end = i + 1 < entries.size() && attribute(entries.get(i + 1), "t") != null
                            ? longAttribute(entries.get(i + 1), "t", 0)
                            : mediaPresentationDuration * timing.mTimescale / HUNDREDS_OF_NANOS_IN_A_SECOND;
                    repeat = duration > 0 ? (end - time + duration - 1) / duration - 1 : 0;
                }
                timing.mRepeats.add((int) repeat);
                for (long r = 0; r <= repeat; r++) {
                    timing.mTimes.add(time);
                    timing.mDurations.add(duration);
                    time += duration;
                }
            }
        } else if (attribute(timelineParent, "duration") != null) {
            // A fixed @duration: as many chunks as cover the presentation, or as the list has segments.
            final long duration = longAttribute(timelineParent, "duration", 0);
            final int segmentUrls = children(timelineParent, "SegmentURL").size();
            final long count = segmentUrls > 0 ? segmentUrls : duration <= 0 ? 0
                    : (mediaPresentationDuration * timing.mTimescale / HUNDREDS_OF_NANOS_IN_A_SECOND + duration - 1)
                            / duration;
            for (long i = 0; i < count; i++) {
                timing.mTimes.add(time);
                timing.mDurations.add(duration);
                time += duration;
            }
            timing.mRepeats.add((int) count - 1);
        }
        return timing;
    }

    private static Timing timing(final long handle) {
        final NodeRef ref = node(handle);
        final Element node = ref.mElement;
        final Element parent = "SegmentDurations".equals(localName(node)) && child(node, "SegmentTimeline") == null
                ? null : node;
        if (parent == null) {
            // A SegmentDurations element lists S entries directly.
            final Timing timing = new Timing();
            timing.mTimescale = longAttribute(node, "timescale", 1);
            long time = 0;
            for (final Element entry : children(node, "S")) {
                time = longAttribute(entry, "t", time);
                final long duration = longAttribute(entry, "d", 0);
                final long repeat = Math.max(0, longAttribute(entry, "r", 0));
                timing.mRepeats.add((int) repeat);
                for (long r = 0; r <= repeat; r++) {
                    timing.mTimes.add(time);
                    timing.mDurations.add(duration);
                    time += duration;
                }
            }
            return timing;
        }
        return timeline(parent, durationAttribute(ref.mMpd.mElement, "mediaPresentationDuration"));
    }

    // The manifest.

    @Implementation
    protected static String getNativeLibraryVersion() {
        return LIBRARY_VERSION;
    }

    @Implementation
    protected static String getNativeCodeCompileTime() {
        return "stand-in";
    }

    @Implementation
    protected static long parse(final ByteBuffer manifestByteBuffer, final int manifestSizeInBytes,
            final int flagBitfield) throws ContentException {
        final byte[] bytes = new byte[manifestSizeInBytes];
        for (int i = 0; i < manifestSizeInBytes; i++) {
            bytes[i] = manifestByteBuffer.get(i);
        }
        final Document document;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        } catch (final Exception e) {
            throw new ContentException(ContentException.ContentError.FAILED_TO_PARSE_MANIFEST,
                    "Manifest is not well-formed XML: " + e.getMessage(), e);
        }
        final Element root = document.getDocumentElement();
        if (!"MPD".equals(localName(root))) {
            throw new ContentException(ContentException.ContentError.FAILED_TO_PARSE_MANIFEST,
                    "Manifest root is " + localName(root) + ", not MPD");
        }
        if ((flagBitfield & DashManifestJni.BehaviorFlags.MANIFEST_FLAGS_VALIDATE_OBJECT_GRAPH) != 0) {
            for (final Element period : children(root, "Period")) {
                for (final Element set : children(period, "AdaptationSet")) {
                    if (children(set, "Representation").isEmpty()) {
                        throw new ContentException(ContentException.ContentError.FAILED_TO_PARSE_MANIFEST,
                                "AdaptationSet without Representation");
                    }
                }
            }
        }
        final Mpd mpd = new Mpd(root);
        final long handle = sNextHandle.getAndIncrement();
        sNodes.put(handle, mpd);
        mpd.mHandles.add(handle);
        return handle;
    }

    @Implementation
    protected static void release(final long manifestAddress) {
        final Object node = sNodes.get(manifestAddress);
        if (node instanceof Mpd) {
            synchronized (node) {
                for (final Long handle : ((Mpd) node).mHandles) {
                    sNodes.remove(handle);
                }
            }
        }
    }

    @Implementation
    protected static String getMpdAvailabilityStartTime(final long manifestAddress) {
        return attribute(mpd(manifestAddress).mElement, "availabilityStartTime");
    }

    @Implementation
    protected static long getMpdMediaPresentationDuration(final long manifestAddress) {
        return durationAttribute(mpd(manifestAddress).mElement, "mediaPresentationDuration");
    }

    @Implementation
    protected static int getMpdType(final long manifestAddress) {
        return "dynamic".equals(attribute(mpd(manifestAddress).mElement, "type")) ? 1 : 0;
    }

    @Implementation
    protected static long getMpdSuggestedPresentationDelay(final long manifestAddress) {
        return durationAttribute(mpd(manifestAddress).mElement, "suggestedPresentationDelay");
    }

    @Implementation
    protected static long getMpdMinimumUpdatePeriod(final long manifestAddress) {
        return durationAttribute(mpd(manifestAddress).mElement, "minimumUpdatePeriod");
    }

    @Implementation
    protected static long getMpdTimeShiftBufferDepth(final long manifestAddress) {
        return durationAttribute(mpd(manifestAddress).mElement, "timeShiftBufferDepth");
    }

    @Implementation
    protected static String getMpdBaseUrl(final long manifestAddress) {
        return baseUrl(mpd(manifestAddress).mElement);
    }

    @Implementation
    protected static long getMpdPeriod(final long manifestAddress, final int offset) {
        final Mpd mpd = mpd(manifestAddress);
        return handleFor(mpd, childAt(mpd.mElement, "Period", offset));
    }

    @Implementation
    protected static int getMpdPeriodCount(final long manifestAddress) {
        return children(mpd(manifestAddress).mElement, "Period").size();
    }

    /**
     * True for a manifest whose segment templates name their chunks by a pattern alone ($Number$ or $Time$ with a
     * fixed @duration), without a SegmentTimeline.
     */
    @Implementation
    protected static boolean getMpdIsPattermTemplateManifest(final long manifestAddress) {
        boolean pattern = false;
        for (final Element period : children(mpd(manifestAddress).mElement, "Period")) {
            for (final Element set : children(period, "AdaptationSet")) {
                for (final Element representation : children(set, "Representation")) {
                    final Element template = segmentElement(representation, "SegmentTemplate");
                    if (template == null || child(template, "SegmentTimeline") != null) {
                        return false;
                    }
                    pattern = true;
                }
            }
        }
        return pattern;
    }

    /** The PSSH (base 64) of the first ContentProtection of the scheme, in the manifest's first period; else null. */
    @Implementation
    protected static String getPssh(final long manifestHandle, final boolean isPlayReady, final boolean flag) {
        final String scheme = isPlayReady ? "9a04f079-9840-4286-ab92-e65be0885f95"
                : "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
        for (final Element period : children(mpd(manifestHandle).mElement, "Period")) {
            for (final Element set : children(period, "AdaptationSet")) {
                for (final Element protection : children(set, "ContentProtection")) {
                    final String uri = attribute(protection, "schemeIdUri");
                    if (uri != null && uri.toLowerCase(Locale.US).contains(scheme)) {
                        final Element pssh = child(protection, "pssh");
                        final String value = pssh != null ? text(pssh) : text(child(protection, "pro"));
                        if (value != null && !value.isEmpty()) {
                            return value;
                        }
                    }
                }
            }
        }
        return null;
    }

    // Periods.

    @Implementation
    protected static String getPeriodId(final long periodHandle) {
        return attribute(node(periodHandle).mElement, "id");
    }

    @Implementation
    protected static long getPeriodStart(final long periodHandle) {
        return durationAttribute(node(periodHandle).mElement, "start");
    }

    @Implementation
    protected static String getPeriodBaseUrl(final long periodAddress) {
        return baseUrl(node(periodAddress).mElement);
    }

    @Implementation
    protected static long getPeriodAdaptationSet(final long periodAddress, final int offset) {
        final NodeRef period = node(periodAddress);
        return handleFor(period.mMpd, childAt(period.mElement, "AdaptationSet", offset));
    }

    @Implementation
    protected static int getPeriodAdaptationSetCount(final long periodAddress) {
        return children(node(periodAddress).mElement, "AdaptationSet").size();
    }

    @Implementation
    protected static int getPeriodSupplementalPropertyCount(final long periodAddress) {
        return children(node(periodAddress).mElement, "SupplementalProperty").size();
    }

    // Adaptation sets.

    @Implementation
    protected static int getAdaptationSetProtectionCount(final long adaptationSetAddress) {
        return children(node(adaptationSetAddress).mElement, "ContentProtection").size();
    }

    /**
     * The chunk timing that a segment-list stream is indexed by: the adaptation set's SegmentDurations element, else
     * the segment list of its first representation; 0 when it has neither.
     */
    @Implementation
    protected static long getAdaptationSetSegmentDurations(final long adaptationSetAddress) {
        final NodeRef set = node(adaptationSetAddress);
        Element durations = child(set.mElement, "SegmentDurations");
        if (durations == null) {
            final Element first = child(set.mElement, "Representation");
            durations = first == null ? null : segmentElement(first, "SegmentList");
        }
        return handleFor(set.mMpd, durations);
    }

    @Implementation
    protected static long getAdaptationSetRepresentation(final long streamAddress, final int offset) {
        final NodeRef set = node(streamAddress);
        return handleFor(set.mMpd, childAt(set.mElement, "Representation", offset));
    }

    @Implementation
    protected static int getAdaptationSetRepresentationCount(final long streamAddress) {
        return children(node(streamAddress).mElement, "Representation").size();
    }

    /** The audio track's id: the adaptation set's @id. */
    @Implementation
    protected static String getAdaptationSetAudioTrackId(final long adaptationSetHandle) {
        return attribute(node(adaptationSetHandle).mElement, "id");
    }

    @Implementation
    protected static String getAdaptationSetLanguage(final long adaptationSetHandle) {
        return attribute(node(adaptationSetHandle).mElement, "lang");
    }

    /** The adaptation set's @mimeType, else its first representation's. */
    @Implementation
    protected static String getAdaptationSetMimeType(final long adaptationSetHandle) {
        final Element set = node(adaptationSetHandle).mElement;
        final String own = attribute(set, "mimeType");
        if (own != null) {
            return own;
        }
        final String first = attribute(child(set, "Representation"), "mimeType");
        return first == null ? "" : first;
    }

    @Implementation
    protected static String getAdaptationSetBaseUrl(final long adaptationSetHandle) {
        return baseUrl(node(adaptationSetHandle).mElement);
    }

    /** The picture aspect ratio (@par), e.g. "16:9". */
    @Implementation
    protected static String getAdaptationSetAspectRatio(final long adaptationSetHandle) {
        return attribute(node(adaptationSetHandle).mElement, "par");
    }

    // Chunks of a stream, by chunk index and the bitrate (@bandwidth) of the representation.

    private static Element representationByBitrate(final NodeRef set, final int bitrate) {
        final List<Element> representations = children(set.mElement, "Representation");
        for (final Element representation : representations) {
            if (longAttribute(representation, "bandwidth", -1) == bitrate) {
                return representation;
            }
        }
        return representations.isEmpty() ? null : representations.get(0);
    }

    /**
     * The chunk's size: its media range in a segment list; 0 (not known from the manifest) for a chunk of a segment
     * template, whose file is fetched whole.
     */
    @Implementation
    protected static long getFragmentSize(final long streamAddress, final int chunkIndex, final int bitrate) {
        final Element representation = representationByBitrate(node(streamAddress), bitrate);
        final Element list = representation == null ? null : segmentElement(representation, "SegmentList");
        if (list == null) {
            return 0;
        }
        final long[] range = range(childAt(list, "SegmentURL", chunkIndex), "mediaRange");
        return range == null ? 0 : range[1] - range[0] + 1;
    }

    private static long[] range(final Element element, final String name) {
        final String range = attribute(element, name);
        if (range == null || !range.contains("-")) {
            return null;
        }
        final String[] parts = range.split("-");
        return new long[] {Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim())};
    }

    // Representations.

    @Implementation
    protected static long getRepresentationSegmentList(final long qualityLevelAddress) {
        final NodeRef representation = node(qualityLevelAddress);
        return handleFor(representation.mMpd, segmentElement(representation.mElement, "SegmentList"));
    }

    @Implementation
    protected static long getRepresentationSegmentTemplate(final long qualityLevelAddress) {
        final NodeRef representation = node(qualityLevelAddress);
        return handleFor(representation.mMpd, segmentElement(representation.mElement, "SegmentTemplate"));
    }

    @Implementation
    protected static String getRepresentationBaseUrl(final long qualityLevelAddress) {
        return baseUrl(node(qualityLevelAddress).mElement);
    }

    @Implementation
    protected static String getRepresentationFrameRate(final long qualityLevelAddress) {
        return inherited(node(qualityLevelAddress).mElement, "frameRate");
    }

    /** The hex codec private data of a representation that carries it (@codecPrivateData); else null. */
    @Implementation
    protected static String getRepresentationCodecPrivateData(final long qualityLevelAddress) {
        return inherited(node(qualityLevelAddress).mElement, "codecPrivateData");
    }

    @Implementation
    protected static int getRepresentationHeight(final long qualityLevelAddress) {
        final String height = inherited(node(qualityLevelAddress).mElement, "height");
        return height == null ? 0 : Integer.parseInt(height.trim());
    }

    @Implementation
    protected static int getRepresentationWidth(final long qualityLevelAddress) {
        final String width = inherited(node(qualityLevelAddress).mElement, "width");
        return width == null ? 0 : Integer.parseInt(width.trim());
    }

    @Implementation
    protected static int getRepresentationBandwidth(final long qualityLevelAddress) {
        return (int) longAttribute(node(qualityLevelAddress).mElement, "bandwidth", 0);
    }

    @Implementation
    protected static int getRepresentationSupplementalPropertyCount(final long qualityLevelAddress) {
        return children(node(qualityLevelAddress).mElement, "SupplementalProperty").size();
    }

    @Implementation
    protected static int getRepresentationAudioSamplingRate(final long qualityLevelAddress) {
        final String rate = inherited(node(qualityLevelAddress).mElement, "audioSamplingRate");
        return rate == null ? 0 : Integer.parseInt(rate.trim());
    }

    @Implementation
    protected static String getRepresentationCodecs(final long qualityLevelAddress) {
        return inherited(node(qualityLevelAddress).mElement, "codecs");
    }

    @Implementation
    protected static long getRepresentationAudioChannelConfiguration(final long qualityLevelAddress) {
        final NodeRef representation = node(qualityLevelAddress);
        Element configuration = child(representation.mElement, "AudioChannelConfiguration");
        if (configuration == null && representation.mElement.getParentNode() instanceof Element) {
            configuration = child((Element) representation.mElement.getParentNode(), "AudioChannelConfiguration");
        }
        return handleFor(representation.mMpd, configuration);
    }

    @Implementation
    protected static String getAudioChannelConfigurationValue(final long audioChannelConfigurationHandle) {
        return attribute(node(audioChannelConfigurationHandle).mElement, "value");
    }

    // Segment templates.

    @Implementation
    protected static String getSegmentTemplateMedia(final long segmentTemplateHandle) {
        final String media = attribute(node(segmentTemplateHandle).mElement, "media");
        return media == null ? "" : media;
    }

    @Implementation
    protected static String getSegmentTemplateInitialization(final long segmentTemplateHandle) {
        final String initialization = attribute(node(segmentTemplateHandle).mElement, "initialization");
        return initialization == null ? "" : initialization;
    }

    @Implementation
    protected static int getSegmentTemplateTimescale(final long segmentTemplateHandle) {
        return (int) longAttribute(node(segmentTemplateHandle).mElement, "timescale", 1);
    }

    @Implementation
    protected static int getSegmentTemplateStartNumber(final long segmentTemplateHandle) {
        return (int) longAttribute(node(segmentTemplateHandle).mElement, "startNumber", 1);
    }

    /** The number of chunks, once the timeline's repeats are expanded. */
    @Implementation
    protected static int getSegmentTimelineChunkCount(final long segmentTemplateHandle) {
        return timing(segmentTemplateHandle).mTimes.size();
    }

    @Implementation
    protected static long getSegmentTimelineTime(final long segmentTemplateHandle, final int index) {
        return timing(segmentTemplateHandle).mTimes.get(index);
    }

    /** The template's @presentationTimeOffset, which every chunk of it shares. */
    @Implementation
    protected static long getSegmentTimelineTimeOffset(final long segmentTemplateHandle, final int index) {
        return longAttribute(node(segmentTemplateHandle).mElement, "presentationTimeOffset", 0);
    }

    @Implementation
    protected static int getSegmentTimelineDuration(final long segmentTemplateHandle, final int index) {
        return timing(segmentTemplateHandle).mDurations.get(index).intValue();
    }
}
