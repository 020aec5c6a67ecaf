package com.amazon.avod.qos.metrics;

import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.internal.metrics.Metrics;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder object used to create {@link Metrics} instances.
 */
public class MetricsBuilder {

    /**
     * Every field is public and starts as null, so a value that is never set reaches Metrics as
     * null, not as zero or false. Code may write a field directly, which skips setter rules such
     * as the first-value guard on urlSetId. The fields are plain and unsynchronized, so one
     * builder should be filled and built from one thread at a time.
     */
    public Number avgBandwidth;
    public String bitrateConsumption;
    public String bufferFullnesses;
    public String downloadParameters;
    public String downloadSessionId;
    public String downloadTimes;
    public Number downshiftCount;
    public String errorMessage;
    public Number errorSeverity;
    public String errorUserAction;
    public Number ffCount;
    public String fragmentBandwidths;
    public String fragments;
    public String maxBufferSizes;
    public String streamingParameters;
    public Number timeSpentPaused;
    public Number upshiftCount;
    public Number rewCount;
    public String streamingSessionId;
    public String contentType;
    public String deliveryType;
    public Number droppedFrames;
    public Number errorCount;
    public String language;
    public Number pauseCount;
    public Number timeSpentBuffering;
    public Number videoDuration;
    public String cdn;
    public String clientVersion;
    public String eventSubtype;
    public String eventType;
    public String manufacturer;
    public String modelName;
    public String playbackSettingsId;
    public String primitiveSessionId;
    public Number stddevBandwidth;
    public Number stddevBufferFullness;
    public Number stddevDownloadTime;
    public Number stddevFragmentBitrate;
    public Number stddevMaxBufferSize;
    public String userWatchSessionId;
    /**
     * Guava's ImmutableMap cannot be changed after it is handed in, so the tags stay as given
     * until the field is replaced. Null is accepted and clears them.
     */
    public ImmutableMap<String, QosReportingTag<?>> customTags;
    public Number bufferSize;
    /**
     * Boxed so an unset time stays null. The setter takes a primitive long, so once set, the value
     * cannot be cleared back to null through it.
     */
    public Long currentTime;
    public Number droppedFrameCount;
    public Number bufferCount;
    public Number eventDuration;
    public Number playbackBufferFullTimeSec;
    public Boolean timedTextAvailableForTitle;
    public Boolean trickPlayAvailableForTitle;
    public Boolean xrayEnabledForTitle;
    public Boolean xrayEnabledForUser;
    public String connectionType;
    public String chipset;
    public String serverId;
    public Number streamingBitRate;
    public Number signalStrength;
    public String playbackAuthorityId;
    public String sourceEventType;
    public String sourceSystem;
    public Long sessionStartTime;
    public Long sessionEndTime;
    public String referringUrl;
    public Number bytesStreamed;
    public Number millisecondsStreamed;
    /**
     * Guarded by urlSetId(): once it holds a non-null value, further calls are ignored.
     * newUrlSetId below has no guard and always holds the latest value passed.
     */
    public String urlSetId;
    public String newUrlSetId;
    public Number avgFrameRate;
    public Number avgStreamingFrameRate;
    public Number stddevFrameRate;
    public String firmwareVersion;
    public String clientMode;
    public Number downloadBandwidth;
    public Number avgBufferFullness;
    public String operatingSystem;
    public Number avgMaxBufferSize;
    public Number avgDownloadTime;
    public Number avgFragmentBitrate;
    public Number clientHeight;
    public Number clientWidth;
    public Number screenHeight;
    public Number screenWidth;
    public Number fromBitrate;
    public Number toBitrate;
    public String fromAdaptationSet;
    public String toAdaptationSet;
    public Number fromTimecode;
    public Number toTimecode;
    public Number newBitrate;
    public Number adBitrate;
    public String url;
    public String note;
    public String adId;
    public Boolean asinOwned;
    /**
     * There is no setter for this field. build() overwrites it on every call, so any value written
     * here directly is lost.
     */
    public Long eventTimestamp;
    public String attributionTag;
    public String titleId;
    public String userClickAction;

