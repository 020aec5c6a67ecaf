/*
 * Fetches trickplay preview images for one title as a chain of plugin actions that all share one
 * TrickplayResponseHolder. getFirstAction builds CheckPreconditions. That action cancels for
 * trailers or when the config disables trickplay, and otherwise chains ExtractManifestFromFile.
 * ExtractManifestFromFile loads a persisted manifest from the "trickplay" folder under the storage
 * path; if there is none, it chains DownloadBifFileFromUrl. That action reuses an existing .bif
 * file or downloads the first URL for the chosen resolution, then chains ExtractImagesFromBifFile.
 * The extractor reads the little-endian BIF header and segment table from a single sequential
 * stream, writes each image to disk as a file named by its timecode, and builds and persists a
 * manifest. init must run before getFirstAction or clear, because both read the plugin context
 * that init stores.
 */
package com.amazon.avod.playbackclient.trickplay.download;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.PluginLoadStatus.Availability;
import com.amazon.avod.media.download.plugin.PluginLoadStatus.CancellationReason;
import com.amazon.avod.media.download.plugin.PluginLoadStatus.Source;
import com.amazon.avod.media.download.plugin.PluginLoadStatus.Status;
import com.amazon.avod.media.download.plugin.PluginLogConstants;
import com.amazon.avod.media.download.plugin.PluginResponseHolder;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginAction;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginActionBase;
import com.amazon.avod.media.download.plugin.action.ContentPluginActionGetFileFromURL;
import com.amazon.avod.media.download.plugin.action.ContentPluginActionResult;
import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playbackclient.displaymode.ScreenSizeUtils;
import com.amazon.avod.playbackclient.trickplay.TrickplayConfig;
import com.amazon.avod.playbackclient.trickplay.TrickplayIndex;
import com.amazon.avod.playbackclient.trickplay.download.BifContractException.Reason;
import com.amazon.avod.playbackclient.trickplay.download.TrickplayPluginLog.Builder;
import com.amazon.avod.playbackresource.PlaybackCacheRequest;
import com.amazon.avod.playbackresource.PlaybackItemCache;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.io.Closer;
import com.google.common.io.Files;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Provider;

/**
 * <p/>
 * Content fetcher plugin that provides trickplay data. Each action performs a small
 * logical step and then returns, chaining the next action where needed:
 * precondition checks, loading a persisted manifest, downloading the BIF file and
 * extracting its images into a manifest.
 */
@NotThreadSafe
public class TrickplayPlugin implements ContentFetcherPlugin {

    /**
     * Passed to downloadFromURL as the limit for fetching the BIF file.
     */
    private static final TimeSpan TRICKPLAY_DOWNLOAD_TIMEOUT = TimeSpan.fromMinutes(5);
    /**
     * Size hint for the download: 3 megabytes converted to bytes and narrowed to int.
     */
    private static final int ESTIMATED_BIF_SIZE = (int) DataUnit.MEGABYTES.toBytes(3f);
    /**
     * Subfolder of the plugin storage path. clear, manifest loading, the BIF download and image
     * extraction all build their folder from it, so the BIF file, the extracted images and the
     * persisted manifest share one directory.
     */
    @VisibleForTesting
    protected static final String TRICKPLAY_PLUGIN_FOLDER = "trickplay";
    /**
     * Static, so getLock hands out the same object from every TrickplayPlugin instance, not one
     * per plugin.
     */
    private static final Object PLUGIN_CACHE_LOCK = new Object();
    /**
     * Called once per getFirstAction, so each run of the action graph starts from a fresh
     * CheckPreconditions with no state left over from an earlier run.
     */
    private final Provider<CheckPreconditions> mCheckPreconditionsActionProvider;
    /**
     * The single holder that every chained action writes into; getResult and isComplete read it
     * back.
     */
    private final TrickplayResponseHolder mResultHolder;
    /**
     * Set only by init and null before it. clear and getFirstAction dereference it and therefore
     * fail if init has not run.
     */
    private ContentFetcherPluginContext mPluginContext;

    /**
     * Unless you are mocking things out for testing, this constructor is what you should be using.
     * @param context To access content resolution
     * @param downloadService We need access to the download service
     */
    public TrickplayPlugin(@Nonnull final Context context, @Nonnull final DownloadService downloadService) {
        // Production wiring: the singleton config and connection manager, plus a new manifest
        // serializer that is handed down the whole action chain.
        this(TrickplayConfig.getInstance(),
             NetworkConnectionManager.getInstance(),
             new TrickplayManifestSerializer(),
             downloadService,
             context);
    }

    /**
     * Wraps the collaborators in a provider, so the later actions are built lazily, one set per
     * getFirstAction call, all with the same config, serializer, connection manager, download
     * service and context.
     */
    @VisibleForTesting
    TrickplayPlugin(final TrickplayConfig trickplayConfig,
                    final NetworkConnectionManager dataConnection,
                    final TrickplayManifestSerializer trickplayManifestSerializer,
                    final DownloadService downloadService,
                    final Context context) {
        this( new TrickplayResponseHolder(),
              new Provider<CheckPreconditions>() {

                  @Override
                  public CheckPreconditions get() {
                      return new CheckPreconditions(trickplayConfig,
                                                    trickplayManifestSerializer,
                                                    dataConnection,
                                                    downloadService,
                                                    context);
                  }
              });
    }

    @VisibleForTesting
    TrickplayPlugin(final TrickplayResponseHolder response,
                    final Provider<CheckPreconditions> checkPreconditionsActionProvider) {
        mResultHolder = response;
        mCheckPreconditionsActionProvider = checkPreconditionsActionProvider;
    }

    /**
     * <p>
     * Deletes all existing trickplay data for this plugin's content.
     * </p>
     */
    @Override
    public void clear() {
        // Removing the whole folder deletes the BIF file, every extracted image and the persisted
        // manifest at once, because all of them are written under this one directory.
        final File trickplayFolder = new File(mPluginContext.getStoragePath(), TRICKPLAY_PLUGIN_FOLDER);
        DiskUtils.deleteFile(trickplayFolder);
    }

    @Override
    public Optional<ContentFetcherPluginAction> getCleanupAction() {
        // No separate cleanup step exists here; on-disk data is removed only through clear or
        // through the extraction action's own deletion after a failed parse.
        return Optional.absent();
    }

    /**
     * <p>
     * Creates the first action to be executed in the action graph.
     * </p>
     * <p>
     * The first action is responsible for determining if the download is necessary or complete.
     * </p>
     */
    @Override
    public ContentFetcherPluginAction getFirstAction() {
        // The action needs both the context and the holder before it runs, because its call reads
        // each of them. Skipping either call would leave a null that call later dereferences.
        final CheckPreconditions checkPreconditionsAction = mCheckPreconditionsActionProvider.get();
        checkPreconditionsAction.init(mPluginContext);
        checkPreconditionsAction.setResultHolder(mResultHolder);

        return checkPreconditionsAction;
    }

    @Override
    public Object getLock() {
        return PLUGIN_CACHE_LOCK;
    }

    /**
     * <p>
     * Returns the response that the plugin is expected to provide after successfully completing the plugin action
     * graph.
     * </p>
     */
    public TrickplayLoadingResponse getResult() {
        // Builds a new immutable snapshot from the holder's current status, cached index and BIF
        // size on every call. A result taken mid-load does not update later.
        return mResultHolder.getFinishedResult();
    }

    @Override
    public void init(final ContentFetcherPluginContext pluginContext) {
        // Storing the context must come before any action is created, because getFirstAction
        // passes this same context down to every action in the chain.
        this.mPluginContext = pluginContext;

        // Clears the cached index and starts a new log builder, so a plugin re-initialised for
        // another run reports no data until a manifest is loaded again.
        mResultHolder.reset();
    }

