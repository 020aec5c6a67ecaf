package com.amazon.avod.content.dash.quality.heuristic;

/**
 * What the heuristics engine asks of the session it serves: the streams' fragments, what is
 * buffered and the bandwidth, and starting or cancelling a fragment download. Streams are addressed
 * by their index.
 */
public interface HeuristicsCallbacks {
    long availableBufferSize(int streamIndex);

    int averageBandwidthBps();

    long bufferedDuration(int streamIndex);

    boolean cancelDownload(int streamIndex, int fragmentIndex, long downloadHandle);

    int consumptionHead(int streamIndex);

    int fragmentBitrate(int streamIndex, int fragmentIndex, int qualityIndex);

    int fragmentCount(int streamIndex);

    long fragmentDurationTime(int streamIndex, int fragmentIndex);

    int fragmentQualityCount(int streamIndex, int fragmentIndex);

    long fragmentSize(int streamIndex, int fragmentIndex, int qualityIndex);

    long fragmentStartTime(int streamIndex, int fragmentIndex);

    int highestQualityObtained(int streamIndex, int fragmentIndex);

    long maxAvailableBufferDuration(int streamIndex);

    int missingFragment(int streamIndex, int duration);

    long startDownload(int streamIndex, int fragmentIndex, int qualityIndex, long timeoutHns,
            long observedBandwidthBytesPerSecond, FragmentType fragmentType);

    int streamBehavior(int streamIndex);

    int streamType(int streamIndex);
}