    /**
     * @param cdn The name of the CDN the customer is streaming content from.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder cdn(final String cdn) {
        // Like every setter here, this overwrites any earlier value and returns this for chaining.
        // urlSetId is the only setter that keeps the first value instead.
        this.cdn = cdn;
        return this;
    }

    /**
     * @param contentType MPEG DASH Platform. Valid values: “file_mp4”, “HLS”, “DASH”, “SMOOTH_STREAMING”
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder contentType(final String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * @param currentTime The current time and date on the device associated with the PRS event.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder currentTime(final long currentTime) {
        // The long is autoboxed to Long. This value is independent of eventTimestamp, which
        // build() always sets from the clock.
        this.currentTime = currentTime;
        return this;
    }

    /**
     * @param customTags the custom tags map
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder customTags(final ImmutableMap<String, QosReportingTag<?>> customTags) {
        // Replaces the whole map; tags from an earlier call are not merged in.
        this.customTags = customTags;
        return this;
    }

    /**
     * @param eventType Valid values: “low_severity_error”, “METRIC”, “error_fatal”,
     *            “error_nonfatal” This value specifies if the logged PRS event is an error.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder eventType(final String eventType) {
        this.eventType = eventType;
        return this;
    }

    /**
     * @param language Currently playing language
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder language(final String language) {
        this.language = language;
        return this;
    }

    /**
     * @param modelName The model name of the device
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder modelName(final String modelName) {
        this.modelName = modelName;
        return this;
    }

    /**
     * @param playbackSettingsId The SettingId of the settings that are used by each customer per watch session.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder playbackSettingsId(final String playbackSettingsId) {
        this.playbackSettingsId = playbackSettingsId;
        return this;
    }

    /**
     * @param userWatchSessionId This value shows the Watch session id the customer used during their watch session.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder userWatchSessionId(final String userWatchSessionId) {
        this.userWatchSessionId = userWatchSessionId;
        return this;
    }

    /**
     * @param adBitrate The bitrate of the ad video used in the watch session.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder adBitrate(final int adBitrate) {
        // Takes a primitive int that is autoboxed to Integer in the Number field. This setter
        // cannot clear the value to null, and a caller passing a null Integer gets a
        // NullPointerException on unboxing.
        this.adBitrate = adBitrate;
        return this;
    }

    /**
     * @param adId the Id of the ad video used in the watch session.
     * @return {@link MetricsBuilder}
     */
    @Nonnull
    public MetricsBuilder adId(@Nullable final String adId) {
        // Null is accepted and clears any earlier ad id.
        this.adId = adId;
        return this;
    }