    /**
     * <p>
     * Returns true if TrickplayPlugin has found required info.
     * </p>
     */
    @Override
    public boolean isComplete() {
        // True only after setTrickplayManifest has accepted a valid manifest. Cancelled, disabled,
        // unavailable and failed loads all leave this false.
        return mResultHolder.hasData();
    }

    /**
     * <p>
     * Extracts the images of the BIF stream into the working directory for future playback usage.
     * </p>
     */
    @VisibleForTesting
    static class BifFileExtractor {
        /**
         * The three readers consume the same stream in strict file order: header first, then the
         * segment table, then the image bytes.
         */
        private final BifHeaderStreamReader mBifHeaderStreamReader = new BifHeaderStreamReader();
        private final BifSegmentStreamReader mBifSegmentStreamReader = new BifSegmentStreamReader();
        private final BifImageStreamReader mBifImageStreamReader = new BifImageStreamReader();
        /**
         * Used only to share image files that extraction newly creates on disk.
         */
        private final StorageHelper mStorageHelper;
        /**
         * Supplies the buffer size remembered from the previous parse and is updated with this
         * parse's largest image size.
         */
        private final TrickplayConfig mTrickplayConfig;

        BifFileExtractor() {
            this(StorageHelper.getInstance(), TrickplayConfig.getInstance());
        }

        @VisibleForTesting
        BifFileExtractor(@Nonnull final StorageHelper storageHelper,
                         @Nonnull final TrickplayConfig trickplayConfig) {
            // Null collaborators are rejected here, at construction, rather than partway through a
            // parse.
            mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
            mTrickplayConfig = Preconditions.checkNotNull(trickplayConfig, "TrickplayConfig");
        }

        /**
         * Names each image file by its timecode in milliseconds plus ".jpg", so a segment at 12000
         * ms becomes 12000.jpg inside the folder. The caller passes one StringBuilder that is
         * reused for every image.
         */
        private void addImageToManifest(final TrickplayManifest.Builder builder,
                                        final long nextSegmentTimeMs,
                                        final File folderLocation,
                                        final InputStream imageInputStream,
                                        final StringBuilder bifFileNameBuilder) throws IOException {
            // Clears the previous image's name from the shared builder; without this, names would
            // keep growing from one image to the next.
            bifFileNameBuilder.setLength(0);
            final File bifFile = new File(folderLocation, bifFileNameBuilder.append(nextSegmentTimeMs)
                                                                             .append(TRICKPLAY_IMAGE_FILE_EXTENSION)
                                                                             .toString());
            // Creates the trickplay folder on the first image if it does not exist yet.
            Files.createParentDirs(bifFile);
            // Shares the file only when it is newly created. A file left over from an earlier
            // extraction is overwritten below without being shared again.
            if (bifFile.createNewFile()) {
                mStorageHelper.shareFile(bifFile);
            }
            // Replaces the file's contents with this image's bytes in full.
            Files.asByteSink(bifFile).writeFrom(imageInputStream);

            // Records the timecode-to-path mapping that the built manifest and TrickplayIndex are
            // later derived from.
            builder.putFileAtTimecode(nextSegmentTimeMs, bifFile.getPath());
        }

        /**
         * Returns a manifest mapping each segment's timecode to an extracted image path. Bad
         * header or table values raise BifContractException; short reads and write failures raise
         * IOException. The input file is always closed through the Closer.
         */
        public TrickplayManifest parseResult(@Nonnull final File bifFile,
                                             @Nonnull final File folderLocation,
                                             @Nonnull final Builder logBuilder) throws IOException, BifContractException {
            final Closer closer = Closer.create();
            try {
                // One buffered stream is read front to back without seeking. The segment offsets
                // are only ever subtracted from each other, so image bytes must follow one another
                // directly after the table.
                final InputStream fileStream = closer.register(new BufferedInputStream(new FileInputStream(bifFile)));
                // Each parse gets its own recycler, which shares a single array across every read.
                // Pre-sizing it to the largest allocation of the previous parse usually avoids
                // growing it again.
                final ByteArrayRecycler byteArrayRecycler = new ByteArrayRecycler();
                byteArrayRecycler.requestByteArray(mTrickplayConfig.getPreviousMaxAllocation());
                // Consumes exactly 64 bytes (8 magic, 4 version, 8 header fields, 44 reserved),
                // leaving the stream at the start of the segment table.
                final HeaderData headerData = mBifHeaderStreamReader.read(fileStream, byteArrayRecycler);
                final TrickplayManifest.Builder manifestBuilder = new TrickplayManifest.Builder();
                // The table holds imageCount + 1 entries; the extra trailing entry marks where the
                // last image ends.
                final SegmentsData segmentsData = mBifSegmentStreamReader.readSegments(fileStream, headerData, byteArrayRecycler);
                final ImmutableList<SegmentData> segments = segmentsData.getSegments();
                final StringBuilder bifFileNameBuilder = new StringBuilder();


                final Stopwatch parseImagesStopwatch = Stopwatch.createStarted(Tickers.androidTicker());
                final int maxImageSize = segmentsData.getMaxImageSize();
                // Stored in the config so the next parse can pre-size its recycler to this value.
                mTrickplayConfig.updateMaxAllocation(maxImageSize);
                // Grows the shared array once to the largest image, so no per-image request below
                // reallocates.
                byteArrayRecycler.requestByteArray(maxImageSize);
                // Loops over imageCount images against an imageCount + 1 entry table, so
                // segments.get(i + 1) always exists. With offsets 1000 and 1500, image i is 500
                // bytes long. A count of zero produces an empty manifest.
                for (int i = 0; i < headerData.getImageCount(); i++) {
                    final SegmentData segment = segments.get(i);
                    final int nextSegmentOffset = segments.get(i + 1).getImageStartOffset();
                    final int currentOffset = segment.getImageStartOffset();
                    // The returned stream wraps the recycler's shared array. It must be fully
                    // written out by addImageToManifest before the next readImage call overwrites
                    // that array.
                    final InputStream imageInputStream = mBifImageStreamReader.readImage(fileStream,
                                                                                         nextSegmentOffset - currentOffset,
                                                                                         byteArrayRecycler);

                    addImageToManifest(manifestBuilder, segment.getTimecodeMillis(), folderLocation, imageInputStream, bifFileNameBuilder);
                    // Counts each image only after its file has been written.
                    logBuilder.withNewParsedImage();
                }
                // The timing covers only the image loop, not the header or segment table reads.
                logBuilder.withParseImagesTime(parseImagesStopwatch.stop().elapsed(TimeUnit.MILLISECONDS));

                return manifestBuilder.build();
            } catch (final BufferUnderflowException exception) {
                // ByteBuffer getters signal short data with this unchecked exception; it is turned
                // into a BUFFER_UNDERFLOW contract error with a value of 0, so callers handle it
                // like other malformed-file errors.
                throw closer.rethrow(new BifContractException(Reason.BUFFER_UNDERFLOW, 0L), BifContractException.class);
            } catch (final Throwable t) {
                // Guava's Closer.rethrow passes IOException, BifContractException and unchecked
                // throwables through unchanged and wraps any other checked throwable in a
                // RuntimeException.
                throw closer.rethrow(t, BifContractException.class);
            } finally {
                // Because the primary throwable was recorded by rethrow, a failure while closing
                // the stream is suppressed instead of replacing it.
                closer.close();
            }
        }

        private static class BifHeaderStreamReader {
            /**
             * All four constants are byte lengths within the fixed 64-byte header, not values read
             * from it.
             */
            private static final int HEADER_VERSION = 4;
            private static final int HEADER_MAGIC_NUMBER = 8;
            private static final int FUTURE_EXPANSION = 44;
            private static final int HEADER_SIZE = 8;
            /**
             * The expected value of the first eight bytes read as a little-endian long; any other
             * value aborts with a MAGIC_NUMBER contract error.
             */
            private static final long BIF_MAGIC_NUMBER = 727905341903815305L;

            /**
             * Returns the image count and timecode multiplier. A single read call must deliver
             * every requested byte, and any shorter result is reported as an IOException.
             */
            public HeaderData read(final InputStream inputStream, final ByteArrayRecycler recycler) throws BifContractException, IOException, BufferUnderflowException {
                // The recycler may hand back an array longer than 8 bytes; only its first 8 bytes
                // are filled and decoded.
                final byte[] magicNumberSegment = recycler.requestByteArray(HEADER_MAGIC_NUMBER);
                if (inputStream.read(magicNumberSegment, 0, HEADER_MAGIC_NUMBER) < HEADER_MAGIC_NUMBER) {
                    throw new IOException("BifFile data stream ended prematurely reading the header sanity number");
                }

                // Wrapping starts at index 0, so getLong decodes exactly the 8 bytes just read,
                // even if the array is longer.
                final ByteBuffer magicNumberBuffer = ByteBuffer.wrap(magicNumberSegment);
                magicNumberBuffer.order(ByteOrder.LITTLE_ENDIAN);
                final long longMagicNumber = magicNumberBuffer.getLong();
                if (longMagicNumber != BIF_MAGIC_NUMBER) {
                    throw new BifContractException(Reason.MAGIC_NUMBER, longMagicNumber);
                }

                // The 4 version bytes are skipped without being checked, so any version value is
                // accepted.
                final long skippedVersionNumber = inputStream.skip(HEADER_VERSION);
                if (skippedVersionNumber < HEADER_VERSION) {
                    throw new IOException("BifFile data stream ended prematurely skipping header version");
                }

                // Returns the same recycled array used for the magic number. Overwriting it is
                // fine because the magic number has already been decoded and compared.
                final byte[] headerSegment = recycler.requestByteArray(HEADER_SIZE);
                if (inputStream.read(headerSegment, 0, HEADER_SIZE) < HEADER_SIZE) {
                    throw new IOException("BifFile data stream ended prematurely reading the header");
                }

                // After these 44 bytes the stream sits at the first segment table entry.
                final long skippedExpansionBytes = inputStream.skip(FUTURE_EXPANSION);
                if (skippedExpansionBytes < FUTURE_EXPANSION) {
                    throw new IOException("BifFile data stream ended prematurely skipping the expansion bytes");
                }

                final ByteBuffer headerBuffer = ByteBuffer.wrap(headerSegment);
                headerBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // Java evaluates arguments left to right, so the first little-endian int becomes
                // the image count and the second becomes the timecode multiplier. Neither value is
                // range-checked here.
                return new HeaderData(headerBuffer.getInt(), headerBuffer.getInt());
            }
        }

        private static class BifImageStreamReader {
            /**
             * imageEnd is a byte length, not an offset. The returned stream exposes exactly that
             * many bytes even when the shared array is longer; a length of 0 yields an empty image
             * file.
             */
            public InputStream readImage(final InputStream inputStream, final int imageEnd, final ByteArrayRecycler recycler) throws IOException {
                final byte[] byteArray = recycler.requestByteArray(imageEnd);
                if (inputStream.read(byteArray, 0, imageEnd) < imageEnd) {
                    throw new IOException("BifFile data stream ended prematurely reading the images");
                }
                return new ByteArrayInputStream(byteArray, 0, imageEnd);
            }
        }

        private static class BifSegmentStreamReader {
            /**
             * Starting value for the running maximum, so a file with zero images reports a largest
             * image size of 0.
             */
            private static final int DEFAULT_IMAGE_SIZE = 0;
            /**
             * Each table entry is two little-endian ints: the raw timecode, then the image's start
             * offset.
             */
            private static final int SEGMENT_SIZE = 8;

            private final TrickplayConfig mTrickplayConfig;

            private BifSegmentStreamReader() {
                this(TrickplayConfig.getInstance());
            }

            BifSegmentStreamReader(@Nonnull final TrickplayConfig trickplayConfig) {
                mTrickplayConfig = Preconditions.checkNotNull(trickplayConfig, "TrickplayConfig");
            }

            /**
             * Reads the whole segment table in one read. Negative counts, oversized tables,
             * backwards offsets and oversized images all raise a MEMORY_ALLOCATION contract error
             * before any image bytes are read.
             */
            public SegmentsData readSegments(final InputStream inputStream,
                                       final HeaderData headerData,
                                       final ByteArrayRecycler recycler) throws IOException,
                                                                                BifContractException,
                                                                                BufferUnderflowException {
                // trailing offset segment
                final long dataAllocationBytes = ((long) headerData.getImageCount() + 1) * SEGMENT_SIZE;
                // The size is computed in long so that huge counts cannot wrap around int. For
                // example, 100 images need 101 × 8 = 808 bytes. A negative count, or a size above
                // the configured parse limit, is rejected before any allocation.
                if (headerData.getImageCount() < 0 || dataAllocationBytes > mTrickplayConfig.getMaxTrickplayParseMemoryBytes()) {
                    DLog.logf("DWNLD Trickplay segment request invalid: %d bytes", dataAllocationBytes);
                    throw new BifContractException(Reason.MEMORY_ALLOCATION, dataAllocationBytes);
                }
                // Narrowed to int only after the limit check above has passed.
                final int dataAllocation = (int) dataAllocationBytes;
                final byte[] segmentByteArray = recycler.requestByteArray(dataAllocation);
                // A short read means the file ends inside the table; this is reported as an
                // IOException, not as a contract error.
                if (inputStream.read(segmentByteArray, 0, dataAllocation) < dataAllocation) {
                    throw new IOException("BifFile data stream ended prematurely reading the segment bytes");
                }
                final ByteBuffer segmentBuffer = ByteBuffer.wrap(segmentByteArray);
                segmentBuffer.order(ByteOrder.LITTLE_ENDIAN);

                final ImmutableList.Builder<SegmentData> segments = ImmutableList.builder();
                int lastOffset = 0;
                int maxImageSize = DEFAULT_IMAGE_SIZE;
                for (int i = 0; i < headerData.getImageCount() + 1; i++) {
                    final int timecode = segmentBuffer.getInt();
                    // Converts the raw timecode to milliseconds by multiplying it by the header's
                    // multiplier; a raw value of 5 with a multiplier of 1000 gives 5000 ms.
                    final long timecodeMillis = headerData.getTimecodeMultiplier() * timecode;
                    final int offset = segmentBuffer.getInt();
                    segments.add(new SegmentData(timecodeMillis, offset));
                    // The first entry has no predecessor. For every later entry, the image size is
                    // its offset minus the previous entry's offset, so the trailing entry supplies
                    // the last image's size.
                    if (i != 0) {
                        final long imageSize = (long) offset - lastOffset;
                        // A negative difference means offsets went backwards; that, or a
                        // difference above the parse limit, aborts the parse before any image is
                        // read.
                        if (imageSize < 0 || imageSize > mTrickplayConfig.getMaxTrickplayParseMemoryBytes()) {
                            DLog.logf("DWNLD Image size request invalid: %d bytes", imageSize);
                            throw new BifContractException(Reason.MEMORY_ALLOCATION, imageSize);
                        }
                        // The cast is within int range because the difference has already been
                        // bounded by the parse limit.
                        maxImageSize = Math.max(maxImageSize, (int) imageSize);
                    }
                    lastOffset = offset;
                }

                // Applies the configured limit once more to the running maximum before it is
                // returned.
                if (maxImageSize > mTrickplayConfig.getMaxTrickplayParseMemoryBytes()) {
                    DLog.logf("DWNLD Image size request too large: %d bytes", maxImageSize);
                    throw new BifContractException(Reason.MEMORY_ALLOCATION, maxImageSize);
                }

                // Returns imageCount + 1 entries together with the largest gap, which parseResult
                // uses to size the shared buffer and to record the next allocation.
                return new SegmentsData(segments.build(), maxImageSize);
            }
        }

        /**
         * Holds the two header fields exactly as read; the count is validated only later, in
         * readSegments.
         */
        private static class HeaderData {
            private final int mImageCount;
            private final int mTimecodeMultiplier;