    /**
     * @param avgBandwidth The average bandwidth used during the watch session. (unit -- kbps)
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder avgBandwidth(final Number avgBandwidth) {
        // Any Number subclass is stored exactly as passed, with no conversion. An Integer 1500 and
        // a Double 1500.0 both fit but stay different types.
        this.avgBandwidth = avgBandwidth;
        return this;
    }

    /**
     * @param avgBufferFullness The average size of the buffer for the file mp4/HLS content
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder avgBufferFullness(final Number avgBufferFullness) {
        this.avgBufferFullness = avgBufferFullness;
        return this;
    }

    /**
     * @param avgDownloadTime The average download time for the file mp4/HLS content, measured in seconds
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder avgDownloadTime(final Number avgDownloadTime) {
        this.avgDownloadTime = avgDownloadTime;
        return this;
    }

    /**
     * @param avgFragmentBitrate The average bitrate of all fragments played back for the file mp4/HLS content
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder avgFragmentBitrate(final Number avgFragmentBitrate) {
        this.avgFragmentBitrate = avgFragmentBitrate;
        return this;
    }

    /**
     * @param avgFrameRate The average rate of frames per second as calculated by the QOS metrics provider
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder avgFrameRate(final Number avgFrameRate) {
        this.avgFrameRate = avgFrameRate;
        return this;
    }

    /**
     * @param avgMaxBufferSize The average maximum size of the buffer for the file mp4/HLS content
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder avgMaxBufferSize(final Number avgMaxBufferSize) {
        this.avgMaxBufferSize = avgMaxBufferSize;
        return this;
    }

    /**
     * @param avgStreamingFrameRate The Average rate of frames per second as calculated by the device or application
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder avgStreamingFrameRate(final Number avgStreamingFrameRate) {
        this.avgStreamingFrameRate = avgStreamingFrameRate;
        return this;
    }

    /**
     * @param bitrateConsumption The bitrates consumed for MPEG DASH streaming content, measured in Kbps.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder bitrateConsumption(final String bitrateConsumption) {
        this.bitrateConsumption = bitrateConsumption;
        return this;
    }

    /**
     * @param bufferCount A count of the number of times for the file mp4/HLS content a manifest file was fully
     *            requested. This value can be greater than 1 because of successive manifest requests in the cache.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder bufferCount(final Number bufferCount) {
        this.bufferCount = bufferCount;
        return this;
    }

    /**
     * @param bufferFullnesses the size of the buffer as MPEG DASH content is being consumed by the client device.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder bufferFullnesses(final String bufferFullnesses) {
        this.bufferFullnesses = bufferFullnesses;
        return this;
    }

    /**
     * @param bufferSize The measurement of the buffer for the DASH content
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder bufferSize(final Number bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    /**
     * Stamps the event with the current time and builds the metrics.
     *
     * @return {@link Metrics}
     */
    public Metrics build() {
        // The time is wall-clock milliseconds since the epoch, read when build() runs rather than
        // when the setters were called. Each call stamps again, so building twice from one
        // builder, say 5 ms apart, gives timestamps about 5 apart. The field is written before the
        // constructor call so that the Metrics being built sees it.
        this.eventTimestamp = System.currentTimeMillis();
        // Metrics receives this builder itself, with every field as it stands at this point.
        return new Metrics(this);
    }