            public HeaderData(final int imageCount, final int timecodeMultiplier) {
                mImageCount = imageCount;
                mTimecodeMultiplier = timecodeMultiplier;
            }

            public int getImageCount() {
                return mImageCount;
            }

            public int getTimecodeMultiplier() {
                return mTimecodeMultiplier;
            }
        }

        private static class SegmentData {

            private final long mTimecodeMillis;

            private final int mImageStartOffset;

            public SegmentData(final long timecodeMillis, final int imageStartOffset) {
                mTimecodeMillis = timecodeMillis;
                mImageStartOffset = imageStartOffset;
            }

            /**
             * @return The start byte offset of the image for this segment, relative to the beginning of the BIF file.
             */
            public int getImageStartOffset() {
                return mImageStartOffset;
            }

            /**
             * @return The time that this segment should be displayed, in milliseconds.
             */
            public long getTimecodeMillis() {
                return mTimecodeMillis;
            }
        }

        /**
         * Pairs the full segment table, including its trailing end-offset entry, with the largest
         * image size found in it.
         */
        private static class SegmentsData {
            private final ImmutableList<SegmentData> mSegments;
            private final int mMaxImageSize;

            public SegmentsData(final ImmutableList<SegmentData> segments, final int maxImageSize) {
                mSegments = segments;
                mMaxImageSize = maxImageSize;
            }

            public int getMaxImageSize() {
                return mMaxImageSize;
            }

            public ImmutableList<SegmentData> getSegments() {
                return mSegments;
            }
        }

        /**
         * Every extracted image gets this suffix after its millisecond timecode, whatever the
         * actual image bytes are.
         */
        private static final String TRICKPLAY_IMAGE_FILE_EXTENSION = ".jpg";
    }

    @NotThreadSafe
    private static class ByteArrayRecycler {
        /**
         * Power-of-two bucket sizes from 64 bytes to 128 KiB, used when a request fits under the
         * largest bucket.
         */
        private static final ImmutableSortedSet<Integer> BYTE_SIZES = ImmutableSortedSet.of(
                1 << 6,
                1 << 7,
                1 << 8,
                1 << 9,
                1 << 10,
                1 << 11,
                1 << 12,
                1 << 13,
                1 << 14,
                1 << 15,
                1 << 16,
                1 << 17
        );
        private static final int OVER_ALLOCATION_LIMIT_BYTES = 1 << 21; // 2 MiB;

        /**
         * The one array returned by every request. Any later call may return the same array, so a
         * caller's earlier data stays valid only until the next read into it.
         */
        private byte[] mByteArray = null;

        @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "internal byte array exposed for reuse for performance reasons")
        public byte[] requestByteArray(final int allocationSize) {
            // Reallocates only when there is no array yet or the current one is too small. The
            // array never shrinks, and its old contents are discarded on growth.
            if ((mByteArray == null) || (mByteArray.length < allocationSize)) {
                // higher returns the smallest bucket strictly greater than the request: 100 gives
                // 128, and exactly 128 gives 256. A request of 131072 (1 << 17) or more finds no
                // bucket.
                final Integer baseSize = BYTE_SIZES.higher(allocationSize);

                // Beyond the buckets, requests under 2 MiB get 25% padding, so 200000 becomes
                // 250000. Requests at or above the limit get exactly their size, and the limit
                // keeps the padding from overflowing int.
                if (baseSize == null) {
                    final int overAllocated;
                    if (allocationSize < OVER_ALLOCATION_LIMIT_BYTES) {
                        // pad by 25%
                        overAllocated = allocationSize + (allocationSize / 4);
                    } else {
                        overAllocated = allocationSize;
                    }
                    mByteArray = new byte[overAllocated];
                } else {
                    mByteArray = new byte[baseSize];
                }
            }

            return mByteArray;
        }
    }

    /**
     * <p>
     * Checks whether trickplay applies to this content: it must not be a trailer and trickplay must be enabled.
     * <p>
     * If it applies, this chains the {@link ExtractManifestFromFile} action to provide trickplay data for the plugin.
     */
    @VisibleForTesting
    static class CheckPreconditions extends ContentFetcherPluginActionBase {

        /**
         * Decides whether trickplay applies at all, through its enabled flag.
         */
        private final TrickplayConfig mTrickplayConfig;
        /**
         * Creates the manifest-loading action only when trickplay applies.
         */
        private final Provider<ExtractManifestFromFile> mExtractExistingManifestActionProvider;
        /**
         * Injected after construction through setResultHolder; call dereferences it immediately.
         */
        private TrickplayResponseHolder mResultHolder;

        public CheckPreconditions(final TrickplayConfig trickplayConfig,
                final TrickplayManifestSerializer trickplayManifestSerializer,
                final NetworkConnectionManager dataConnection,
                final DownloadService downloadService,
                final Context context) {
            this(trickplayConfig,
                 new Provider<ExtractManifestFromFile>() {

                    @Override
                    public ExtractManifestFromFile get() {
                        return new ExtractManifestFromFile(trickplayManifestSerializer,
                                                           dataConnection,
                                                           trickplayConfig,
                                                           downloadService,
                                                           context);
                    }
                });
        }

        @VisibleForTesting
        CheckPreconditions(final TrickplayConfig trickplayConfig,
                 final Provider<ExtractManifestFromFile> extractExistingManifestActionProvider) {
            mTrickplayConfig = trickplayConfig;
            mExtractExistingManifestActionProvider = extractExistingManifestActionProvider;
        }

        @Override
        public ContentPluginActionResult call() {
            // Marks the holder as loading before any branch, so the trailer and disabled cases
            // move from loading to cancelled.
            mResultHolder.transitionToStatus(Status.LOADING);
            final String asin = getPluginContext().getTitleId();
            DLog.logf("DWNLD TrickplayPlugin download start asin %s", asin);
            final Builder trickplayLogBuilder = mResultHolder.getTrickplayLogBuilder();

            final ContentFetcherPluginContext pluginContext = getPluginContext();
            // The title id and trailer flag are logged for every outcome, including the cancelled
            // ones.
            trickplayLogBuilder.withAsin(asin).isTrailer(pluginContext.isTrailer());
            final ContentPluginActionResult actionResult;
            // Trailers are checked before the config, so a trailer reports NOT_APPLICABLE even
            // when trickplay is disabled. A cancelled outcome still returns Success and sets no
            // next action, which ends the chain.
            if (pluginContext.isTrailer()) {
                mResultHolder.transitionToCancelled(PluginLoadStatus.CancellationReason.NOT_APPLICABLE);
                actionResult = new ContentPluginActionResult(ContentPluginActionResult.ResultStatus.Success, "Trailer content, trickplay does not apply.");
            } else if (!mTrickplayConfig.isTrickplayEnabled()) {
                DLog.logf("Trickplay is Disabled in TrickplayPlugin");
                mResultHolder.transitionToCancelled(CancellationReason.DISABLED_FROM_SERVER);
                trickplayLogBuilder.withTrickplayServerDisabled();
                actionResult = new ContentPluginActionResult(ContentPluginActionResult.ResultStatus.Success, "Trickplay is disabled");
            } else {
                trickplayLogBuilder.withTrickplayServerEnabled();
                // The next action gets the same context and the same holder, so every step writes
                // into the one shared response state.
                final ExtractManifestFromFile checkCachedResponse = mExtractExistingManifestActionProvider.get();
                checkCachedResponse.init(getPluginContext());
                checkCachedResponse.setResultHolder(mResultHolder);
                setNextAction(checkCachedResponse);

                actionResult = new ContentPluginActionResult(ContentPluginActionResult.ResultStatus.Success,
                        	                                 "Trickplay applies to this content. Proceeding with data retrieval.");
            }

            return actionResult;
        }

        /**
         * Must be called before call, which dereferences the holder at once.
         */
        public void setResultHolder(final TrickplayResponseHolder result) {
            mResultHolder = result;
        }
    }

    /**
     * <p>
     * Downloads the bif file from the trickplay url. This action also determines if the download can be skipped since the bif file has already
     * been downloaded.
     * </p>
     */
    @VisibleForTesting
    static class DownloadBifFileFromUrl extends ContentPluginActionGetFileFromURL {

        /**
         * Creates the extraction step once a BIF file is available.
         */
        private final Provider<ExtractImagesFromBifFile> mExtractImagesFromBifProvider;
        private final NetworkConnectionManager mDataConnection;
        /**
         * Supplies the URL list for the title from the cached playback resources.
         */
        private final TrickplayUrlFetcher mGetTrickplayUrlFetcher;
        /**
         * Injected through setResultHolder before call runs.
         */
        private TrickplayResponseHolder mResultHolder;

        public DownloadBifFileFromUrl(
                @Nonnull final NetworkConnectionManager dataConnectionManager,
                @Nonnull final TrickplayConfig trickplayConfig,
                @Nonnull final TrickplayManifestSerializer trickplayManifestSerializer,
                @Nonnull final DownloadService downloadService,
                @Nonnull final Context context) {
            // The URL fetcher is built from the config and context here, so the resolution is
            // chosen at fetch time through TrickplayResolutionGenerator.
            this(dataConnectionManager,
                new TrickplayUrlFetcher(trickplayConfig, context),
                new Provider<ExtractImagesFromBifFile>() {

                    @Override
                    public ExtractImagesFromBifFile get() {
                        return new ExtractImagesFromBifFile(trickplayManifestSerializer);
                    }
                },
                downloadService);
        }

        @VisibleForTesting
        DownloadBifFileFromUrl(final NetworkConnectionManager dataConnectionManager,
                                             final TrickplayUrlFetcher getTrickplayUrlFetcher,
                                             final Provider<ExtractImagesFromBifFile> extractImagesFromBifProvider,
                                             final DownloadService downloadService) {
            super(downloadService);
            mDataConnection = dataConnectionManager;
            mGetTrickplayUrlFetcher = getTrickplayUrlFetcher;
            mExtractImagesFromBifProvider = extractImagesFromBifProvider;
        }

        /**
         * Builds storagePath/trickplay/<titleId>.bif; a title id of abc gives trickplay/abc.bif,
         * inside the same folder that clear deletes.
         */
        private File getTrickplayBifFile(@Nonnull final String asin) {
            final File trickplayFolder = new File(getPluginContext().getStoragePath(), TRICKPLAY_PLUGIN_FOLDER);
            final String trickplayFileName = asin + TRICKPLAY_FILE_EXTENSION;
            return new File(trickplayFolder, trickplayFileName);
        }

        /**
         * Images are extracted into the same folder that holds the BIF file and, later, the
         * persisted manifest.
         */
        private void setNextActionToExtractImages(@Nonnull final String asin, @Nonnull final File trickplayBifFile) {
            final ExtractImagesFromBifFile extractimagesAction = mExtractImagesFromBifProvider.get();
            final File folderLocation = new File(getPluginContext().getStoragePath(), TRICKPLAY_PLUGIN_FOLDER);
            extractimagesAction.setData(mResultHolder, folderLocation, trickplayBifFile);
            setNextAction(extractimagesAction);
        }

        @Override
        public ContentPluginActionResult call() {
            // The stopwatch covers either the disk check or the whole download, depending on which
            // branch runs.
            final Stopwatch downloadBifFileLoadingTime = Stopwatch.createStarted(Tickers.androidTicker());
            final Builder trickplayLogBuilder = mResultHolder.getTrickplayLogBuilder();

            final ContentPluginActionResult actionResult;
            // Try and read the bif file
            final String asin = getPluginContext().getTitleId();
            final File trickplayBifFile = getTrickplayBifFile(asin);

            // An existing file skips the network entirely. Its contents are checked only during
            // extraction, which deletes the folder if parsing fails, so the next run downloads
            // again.
            if (trickplayBifFile.exists()) {
                mResultHolder.setPluginSource(Source.DISK);
                mResultHolder.setPluginAvailability(Availability.AVAILABLE);
                mResultHolder.setBifFileSize(trickplayBifFile.length());
                setNextActionToExtractImages(asin, trickplayBifFile);
                trickplayLogBuilder.withBifFileSource(Source.DISK)
                                   .withBifFromUrl(trickplayBifFile.getAbsolutePath())
                                   .withBifFileLoadTime(downloadBifFileLoadingTime.stop().elapsed(TimeUnit.MILLISECONDS))
                                   .withBifFileSize(trickplayBifFile.length());
                DLog.logf("DWNLD Trickplay Got existing bif file successfully");
                actionResult = new ContentPluginActionResult(ContentPluginActionResult.ResultStatus.Success, "Got bif file successfully");
            } else {
                // The source is set to NETWORK before the connectivity check, so offline, URL
                // failure and unavailable outcomes all report a network source.
                mResultHolder.setPluginSource(Source.NETWORK);
                trickplayLogBuilder.withBifFileSource(Source.NETWORK);
                // With no connection the load is cancelled rather than failed, and the action
                // still returns Success with no next action.
                if (!mDataConnection.hasDataConnection()) {
                    mResultHolder.transitionToCancelled(CancellationReason.NO_DATA_CONNECTION);
                    trickplayLogBuilder.withBifFileLoadTime(downloadBifFileLoadingTime.stop().elapsed(TimeUnit.MILLISECONDS))
                                       .withBifDownloadError(PluginLogConstants.DownloadError.NO_DATA_CONNECTION);
                    DLog.logf("DWNLD Trickplay No data connection available");
                    actionResult = new ContentPluginActionResult(ContentPluginActionResult.ResultStatus.Success, "No data connection available");
                } else {
                    // An absent result means no cache request or no playback resources existed.
                    // That becomes a DOWNLOAD error with a Failure result, unlike the empty-list
                    // case below.
                    final Optional<ImmutableList<String>> urlsOptional = mGetTrickplayUrlFetcher.fetchTrickplayUrls(getPluginContext());
                    final ImmutableList<String> urls = urlsOptional.orNull();
                    if (urls == null) {
                        // We for some reason did not get the urls
                        DLog.errorf("DWNLD There was an error getting trickplay urls from PRS for %s", asin);
                        mResultHolder.transitionToError(PluginErrorType.DOWNLOAD);
                        trickplayLogBuilder.withBifFileLoadTime(downloadBifFileLoadingTime.stop().elapsed(TimeUnit.MILLISECONDS))
                                           .withBifDownloadException("Error getting URLs from PRS");
                        actionResult = new ContentPluginActionResult(ContentPluginActionResult.ResultStatus.Failure,
                                                                     "Was unable to get frame images url.");
                    } else if (urls.isEmpty()) {
                        // If we have no urls, content is simply not available
                        mResultHolder.setPluginAvailability(Availability.UNAVAILABLE);
                        // An empty list marks the content unavailable and cancels with
                        // CONTENT_UNAVAILABLE; this is a Success result that ends the chain.
                        mResultHolder.transitionToCancelled(CancellationReason.CONTENT_UNAVAILABLE);
                        trickplayLogBuilder.withBifFileLoadTime(downloadBifFileLoadingTime.stop().elapsed(TimeUnit.MILLISECONDS))
                                           .withBifDownloadError(PluginLogConstants.DownloadError.NULL_URL);
                        DLog.logf("DWNLD Trickplay unavailable for this title");
                        actionResult = new ContentPluginActionResult(ContentPluginActionResult.ResultStatus.Success, "No trickplay url available");
                    } else {
                        // Use the first url
                        final String trickplayUrl = urls.get(0);
                        // Trickplay is available, we just might not download it
                        mResultHolder.setPluginAvailability(Availability.AVAILABLE);

                        // Download bif file, set new next actions
                        final File downloadedFile = downloadFromURL(trickplayBifFile, trickplayUrl, TRICKPLAY_DOWNLOAD_TIMEOUT, ESTIMATED_BIF_SIZE);
                        // A null return means the download failed. The file is written to the
                        // title's BIF path, so a later run with that file present takes the disk
                        // branch above.
                        if (downloadedFile != null) {
                            // We successfully got our bif file
                            mResultHolder.setBifFileSize(trickplayBifFile.length());
                            // Extraction reads the file that the download returned.
                            setNextActionToExtractImages(asin, downloadedFile);
                            trickplayLogBuilder.withBifFileLoadTime(downloadBifFileLoadingTime.stop().elapsed(TimeUnit.MILLISECONDS))
                                               .withBifFileSize(downloadedFile.length());
                            DLog.logf("DWNLD Trickplay downloaded successfully");
                            actionResult = new ContentPluginActionResult(ContentPluginActionResult.ResultStatus.Success, "Downloaded bif file successfully");
                        } else {
                            DLog.errorf("DWNLD Failed to download trickplay file for %s", asin);
                            // A failed download becomes a DOWNLOAD error with a Failure result and
                            // sets no next action.
                            mResultHolder.transitionToError(PluginErrorType.DOWNLOAD);
                            trickplayLogBuilder.withBifFileLoadTime(downloadBifFileLoadingTime.stop().elapsed(TimeUnit.MILLISECONDS))
                                               .withBifDownloadError(PluginLogConstants.DownloadError.NULL_FILE);
                            // We failed to get our Bif file
                            actionResult = new ContentPluginActionResult(
                                    ContentPluginActionResult.ResultStatus.Failure,
                                    "Failed to download bif file");
                        }
                    }
                }
            }
            return actionResult;
        }

        public void setResultHolder(final TrickplayResponseHolder result) {
            mResultHolder = result;
        }

        /**
         * Appended to the title id to form the BIF file name.
         */
        private static final String TRICKPLAY_FILE_EXTENSION = ".bif";
    }

    /**
     * <p>
     * Extracts the images from the completed Bif file into a directory, and creates a manifest for future usage.
     * </p>
     */
    @VisibleForTesting
    static class ExtractImagesFromBifFile extends ContentFetcherPluginActionBase {

        /**
         * Formats the reported error as the title id followed by the exception text.
         */
        private static final String BIF_ERROR_FORMAT = "Asin: %s, %s";
        private final TrickplayManifestSerializer mTrickplayManifestSerializer;
        /**
         * Does the actual parsing and image writing; this action only maps its outcome onto the
         * holder.
         */
        private final BifFileExtractor mBifFileExtractor;
        private TrickplayResponseHolder mResultHolder;
        /**
         * The folder and BIF file stay null until setData; call then takes the no-file branch
         * instead of parsing.
         */
        private File mFolderLocation;
        private File mBifFile;

        public ExtractImagesFromBifFile(final TrickplayManifestSerializer trickplayManifestSerializer) {
            this(trickplayManifestSerializer, new BifFileExtractor());
        }

        @VisibleForTesting
        ExtractImagesFromBifFile(final TrickplayManifestSerializer trickplayManifestSerializer,
                                 final BifFileExtractor bifFileExtractor) {
            mTrickplayManifestSerializer = trickplayManifestSerializer;
            mBifFileExtractor = bifFileExtractor;
        }

        /**
         * Deletes the whole trickplay folder, including the BIF file, any images already written
         * and any manifest, so a bad file is not reused from disk on the next run.
         */
        private void deleteInvalidBif() {
            final File trickplayFolder = new File(getPluginContext().getStoragePath(), TRICKPLAY_PLUGIN_FOLDER);
            DiskUtils.deleteFile(trickplayFolder);
        }

        @Override
        public ContentPluginActionResult call() {
            final Stopwatch createManifestingTime = Stopwatch.createStarted(Tickers.androidTicker());
            final Builder trickplayLogBuilder = mResultHolder.getTrickplayLogBuilder();

            // Extraction runs only when setData supplied a folder and a BIF file that still
            // exists; otherwise the load ends as a RUNTIME error with a NULL_FILE log entry.
            final ContentPluginActionResult actionResult;
            // We have our bif file
            if ((mFolderLocation != null) && (mBifFile != null) && mBifFile.exists()) {
                final TrickplayManifest manifest;
                try {
                    // Contract errors come from a wrong magic number, allocation limits or buffer
                    // underflow; IOException comes from short reads or failed image writes.
                    // Unchecked exceptions are not caught here and propagate out of call.
                    manifest = mBifFileExtractor.parseResult(mBifFile, mFolderLocation, trickplayLogBuilder);
                } catch (final BifContractException exception) {
                    DLog.exceptionf(exception, "DWNLD Buffer from the BIF file did not have appropriate bits, BIF file likely corrupted.");
                    // Contract failures count as PARSE errors and are also sent to the event
                    // reporter under a fixed error name, before the folder is deleted.
                    mResultHolder.transitionToError(PluginErrorType.PARSE);
                    final long time = createManifestingTime.stop().elapsed(TimeUnit.MILLISECONDS);
                    final String stackTrace = String.format(BIF_ERROR_FORMAT, getPluginContext().getTitleId(), exception.toString());
                    getPluginContext().getEventReporter().reportError("TrickPlayBifContractException",
                                                                      stackTrace,
                                                                      null);
                    trickplayLogBuilder.withCreateManifestTime(time)
                                       .withCreateManifestException(exception);
                    deleteInvalidBif();
                    return new ContentPluginActionResult(
                            ContentPluginActionResult.ResultStatus.Failure,
                            "Unable to parse bif file");
                } catch (final IOException exception) {
                    // I/O failures count as RUNTIME errors. They are logged but not sent to the
                    // event reporter, and the folder is deleted the same way.
                    DLog.exceptionf(exception);
                    mResultHolder.transitionToError(PluginErrorType.RUNTIME);
                    trickplayLogBuilder.withCreateManifestTime(createManifestingTime.stop().elapsed(TimeUnit.MILLISECONDS))
                                       .withCreateManifestException(exception);
                    deleteInvalidBif();
                    return new ContentPluginActionResult(
                            ContentPluginActionResult.ResultStatus.Failure,
                            "Unable to parse bif file");
                }

                // A manifest that fails isValid is treated as unusable: RUNTIME error,
                // INVALID_FILE log entry and folder deletion.
                if (!manifest.isValid()) {
                    DLog.warnf("DWNLD Runtime error: The BIF file we parsed did not yield any usable data.");
                    mResultHolder.transitionToError(PluginErrorType.RUNTIME);
                    trickplayLogBuilder.withCreateManifestTime(createManifestingTime.stop().elapsed(TimeUnit.MILLISECONDS))
                                       .withCreateManifestError(PluginLogConstants.DownloadError.INVALID_FILE);
                    deleteInvalidBif();
                    actionResult = new ContentPluginActionResult(
                            ContentPluginActionResult.ResultStatus.Failure,
                            "We received manifest data that did not meet our requirements: at least one valid image.");
                } else {
                    // The status moves to LOADED and the manifest is cached before persisting is
                    // tried. If persisting fails, the holder still has data and isComplete is
                    // true, even though this action returns Failure.
                    mResultHolder.setPluginAvailability(Availability.AVAILABLE);
                    mResultHolder.transitionToStatus(Status.LOADED);
                    mResultHolder.setTrickplayManifest(manifest);
                    // The manifest is persisted into the same folder that ExtractManifestFromFile
                    // reads on the next run, which lets later loads skip both the download and the
                    // parse.
                    if (mTrickplayManifestSerializer.persistManifest(manifest, mFolderLocation)) {
                        trickplayLogBuilder.withCreateManifestTime(createManifestingTime.stop().elapsed(TimeUnit.MILLISECONDS))
                                           .withManifestPersisted();
                        actionResult = new ContentPluginActionResult(
                                ContentPluginActionResult.ResultStatus.Success,
                                "Parsed and persisted trickplay manifest");
                    } else {
                        // We weren't able to persist, but still have a working manifest
                        trickplayLogBuilder.withCreateManifestTime(createManifestingTime.stop().elapsed(TimeUnit.MILLISECONDS))
                                           .withManifestNotPersisted();
                        DLog.warnf("DWNLD Unable to persist manifest for %s", getPluginContext().getTitleId());
                        actionResult = new ContentPluginActionResult(
                                ContentPluginActionResult.ResultStatus.Failure,
                                "Parsed but could not persist trickplay manifest");
                    }
                }
            } else {
                mResultHolder.transitionToError(PluginErrorType.RUNTIME);
                trickplayLogBuilder.withCreateManifestTime(createManifestingTime.stop().elapsed(TimeUnit.MILLISECONDS))
                                   .withCreateManifestError(PluginLogConstants.DownloadError.NULL_FILE);
                actionResult = new ContentPluginActionResult(
                        ContentPluginActionResult.ResultStatus.Failure,
                        "Can't process bif file. No valid bif file or folder location was provided.");
            }

            return actionResult;
        }

        /**
         * Must be called before call. The folder is where images and the manifest are written, and
         * the file is the BIF to parse.
         */
        public void setData(final TrickplayResponseHolder result, final File folderLocation, final File bifFile) {
            mResultHolder = result;
            mFolderLocation = folderLocation;
            mBifFile = bifFile;
        }
    }

    /**
     * <p>
     * Attempts to load a previously persisted trickplay manifest from disk.
     * <p>
     * If trickplay data is available, the response holder is updated and the action completes.
     * <p>
     * Else this action creates the necessary actions to download the bif file.
     */
    @VisibleForTesting
    static class ExtractManifestFromFile extends ContentFetcherPluginActionBase {

        /**
         * Reads any manifest previously persisted under the trickplay folder.
         */
        private final TrickplayManifestSerializer mTrickplayManifestSerializer;
        /**
         * Creates the download step only when no valid manifest is found on disk.
         */
        private final Provider<DownloadBifFileFromUrl> mDownloadBifFileProvider;
        /**
         * Injected through setResultHolder before call runs.
         */
        private TrickplayResponseHolder mResultHolder;

        public ExtractManifestFromFile(final TrickplayManifestSerializer trickplayManifestSerializer,
                final NetworkConnectionManager dataConnection,
                final TrickplayConfig trickplayConfig,
                final DownloadService downloadService,
                final Context context) {
            // Each provider call builds a fresh download action with the same collaborators; it is
            // used only when the disk lookup fails.
            this(new Provider<DownloadBifFileFromUrl>() {

                @Override
                public DownloadBifFileFromUrl get() {
                    return new DownloadBifFileFromUrl(dataConnection,
                                                     trickplayConfig,
                                                     trickplayManifestSerializer,
                                                     downloadService,
                                                     context);
                }
            },
            trickplayManifestSerializer);
        }

        @VisibleForTesting
        ExtractManifestFromFile(final Provider<DownloadBifFileFromUrl> bifFileProvider,
                                             final TrickplayManifestSerializer trickplayManifestSerializer) {
            mDownloadBifFileProvider = bifFileProvider;
            mTrickplayManifestSerializer = trickplayManifestSerializer;
        }

        @Override
        public ContentPluginActionResult call() {
            final Stopwatch loadingManifest = Stopwatch.createStarted(Tickers.androidTicker());
            // The same folder the extraction step persists into and that clear removes.
            final File folderLocation = new File(getPluginContext().getStoragePath(), TRICKPLAY_PLUGIN_FOLDER);
            final Builder trickplayLogBuilder = mResultHolder.getTrickplayLogBuilder();

            final ContentPluginActionResult actionResult;
            // The result is dereferenced without a null check, so the serializer must return a
            // manifest object even when nothing is on disk.
            final TrickplayManifest manifest = mTrickplayManifestSerializer.fetchResultFromDisk(folderLocation);
            // A valid persisted manifest completes the load from disk and sets no next action, so
            // no download or parse takes place.
            if (manifest.isValid()) {
                mResultHolder.setTrickplayManifest(manifest);
                mResultHolder.setPluginAvailability(Availability.AVAILABLE);
                mResultHolder.setPluginSource(Source.DISK);
                // Status is set after the manifest, source and availability, so LOADED is recorded
                // only once the data is in place.
                mResultHolder.transitionToStatus(Status.LOADED);
                trickplayLogBuilder.withManifestSource(Source.DISK)
                                   .withManifestDiskUrl(folderLocation)
                                   .withManifestValidationTime(loadingManifest.stop().elapsed(TimeUnit.MILLISECONDS));
                DLog.logf("DWNLD Trickplay already available on disk");
                actionResult = new ContentPluginActionResult(
                        ContentPluginActionResult.ResultStatus.Success,
                        "Fetched data from disk in isComplete");
            } else {
                // Now we need our next action
                trickplayLogBuilder.withManifestSource(Source.NETWORK)
                                   .withManifestValidationTime(loadingManifest.stop().elapsed(TimeUnit.MILLISECONDS));
                // Otherwise a download action is chained with the same context and the same
                // holder.
                final DownloadBifFileFromUrl uniqueAction = mDownloadBifFileProvider.get();
                uniqueAction.init(getPluginContext());
                uniqueAction.setResultHolder(mResultHolder);
                setNextAction(uniqueAction);
                DLog.logf("DWNLD Trickplay not on disk, must fetch");
                actionResult = new ContentPluginActionResult(
                        ContentPluginActionResult.ResultStatus.Success,
                        "No data on disk, continue with next action");
            }
            return actionResult;
        }

        /**
         * Must be called before call, which reads the log builder from the holder at once.
         */
        public void setResultHolder(final TrickplayResponseHolder result) {
            mResultHolder = result;
        }
    }

    /**
     * Checks for null once, at construction, and then builds a new, uninitialised plugin on every
     * get; callers must still call init on it.
     */
    public static class PluginProvider implements Provider<TrickplayPlugin> {

        private final Context mContext;
        private final DownloadService mDownloadService;

        public PluginProvider(@Nonnull final Context context, @Nonnull final DownloadService downloadService) {
            mContext = Preconditions.checkNotNull(context, "context cannot be null");
            mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService cannot be null");
        }

        @Override
        public TrickplayPlugin get() {
            return new TrickplayPlugin(mContext, mDownloadService);
        }
    }

    /**
     * The read-only view of a load that getResult returns.
     */
    public interface TrickplayLoadingResponse {

        /**
         * Returns NO_FILE_SIZE_SET (-1) until a BIF file size has been recorded for this holder.
         */
        long getBifFileSize();

        /**
         * Indicates whether or not there is new info about the status of the plugin.
         * @return The current loading status of the plugin
         */
        @Nonnull
        PluginLoadStatus getLoadingStatus();

        /**
         * <p>
         * Returns an optional TrickplayIndex that will be available after the TrickplayPlugin has successfully downloaded and created tile images.
         * </p>
         *
         * @return the optional trickplay index.
         */
        @Nonnull
        Optional<TrickplayIndex> getTrickplayIndex();
    }

    /**
     * Snapshot built by getFinishedResult; its fields never change after construction.
     */
    @Immutable
    private static class TrickplayLoadingResponseImpl implements TrickplayLoadingResponse {

        private final Optional<TrickplayIndex> mTrickplayIndex;
        private final PluginLoadStatus mLoadingStatus;
        private final long mBifFileSize;

        public TrickplayLoadingResponseImpl(@Nonnull final PluginLoadStatus status,
                                @Nullable final TrickplayIndex trickplayIndex,
                                final long bifFileSize) {
            mLoadingStatus = Preconditions.checkNotNull(status, "Load status cannot be null");
            // A null index becomes an absent Optional, which is the case before any valid manifest
            // has been cached.
            mTrickplayIndex = Optional.fromNullable(trickplayIndex);
            mBifFileSize = bifFileSize;
        }

        @Override
        public long getBifFileSize() {
            return mBifFileSize;
        }

        @Override
        public PluginLoadStatus getLoadingStatus() {
            return mLoadingStatus;
        }

        @Override
        public Optional<TrickplayIndex> getTrickplayIndex() {
            return mTrickplayIndex;
        }
    }

    /**
     * Chooses the resolution key used to look up trickplay URLs in the playback resources.
     */
    @VisibleForTesting
    static class TrickplayResolutionGenerator {

        private final TrickplayConfig mConfig;
        private final Context mContext;

        public TrickplayResolutionGenerator(@Nonnull final TrickplayConfig trickplayConfig, @Nonnull final Context context) {
            mConfig = Preconditions.checkNotNull(trickplayConfig, "config");
            mContext = Preconditions.checkNotNull(context, "context");
        }

        /**
         * Case-insensitive: both "720p" and "720P" count. Null and empty strings return false.
         */
        private boolean endsWithP(@Nullable final String str) {
            if (str == null || Strings.isNullOrEmpty(str)) {
                return false;
            }
            final String lower = str.toLowerCase();
            return lower.endsWith("p");
        }

        /**
         * Compact screens get the 480 setting and all others get 720; the enum's parameter value
         * is what gets returned.
         */
        private String getDeviceResolution() {
            final TrickplayConfig.FrameImageResolution desiredResolution;
            if (ScreenSizeUtils.isCompactDevice(mContext)) {
                desiredResolution = TrickplayConfig.FrameImageResolution.P480;
            } else {
                desiredResolution = TrickplayConfig.FrameImageResolution.P720;
            }
            return desiredResolution.getParamValue();
        }

        /**
         * Uses the device-based choice or the configured one, then strips one trailing p, so
         * "720p" becomes "720" and "720" stays as it is. A null configured value passes through
         * unchanged.
         */
        public String getResolution() {
            String desiredResolution;
            if (mConfig.shouldUseDeviceTrickplayResolution()) {
                desiredResolution = getDeviceResolution();
            } else {
                desiredResolution = mConfig.getDesiredTrickplayResolution();
            }
            if (endsWithP(desiredResolution)) {
                desiredResolution = desiredResolution.substring(0, desiredResolution.length() - 1);
            }
            return desiredResolution;
        }
    }

    /**
     * <p>
     * Everyone gets their data from one place, here.
     * </p>
     * <p>
     * The various actions should call the methods in this class to inform the plugin that it has now updated data.
     * </p>
     * <p>
     * Only one instance of this per video should be created (within the TrickplayPlugin, all actions should have a reference to the same instance).
     * </p>
     */
    @VisibleForTesting
    public static class TrickplayResponseHolder extends PluginResponseHolder {

        /**
         * Sentinel meaning no BIF file size has been recorded yet.
         */
        public static final long NO_FILE_SIZE_SET = -1l;

        /**
         * Non-null only after a valid manifest is set; hasData, and through it isComplete, depend
         * on this field alone.
         */
        private TrickplayIndex mCachedTrickplayIndex;
        private long mBifFileSize;
        /**
         * Replaced on every reset so each load logs on its own. Actions fetch it from the holder
         * when they run, not when they are built.
         */
        private Builder mLogBuilder;

        public TrickplayResponseHolder() {
            // The base class holds the status, source and availability that the actions update.
            super();
            mBifFileSize = NO_FILE_SIZE_SET;
            mLogBuilder = TrickplayPluginLog.newBuilder();
        }

        public TrickplayLoadingResponse getFinishedResult() {
            // Combines the status derived by the base class with the cached index (null means
            // absent) and the recorded BIF size, which is -1 until one is set.
            return new TrickplayLoadingResponseImpl(deriveFinishedResult(), mCachedTrickplayIndex, mBifFileSize);
        }

        /**
         * @return the trickplay log builder for the current load
         */
        @Nonnull
        public Builder getTrickplayLogBuilder() {
            return mLogBuilder;
        }

        public boolean hasData() {
            return mCachedTrickplayIndex != null;
        }

        /**
         * <p>
         * Resets the holder and nulls any data previously cached
         * </p>
         */
        @Override
        public void reset() {
            // The base class is reset first, then the data this subclass adds.
            super.reset();
            mCachedTrickplayIndex = null;
            mLogBuilder = TrickplayPluginLog.newBuilder();
        }

        /**
         * Sets the bif file size, we like knowing how big the file is for memory purposes.
         * @param bifFileSize the file size of the bif file
         */
        public void setBifFileSize(final long bifFileSize) {
            // Set from the BIF file's length, whether the file was found on disk or just
            // downloaded.
            mBifFileSize = bifFileSize;
        }

        /**
         * Note: Only invoke if we have a manifest.
         * @param trickplayManifest the manifest that we are caching
         */
        public void setTrickplayManifest(@Nonnull final TrickplayManifest trickplayManifest) {
            // Null or invalid manifests are rejected with an exception, so a cached index always
            // comes from a manifest that passed isValid.
            Preconditions.checkNotNull(trickplayManifest, "Only invoke if we have a manifest.");
            Preconditions.checkArgument(trickplayManifest.isValid(), "Only set trickplay manifest if it is a valid manifest.");
            mCachedTrickplayIndex = new TrickplayIndex(trickplayManifest);
        }
    }

    /**
     * Fetches the trickplay urls for the desired resolution from the playback resources
     * stored in the PlaybackItemCache.
     */
    @VisibleForTesting
    static class TrickplayUrlFetcher {

        /**
         * Supplies the resolution key for the URL lookup.
         */
        private final TrickplayResolutionGenerator mResolutionGenerator;
        /**
         * Source of the cached playback resources that carry the trickplay URLs.
         */
        private final PlaybackItemCache mPlaybackItemCache;
        private final Identity mIdentity;

        public TrickplayUrlFetcher(@Nonnull final TrickplayConfig trickplayConfig, @Nonnull final Context context) {
            this(new TrickplayResolutionGenerator(trickplayConfig, context),
                 PlaybackItemCache.getInstance(),
                 Identity.getInstance());
        }

        @VisibleForTesting
        TrickplayUrlFetcher(@Nonnull final TrickplayResolutionGenerator resolutionGenerator,
                            @Nonnull final PlaybackItemCache playbackItemCache,
                            @Nonnull final Identity identity) {
            mResolutionGenerator = Preconditions.checkNotNull(resolutionGenerator, "resolutionGenerator");
            mPlaybackItemCache = Preconditions.checkNotNull(playbackItemCache, "playbackItemCache");
            mIdentity = Preconditions.checkNotNull(identity, "identity");
        }

        @Nonnull
        protected Optional<ImmutableList<String>> fetchTrickplayUrls(@Nonnull final ContentFetcherPluginContext pluginContext) {
            final Optional<ImmutableList<String>> trickplayUrls;
            // The context may lack a cache request; in that case no lookup is attempted at all.
            final PlaybackCacheRequest request = pluginContext.getPlaybackCacheRequest();

            if (request == null) {
                DLog.warnf("DWNLD Not fetching trickplay urls because playback item cache request is not available");
                // An absent result tells the download action to fail with a DOWNLOAD error.
                trickplayUrls = Optional.absent();
            } else {
                final PlaybackResources resources = mPlaybackItemCache.getResources(request).orNull();
                // Counted whenever a request exists, whether or not the cache returns resources.
                Profiler.incrementCounter("PRSRequest:Trickplay");

                if (resources == null) {
                    DLog.warnf("DWNLD Failed to get playback resources from cache in TrickplayPlugin");
                    trickplayUrls = Optional.absent();
                } else {
                    final String resolution = mResolutionGenerator.getResolution();
                    // Looks up the URLs stored under the resolution key. An empty list here is
                    // what the download action treats as trickplay unavailable for the title.
                    trickplayUrls = Optional.of(resources.getTrickplayUrls().get(resolution).asList());
                }
            }

            return trickplayUrls;
        }
    }
}