    /**
     * @param bytesStreamed The total amount of bytes downloaded for the file mp4/HLS content.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder bytesStreamed(final Number bytesStreamed) {
        this.bytesStreamed = bytesStreamed;
        return this;
    }

    /**
     * @param chipset The device chipset number.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder chipset(final String chipset) {
        this.chipset = chipset;
        return this;
    }

    /**
     * @param clientHeight The height of the media player, measured in pixels
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder clientHeight(final Number clientHeight) {
        this.clientHeight = clientHeight;
        return this;
    }

    /**
     * @param clientMode Type of viewport
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder clientMode(final String clientMode) {
        this.clientMode = clientMode;
        return this;
    }

    /**
     * @param clientVersion The app version
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder clientVersion(final String clientVersion) {
        this.clientVersion = clientVersion;
        return this;
    }

    /**
     * @param clientWidth The width of the media player, measured in pixels
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder clientWidth(final Number clientWidth) {
        this.clientWidth = clientWidth;
        return this;
    }

    /**
     * @param connectionType Valid values: 0 -- Cellular, 1 -- Wi-Fi, 2 -- Carrier Wi-Fi, 3 -- Carrier Wired, 4 --
     *            Wired. This value specifies the customer’s connection type during the watch session.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder connectionType(final String connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    /**
     * @param deliveryType MPEG DASH Platform. Valid values: “file_mp4”, “HLS”, “DASH”, “SMOOTH_STREAMING”
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder deliveryType(final String deliveryType) {
        // deliveryType is a separate field from contentType even though both list the same values.
        // Setting one does not fill the other.
        this.deliveryType = deliveryType;
        return this;
    }

    /**
     * @param downloadBandwidth The maximum download bandwidth for the file mp4/HLS content measured in kbps.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder downloadBandwidth(final Number downloadBandwidth) {
        this.downloadBandwidth = downloadBandwidth;
        return this;
    }

    /**
     * @param downloadParameters The download parameter as MPEG DASH content is being consumed by the client device.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder downloadParameters(final String downloadParameters) {
        this.downloadParameters = downloadParameters;
        return this;
    }

    /**
     * @param downloadSessionId An ID for a specific customer selected download (offline playback).
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder downloadSessionId(final String downloadSessionId) {
        this.downloadSessionId = downloadSessionId;
        return this;
    }

    /**
     * @param downloadTimes The time the fragment downloaded as MPEG DASH content is being consumed by the client
     *            device.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder downloadTimes(final String downloadTimes) {
        this.downloadTimes = downloadTimes;
        return this;
    }

    /**
     * @param downshiftCount The total number of down-shift events for the file mp4/HLS content.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder downshiftCount(final Number downshiftCount) {
        this.downshiftCount = downshiftCount;
        return this;
    }

    /**
     * @param droppedFrames The total count of dropped frames as calculated by the client player.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder droppedFrames(final Number droppedFrames) {
        // droppedFrames and droppedFrameCount are separate fields with the same description.
        // Setting one leaves the other as it was.
        this.droppedFrames = droppedFrames;
        return this;
    }

    /**
     * @param droppedFrameCount The total count of dropped frames as calculated by the client player.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder droppedFrameCount(final Number droppedFrameCount) {
        // Writes droppedFrameCount only; the droppedFrames field is untouched.
        this.droppedFrameCount = droppedFrameCount;
        return this;
    }

    /**
     * @param errorCount The number of error events for MPEG DASH streaming content.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder errorCount(final Number errorCount) {
        this.errorCount = errorCount;
        return this;
    }

    /**
     * @param errorMessage The error message of the PRS event.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder errorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    /**
     * @param errorSeverity The error severity of the PRS event.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder errorSeverity(final Number errorSeverity) {
        this.errorSeverity = errorSeverity;
        return this;
    }

    /**
     * @param errorUserAction The action taken to trigger an error on the screen.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder errorUserAction(final String errorUserAction) {
        this.errorUserAction = errorUserAction;
        return this;
    }

    /**
     * @param eventDuration duration of event
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder eventDuration(final Number eventDuration) {
        this.eventDuration = eventDuration;
        return this;
    }

    /**
     * @param eventSubtype The name of the PRS event.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder eventSubtype(final String eventSubtype) {
        this.eventSubtype = eventSubtype;
        return this;
    }

    /**
     * @param ffCount The total number of fast forward events for the file mp4/HLS content.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder ffCount(final int ffCount) {
        // Primitive int, as with adBitrate: boxed to Integer and never cleared to null through
        // this setter.
        this.ffCount = ffCount;
        return this;
    }

    /**
     * @param firmwareVersion The device firmware version.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder firmwareVersion(final String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    /**
     * @param fragmentBandwidths The Average download bandwidth of fragments as a simple concatenated list for the file
     *            mp4/HLS content. (Units -- bps)
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder fragmentBandwidths(final String fragmentBandwidths) {
        this.fragmentBandwidths = fragmentBandwidths;
        return this;
    }

    /**
     * @param fragments The Simple concatenated list containing track, bitrate and start time of fragment at every
     *            pitstop for the file mp4/HLS content.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder fragments(final String fragments) {
        this.fragments = fragments;
        return this;
    }

    /**
     * @param fromAdaptationSet The adaptation set switched from
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder fromAdaptationSet(final String fromAdaptationSet) {
        this.fromAdaptationSet = fromAdaptationSet;
        return this;
    }

    /**
     * @param fromBitrate The bitrate switched from
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder fromBitrate(final Number fromBitrate) {
        // fromBitrate and toBitrate are set independently. Nothing requires both or checks their
        // order.
        this.fromBitrate = fromBitrate;
        return this;
    }

    /**
     * @param fromTimecode The timecode the event started at
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder fromTimecode(final Number fromTimecode) {
        // fromTimecode and toTimecode are independent fields. No check keeps from before to.
        this.fromTimecode = fromTimecode;
        return this;
    }

    /**
     * @param maxBufferSizes The maximum size of the buffer for the file mp4/HLS content
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder maxBufferSizes(final String maxBufferSizes) {
        this.maxBufferSizes = maxBufferSizes;
        return this;
    }

    /**
     * @param manufacturer The manufacturer of the device
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder manufacturer(final String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    /**
     * @param millisecondsStreamed The total time streamed, measured in milliseconds
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder millisecondsStreamed(final Number millisecondsStreamed) {
        this.millisecondsStreamed = millisecondsStreamed;
        return this;
    }

    /**
     * @param note A free-form note attached to the event
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder note(final String note) {
        this.note = note;
        return this;
    }

    /**
     * @param operatingSystem The operating system of the player (Windows, IPad OS, Android)
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder operatingSystem(final String operatingSystem) {
        this.operatingSystem = operatingSystem;
        return this;
    }

    /**
     * @param pauseCount The total number of playback pause commands in the file mp4/HLS content.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder pauseCount(final int pauseCount) {
        // Primitive int: boxed to Integer, and this setter cannot reset the field to null.
        this.pauseCount = pauseCount;
        return this;
    }

    /**
     * @param playbackAuthorityId The playback authority ID given to the customer when their device was paired to an
     *            Amazon account
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder playbackAuthorityId(final String playbackAuthorityId) {
        this.playbackAuthorityId = playbackAuthorityId;
        return this;
    }

    /**
     * @param playbackBufferFullTimeSec The total time download buffer is filled in seconds
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder playbackBufferFullTimeSec(final Number playbackBufferFullTimeSec) {
        this.playbackBufferFullTimeSec = playbackBufferFullTimeSec;
        return this;
    }

    /**
     * @param primitiveSessionId An internal ID assigned per samples uploaded in ADT.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder primitiveSessionId(final String primitiveSessionId) {
        this.primitiveSessionId = primitiveSessionId;
        return this;
    }

    /**
     * @param referringUrl The full referring URL for the webPlayer.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder referringUrl(final String referringUrl) {
        this.referringUrl = referringUrl;
        return this;
    }

    /**
     * @param rewCount The total number of rewind events for the file mp4/HLS content.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder rewCount(final int rewCount) {
        // Primitive int: boxed to Integer, and this setter cannot reset the field to null.
        this.rewCount = rewCount;
        return this;
    }

    /**
     * @param screenHeight The height of the device screen, measured in pixels
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder screenResolutionHeight(final Number screenHeight) {
        // The setter name differs from the field. It writes screenHeight.
        this.screenHeight = screenHeight;
        return this;
    }

    /**
     * @param screenWidth The width of the device screen, measured in pixels
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder screenResolutionWidth(final Number screenWidth) {
        // The setter name differs from the field. It writes screenWidth.
        this.screenWidth = screenWidth;
        return this;
    }

    /**
     * @param serverId The Amazon CDN server ID that the content is coming from
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder serverId(final String serverId) {
        this.serverId = serverId;
        return this;
    }

    /**
     * @param sessionEndTime Timestamp of when source session ended in EC2 time
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder sessionEndTime(final Long sessionEndTime) {
        // Takes a boxed Long, unlike currentTime, so null is accepted and clears an end time set
        // earlier.
        this.sessionEndTime = sessionEndTime;
        return this;
    }

    /**
     * @param sessionStartTime Timestamp of when source session started in EC2 time
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder sessionStartTime(final Long sessionStartTime) {
        // Boxed Long: null clears a start time set earlier. Nothing checks it against
        // sessionEndTime.
        this.sessionStartTime = sessionStartTime;
        return this;
    }

    /**
     * @param signalStrength The strength of the bandwidth signal
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder signalStrength(final int signalStrength) {
        // Primitive int, although the field is a Number. Null cannot be passed, so an unknown
        // strength has to be left unset.
        this.signalStrength = signalStrength;
        return this;
    }

    /**
     * @param sourceEventType The original event types provided by users in ATVClientQOS service output when populating
     *            event-type and event-subtype columns.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder sourceEventType(final String sourceEventType) {
        this.sourceEventType = sourceEventType;
        return this;
    }

    /**
     * @param sourceSystem Indicator of the actual producer of the event
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder sourceSystem(final String sourceSystem) {
        this.sourceSystem = sourceSystem;
        return this;
    }

    /**
     * @param stddevBandwidth The Standard deviation of the bandwidth used during the watch session. (unit -- kbps)
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder stddevBandwidth(final Number stddevBandwidth) {
        this.stddevBandwidth = stddevBandwidth;
        return this;
    }

    /**
     * @param stddevBufferFullness The Standard deviation of the size of the buffer for the file mp4/HLS content
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder stddevBufferFullness(final Number stddevBufferFullness) {
        this.stddevBufferFullness = stddevBufferFullness;
        return this;
    }

    /**
     * @param stddevDownloadTime The standard deviation of the download time for the file mp4/HLS content
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder stddevDownloadTime(final Number stddevDownloadTime) {
        this.stddevDownloadTime = stddevDownloadTime;
        return this;
    }

    /**
     * @param stddevFragmentBitrate The standard deviation of the bitrate of all fragments played back for the file
     *            mp4/HLS content
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder stddevFragmentBitrate(final Number stddevFragmentBitrate) {
        this.stddevFragmentBitrate = stddevFragmentBitrate;
        return this;
    }

    /**
     * @param stddevFrameRate The Standard deviation of rate of frames per second
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder stddevFrameRate(final Number stddevFrameRate) {
        this.stddevFrameRate = stddevFrameRate;
        return this;
    }

    /**
     * @param stddevMaxBufferSize The standard deviation of maximum size of the buffer for the file mp4/HLS content
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder stddevMaxBufferSize(final Number stddevMaxBufferSize) {
        this.stddevMaxBufferSize = stddevMaxBufferSize;
        return this;
    }

    /**
     * @param streamingBitRate The bitrate at which the media item streams to the client device. This value should
     *            remain consistent with the request and the delivery to the client device. Measured in kbps.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder streamingBitRate(final Number streamingBitRate) {
        this.streamingBitRate = streamingBitRate;
        return this;
    }

    /**
     * @param streamingParameters The streaming parameter as MPEG DASH content is being consumed by the client device.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder streamingParameters(final String streamingParameters) {
        this.streamingParameters = streamingParameters;
        return this;
    }

    /**
     * @param streamingSessionId An ID assigned to each streaming session.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder streamingSessionId(final String streamingSessionId) {
        this.streamingSessionId = streamingSessionId;
        return this;
    }

    /**
     * @param timeSpentBuffering The total time spent in buffering for the file mp4/HLS content.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder timeSpentBuffering(final Number timeSpentBuffering) {
        this.timeSpentBuffering = timeSpentBuffering;
        return this;
    }

    /**
     * @param timeSpentPaused The total time spent in pause state for the file mp4/HLS content.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder timeSpentPaused(final Number timeSpentPaused) {
        this.timeSpentPaused = timeSpentPaused;
        return this;
    }

    /**
     * @param timedTextAvailableForTitle boolean that indicates whether the title is text timed for the file mp4/HLS
     *            content or not.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder timedTextEnabledForTitle(final Boolean timedTextAvailableForTitle) {
        // The setter says Enabled while the field says Available; the value lands in
        // timedTextAvailableForTitle. Null clears it.
        this.timedTextAvailableForTitle = timedTextAvailableForTitle;
        return this;
    }

    /**
     * @param titleId The ASIN of the content being played during a session.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder titleId(final String titleId) {
        // Shares its field with the deprecated asin(); a later call to either replaces the other's
        // value.
        this.titleId = titleId;
        return this;
    }

    /**
     * @param adaptationSet The adaptation set switched to
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder toAdaptationSet(final String adaptationSet) {
        // The parameter drops the "to" prefix, but the value lands in toAdaptationSet, the
        // counterpart of fromAdaptationSet.
        this.toAdaptationSet = adaptationSet;
        return this;
    }

    /**
     * @param toBitrate The bitrate switched to
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder toBitrate(final Number toBitrate) {
        this.toBitrate = toBitrate;
        return this;
    }

    /**
     * @param toTimecode The timecode the event ended at
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder toTimecode(final Number toTimecode) {
        this.toTimecode = toTimecode;
        return this;
    }

    /**
     * @param trickPlayAvailableForTitle boolean that indicates whether trick play is available for the file mp4/HLS
     *            content or not.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder trickPlayEnabledForTitle(final Boolean trickPlayAvailableForTitle) {
        // The value lands in trickPlayAvailableForTitle despite the Enabled in the method name.
        // Null clears it.
        this.trickPlayAvailableForTitle = trickPlayAvailableForTitle;
        return this;
    }

    /**
     * @param upshiftCount The total number of up-shift events for the file mp4/HLS content.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder upshiftCount(final Number upshiftCount) {
        this.upshiftCount = upshiftCount;
        return this;
    }

    /**
     * @param url The content url for the webPlayer
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder url(final String url) {
        this.url = url;
        return this;
    }

    /**
     * Only the first value set is kept.
     *
     * @param urlSetId An ID assigned for HLS and file MP4 content streaming.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder urlSetId(final String urlSetId) {
        // Only a null field is filled, so the first non-null id wins and later calls, including
        // calls with null, change nothing. Passing null while the field is still null leaves it
        // unset, so a later call can still fill it. A later id has to go through newUrlSetId
        // instead.
        if (this.urlSetId == null) {
            this.urlSetId = urlSetId;
        }
        return this;
    }

    /**
     * @param userClickAction The action performed by the user that triggered an error.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder userClickAction(final String userClickAction) {
        this.userClickAction = userClickAction;
        return this;
    }

    /**
     * @param bitrate The bitrate of the content video used in the watch session.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder newBitrate(final int bitrate) {
        // The parameter is named bitrate but the value lands in newBitrate. It is a primitive int
        // boxed to Integer.
        this.newBitrate = bitrate;
        return this;
    }

    /**
     * @param newUrlSetId An ID assigned for HLS and file MP4 content streaming.
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder newUrlSetId(final String newUrlSetId) {
        // Unlike urlSetId, this overwrites on every call, so the last value passed wins.
        this.newUrlSetId = newUrlSetId;
        return this;
    }

    /**
    * @param videoDuration The duration of the download measured in seconds.
    * @return {@link MetricsBuilder}
    */
    public MetricsBuilder videoDuration(final Number videoDuration) {
        this.videoDuration = videoDuration;
        return this;
    }

    /**
     * @param xRayEnabledForTitle the boolean indicating if xray is enabled for the title
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder xRayEnabledForTitle(final Boolean xRayEnabledForTitle) {
        // The method capitalizes the R in xRay, but the field is xrayEnabledForTitle.
        this.xrayEnabledForTitle = xRayEnabledForTitle;
        return this;
    }

    /**
    * @param xrayEnabledForUser The indicator of whether xRay is made available to a user for a title.
    * @return {@link MetricsBuilder}
    */
    public MetricsBuilder xRayEnabledForUser(final Boolean xrayEnabledForUser) {
        // The value goes to xrayEnabledForUser, which is separate from xrayEnabledForTitle. Null
        // leaves it unset.
        this.xrayEnabledForUser = xrayEnabledForUser;
        return this;
    }

    /**
     * @param asin The ASIN of the title
     * @return {@link MetricsBuilder}
     */
    @Deprecated
    public MetricsBuilder asin(final String asin) {
        // Writes the same titleId field as titleId(), so whichever of the two runs last decides
        // the value.
        this.titleId = asin;
        return this;
    }

    /**
     * @param asinOwned an indicator of whether or not the title is owned by the device user
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder asinOwned(final Boolean asinOwned) {
        this.asinOwned = asinOwned;
        return this;
    }

    /**
     * @param attributionTag tag identifying fs.traffic data
     * @return {@link MetricsBuilder}
     */
    public MetricsBuilder attributionTag(final String attributionTag) {
        this.attributionTag = attributionTag;
        return this;
    }
}
