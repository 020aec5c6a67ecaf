/*
 * Stores Smooth Streaming fragments by writing each one into a shared media file at the byte range
 * its URI carries, one file per name derived from the URI. Manifests, stat files, content deletion
 * and release go unchanged to the FileBackedContentStore. For each content, a
 * SingleFileDownloadContent pairs a JSON download status (per file: bitrate, size and downloaded
 * ranges) with open media file handles, and initializeIfNecessary builds it lazily on the first
 * fragment query, load, store or delete. begin and end keep a per-content session count under the
 * mDownloadContentMap lock; when the count drops from one, the entry is removed and its files are
 * closed. Storing writes the bytes and then marks and saves the range, while deleting only marks
 * the range undownloaded and leaves the bytes in the file.
 */
package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingBufferPool;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Content store implementation to store Smooth Stream content using a single file.
 */
@Singleton
public class SingleFileContentStore implements MediaComponentContentStore {

    /**
     * Initial capacity of the buffer pool used when validating fragments.
     */
    private static final int BUFFER_POOL_INITIAL_CAPACITY = 2;

    /**
     * Receives every operation that is not about fragments (manifest, stat file, deletion,
     * release, initialize) and also the begin and end calls.
     */
    private final FileBackedContentStore mFileBackedContentStore;

    // Access to the maps must be synchronized
    private final Map<PlayableContent, SingleFileDownloadContent> mDownloadContentMap;
    
    /**
     * Counts begin calls minus end calls per content; guarded, like mDownloadContentMap, by the
     * mDownloadContentMap monitor.
     */
    private final Map<PlayableContent, Integer> mSessionCountPerContentMap;
    /**
     * Lends GrowableBuffer head buffers to the fragment validator in validateAndStoreFragment;
     * each buffer is returned in a finally block.
     */
    private final SurgingBufferPool mSurgingBufferPool;

    /**
     * Injected entry point: starts with empty HashMaps and a buffer pool whose initial capacity is
     * 2.
     */
    @Inject
    public SingleFileContentStore(@Nonnull final FileBackedContentStore fileBackedContentStore) {
        this(fileBackedContentStore, Maps.<PlayableContent, SingleFileDownloadContent>newHashMap(),
                Maps.<PlayableContent, Integer>newHashMap(), new SurgingBufferPool(BUFFER_POOL_INITIAL_CAPACITY));
    }

    /**
     * Lets tests supply the maps and the pool so they can inspect session counts and cached
     * content.
     */
    @VisibleForTesting
    SingleFileContentStore(@Nonnull final FileBackedContentStore fileBackedContentStore,
                           @Nonnull final Map<PlayableContent, SingleFileDownloadContent> downloadContentMap,
                           @Nonnull final Map<PlayableContent, Integer> sessionCountPerContentMap,
                           @Nonnull final SurgingBufferPool surgingBufferPool) {
        mFileBackedContentStore = Preconditions.checkNotNull(fileBackedContentStore, "fileBackedContentStore");
        mDownloadContentMap = Preconditions.checkNotNull(downloadContentMap, "downloadContentMap");
        mSessionCountPerContentMap = Preconditions.checkNotNull(sessionCountPerContentMap, "sessionCountPerContentMap");
        mSurgingBufferPool = Preconditions.checkNotNull(surgingBufferPool, "surgingBufferPool");
    }

    /**
     * Increments the session count for the content; a null count means this is the first session,
     * so 1 is stored.
     */
    @Override
    public void begin(PlayableContent playableContent, ContentSessionType sessionType,
                      ContentManagementEventBus contentManagementEventBus, @Nullable ContentSessionContext context)
            throws ContentException {
        // Runs before the count changes, so if the delegate throws a ContentException, the count
        // is left as it was.
        mFileBackedContentStore.begin(playableContent, sessionType, contentManagementEventBus, context);
        synchronized (mDownloadContentMap) {
            final Integer sessionCount = mSessionCountPerContentMap.get(playableContent);
            if (sessionCount == null) {
                mSessionCountPerContentMap.put(playableContent, 1);
            } else {
                mSessionCountPerContentMap.put(playableContent, sessionCount + 1);
            }
        }
    }

    /**
     * Deletion is delegated as a whole; the cached download status and open media files in
     * mDownloadContentMap are not touched here.
     */
    @Override
    public void deleteAllContent(ContentSessionType sessionType, File contentFolder) {
        mFileBackedContentStore.deleteAllContent(sessionType, contentFolder);
    }

    @Override
    public void deleteErroredContent(ContentSessionType sessionType, File contentFolder, PlayableContent content) {
        mFileBackedContentStore.deleteErroredContent(sessionType, contentFolder, content);
    }

    /**
     * Unpacks the session context and marks the fragment undownloaded at whatever quality its
     * media file holds.
     */
    @Override
    public void deleteErroredFragment(ContentSessionContext contentSessionContext,
            final SmoothStreamingURI fragmentURI) {
        deleteFragmentAtAllQualities(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), contentSessionContext.getAudioVideoUrls().getEncodeId(),
                fragmentURI);
    }
    
    /**
     * Marks the fragment's byte range as not downloaded, so availability checks report it missing
     * and it can be stored again; the file bytes stay. Any ContentException is logged and not
     * rethrown.
     */
    @Override
    public void deleteFragmentAtAllQualities(ContentSessionType sessionType, File contentFolder,
                                             PlayableContent content, String encodeId, SmoothStreamingURI fragmentURI) {
        try {
            initializeIfNecessary(content, fragmentURI, contentFolder);

            // The media file name is derived from the URI, and the status and file maps are keyed
            // by this name, not by the exact quality.
            final String fileName = SingleFileStoreUtils.getFileNameFromSSU(fragmentURI);
            final DownloadContentStatus downloadContentStatus =
                    mDownloadContentMap.get(content).getDownloadContentStatus();

            final MediaFileStatus mediaFileStatus = downloadContentStatus.getMediaFileStatus(fileName);
            // Null when no media file has been registered for this name, for example when no URI
            // with a quality level has reached initializeIfNecessary yet.
            if (mediaFileStatus == null) {
                throw new ContentException("No available bitrates.");
            }

            // Find the highest quality we have available so we can mark that one
            final ByteRange byteRange = ByteRange.fromSmoothStreamingURI(
                    fragmentURI
                            .getSmoothStreamingUriForQuality(
                                    fragmentURI.getStream().getQualityLevelLessThanEqual(
                                            fragmentURI.getChunkIndex(), mediaFileStatus.getBitrate())
                            )
            );

            // Uses the same monitor that storeFragment holds while marking and saving, so a mark
            // and a save never interleave on one status.
            synchronized (downloadContentStatus) {
                mediaFileStatus.markUnDownloaded(byteRange);
            }
        } catch (final ContentException e) {
            // The failure is only logged; callers see a normal return either way.
            DLog.warnf("Failed to delete %s fragment at index %s with error %s", fragmentURI.getStream().getType(),
                    fragmentURI.getChunkIndex(), e.getMessage());
        }
    }

    /**
     * The bitrate argument is not used, because a media file name covers every quality of its
     * stream.
     */
    @Override
    public void deleteFragmentAtQuality(ContentSessionType sessionType, File contentFolder,
                                        PlayableContent content,
                                        String encodeId,
                                        Integer bitrate,
                                        SmoothStreamingURI fragmentURI) {
        // Media files are not tied to a single bitrate, so the fragment is deleted at all qualities
        deleteFragmentAtAllQualities(sessionType, contentFolder, content, encodeId, fragmentURI);
    }

    /**
     * Decrements the per-content session count and, when the last session ends, drops the cached
     * status and closes that content's media files.
     */
    @Override
    public void end(@Nonnull ContentSessionType sessionType, @Nonnull PlayableContent playableContent)
            throws ContentException {
        // Delegated first, so a delegate failure leaves the count and open files unchanged.
        mFileBackedContentStore.end(sessionType, playableContent);
        synchronized (mDownloadContentMap) {
            final Integer sessionCount = mSessionCountPerContentMap.get(playableContent);

            // An end without a matching begin only logs; no count entry is created.
            if (sessionCount == null) {
                DLog.warnf("Begin() for content %s has not been called before!", playableContent.getUniqueIdentifier());
            } else {
                // The decremented value is stored even when it reaches zero. For example, two
                // begins store 2, the first end stores 1, and the second end stores 0 and tears
                // down; a later begin then stores 1.
                mSessionCountPerContentMap.put(playableContent, sessionCount - 1);
                if (sessionCount == 1) {
                    // Removing the entry makes the next initializeIfNecessary call reload the
                    // status file from disk and reopen the files.
                    final SingleFileDownloadContent downloadContent = mDownloadContentMap.remove(playableContent);
                    if (downloadContent != null) {
                        // Only the first close failure is kept; the loop still tries to close
                        // every remaining file before reporting.
                        IOException closeFailure = null;
                        for (final String fileName : downloadContent.getDownloadContentStatus().getFileNames()) {
                            final MediaFile mediaFile;
                            try {
                                mediaFile = downloadContent.getFileNameMediaFileMap().get(fileName);
                                if (mediaFile != null) {
                                    mediaFile.close();
                                }
                            } catch (final IOException e) {
                                if (closeFailure == null) {
                                    closeFailure = e;
                                }
                            }
                        }
                        // Reported only after all files were attempted, as a DISK_ERROR wrapping
                        // the first IOException.
                        if (closeFailure != null) {
                            throw new ContentException(ContentException.ContentError.DISK_ERROR,
                                    closeFailure.getMessage(), closeFailure);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unpacks the session context into the explicit-argument overload.
     */
    @Override
    public SmoothStreamingURI getBestQualityAvailable(ContentSessionContext contentSessionContext,
            SmoothStreamingURI smoothStreamingURI) throws ContentException {
        return getBestQualityAvailable(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), contentSessionContext.getAudioVideoUrls().getEncodeId(),
                smoothStreamingURI);
    }

    /**
     * Returns the URI for the quality level the stream reports at or below the bitrate recorded
     * for this media file at this chunk index. Throws when no status exists for the content or the
     * file name.
     */
    @Override
    public SmoothStreamingURI getBestQualityAvailable(ContentSessionType sessionType, File contentFolder,
                                                      PlayableContent content, String encodeId,
                                                      SmoothStreamingURI fragmentURI) throws ContentException {
        initializeIfNecessary(content, fragmentURI, contentFolder);
        final SingleFileDownloadContent downloadContent = mDownloadContentMap.get(content);

        // Can be null when initializeIfNecessary's reload failed before the entry was put, which
        // threw and reached no further; checked here so the caller gets a ContentException.
        if (downloadContent == null) {
            throw new ContentException("No available bitrates.");
        }

        final DownloadContentStatus downloadContentStatus =
                downloadContent.getDownloadContentStatus();

        final MediaFileStatus mediaFileStatus = downloadContentStatus.getMediaFileStatus(
                SingleFileStoreUtils.getFileNameFromSSU(fragmentURI));

        if (mediaFileStatus == null) {
            throw new ContentException("No available bitrates.");
        }

        return fragmentURI
                .getSmoothStreamingUriForQuality(
                        fragmentURI.getStream().getQualityLevelLessThanEqual(
                                fragmentURI.getChunkIndex(), mediaFileStatus.getBitrate())
                );
    }

    /**
     * Unpacks the session context into the explicit-argument overload.
     */
    @Override
    public int getFragmentSize(ContentSessionContext contentSessionContext, SmoothStreamingURI fragmentUri) {
        return getFragmentSize(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), contentSessionContext.getAudioVideoUrls().getEncodeId(),
                fragmentUri);
    }

    /**
     * The size comes from the URI's byte range and not from the file, narrowed to int; unavailable
     * fragments, including failed lookups, yield 0.
     */
    @Override
    public int getFragmentSize(ContentSessionType sessionType, File contentFolder, PlayableContent content,
                               String encodeId, SmoothStreamingURI fragmentURI) {
        if (!isFragmentAvailable(sessionType, contentFolder, content, encodeId, fragmentURI)) {
            return 0;
        }

        final ByteRange byteRange = ByteRange.fromSmoothStreamingURI(fragmentURI);
        return (int)byteRange.getSizeBytes();
    }

    /**
     * Only the delegate has setup work; the single-file state is built lazily per content.
     */
    @Override
    public void initialize() {
        mFileBackedContentStore.initialize();
    }
    
    /**
     * Holds the map lock for the whole method, so concurrent callers for the same content build
     * its entry only once. The first phase loads the status file and reopens every media file it
     * lists. The second phase registers and creates the media file for this URI's name when it is
     * new and the URI has a quality level.
     */
    @VisibleForTesting
    void initializeIfNecessary(final PlayableContent content, final SmoothStreamingURI fragmentURI,
            final File contentFolder) throws ContentException {
        synchronized (mDownloadContentMap) {
            final String fileName = SingleFileStoreUtils.getFileNameFromSSU(fragmentURI);

            SingleFileDownloadContent downloadContent = mDownloadContentMap.get(content);
            if (downloadContent == null) {
                try {
                    // fromFileOrNew reads an existing status file in the content folder, or
                    // otherwise starts an empty status.
                    final String downloadStatusFilePath = SingleFileStoreUtils.buildDownloadStatusFilePath(contentFolder);
                    mDownloadContentMap.put(
                            content,
                            new SingleFileDownloadContent(
                                    Maps.<String, MediaFile> newHashMap(),
                                    JsonDownloadContentStatus.fromFileOrNew(downloadStatusFilePath)
                            )
                    );

                    // Read back from the map, so the loop below fills the same instance that
                    // callers will see.
                    downloadContent = mDownloadContentMap.get(content);

                    // Reopens each recorded media file with its recorded size, which newInstance
                    // may use to pre-size the file.
                    for (final String media : downloadContent.getDownloadContentStatus().getFileNames()) {
                        if (!downloadContent.getFileNameMediaFileMap().containsKey(media)) {
                            final MediaFileStatus mediaFileStatus = downloadContent.getDownloadContentStatus().getMediaFileStatus(media);
                            final String mediaFilePath = SingleFileStoreUtils.buildMediaFilePath(contentFolder, media);

                            downloadContent.getFileNameMediaFileMap().put(
                                    media,
                                    RandomAccessFileBasedMediaFile.newInstance(
                                            mediaFilePath,
                                            mediaFileStatus.getFileSizeBytes(),
                                            StorageHelper.getInstance()
                                    )
                            );
                        }
                    }
                } catch (final IOException e) {
                    // The entry was already put before the reopen loop, so after a failure here
                    // later calls find it and skip this reload.
                    DLog.warnf(e.getMessage());
                    throw new ContentException(ContentException.ContentError.DISK_ERROR, e.getMessage(), e);
                }
            }

            // A URI without a quality level cannot supply a bitrate, so nothing is created, and
            // later lookups for that name find no status.
            if (!downloadContent.getFileNameMediaFileMap().containsKey(fileName) &&
                    (fragmentURI.getQualityLevel() != null)) {
                try {
                    final StreamIndex stream = fragmentURI.getStream();
                    // The file must hold every chunk, so its size is taken from the end of the
                    // last chunk's Range header.
                    final int chunkCount = stream.getNumChunks();
                    final int bitrate = fragmentURI.getQualityLevel().getBitrate();
                    final int lastIndex = chunkCount - 1;
                    // The Range header is read at the quality chosen for the last chunk index
                    // at or below the URI's bitrate.
                    final String lastFragmentRangeHeaderValue =
                            stream.getHeaders(stream.getQualityLevelLessThanEqual(lastIndex, bitrate),
                                    lastIndex).get("Range");

                    // For example, with 120 chunks lastIndex is 119; if that chunk's range ends at
                    // byte 52428799, the file size becomes 52428800.
                    final ByteRange lastFragmentRange = ByteRange.fromString(lastFragmentRangeHeaderValue);
                    final long fileSize = lastFragmentRange.getEnd() + 1;

                    // The status records the URI's own bitrate, which later quality lookups use as
                    // their upper bound.
                    downloadContent.getDownloadContentStatus().addMediaFileStatus(fileName, bitrate, fileSize);

                    final String fullQualifiedName = SingleFileStoreUtils.buildMediaFilePath(contentFolder, fileName);
                    // Opens the file with read-write access, so it is created if it does not exist
                    // yet.
                    downloadContent.getFileNameMediaFileMap().put(
                            fileName,
                            RandomAccessFileBasedMediaFile.newInstance(fullQualifiedName, fileSize, StorageHelper.getInstance())
                    );
                } catch (final IOException e) {
                    DLog.warnf(e.getMessage());
                    throw new ContentException(ContentException.ContentError.DISK_ERROR, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * In this store, any fragment being available means the same as the exact fragment being
     * available.
     */
    @Override
    public boolean isAnyFragmentAvailable(ContentSessionContext contentSessionContext,
            SmoothStreamingURI smoothStreamingURI) {
        return isFragmentAvailable(contentSessionContext, smoothStreamingURI);
    }

    @Override
    public boolean isAnyFragmentAvailable(ContentSessionType sessionType, File contentFolder,
                                          PlayableContent content, String encodeId,
                                          SmoothStreamingURI fragmentURI) {
        return isFragmentAvailable(sessionType, contentFolder, content, encodeId, fragmentURI);
    }

    /**
     * Unpacks the session context into the explicit-argument overload.
     */
    @Override
    public boolean isFragmentAvailable(ContentSessionContext contentSessionContext,
            SmoothStreamingURI smoothStreamingURI) {
        return isFragmentAvailable(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), contentSessionContext.getAudioVideoUrls().getEncodeId(),
                smoothStreamingURI);
    }

    /**
     * True only when the byte range for this fragment is marked downloaded in its media file's
     * status. Any ContentException from initialization makes the result false rather than
     * propagating.
     */
    @Override
    public boolean isFragmentAvailable(ContentSessionType sessionType, File contentFolder,
                                       PlayableContent content,
                                       String encodeId,
                                       SmoothStreamingURI fragmentURI) {
        boolean result = true;
        try {
            initializeIfNecessary(content, fragmentURI, contentFolder);
            // Reads the content entry outside the map lock, after initializeIfNecessary has
            // ensured it exists.
            final DownloadContentStatus downloadContentStatus =
                    mDownloadContentMap.get(content).getDownloadContentStatus();
            final MediaFileStatus status = downloadContentStatus
                    .getMediaFileStatus(SingleFileStoreUtils.getFileNameFromSSU(fragmentURI));

            // No status means no media file for this name, so the fragment cannot be present.
            if (status == null) {
                result = false;
            } else if (fragmentURI.getQualityLevel() == null) {
                // We don't have the old qualityTrack so we can't create the exact uri, just assume if we can satisfy
                // the current quality we can satisfy this one.
                result = status.isByteRangeDownloaded(
                        ByteRange.fromSmoothStreamingURI(
                                fragmentURI
                                        .getSmoothStreamingUriForQuality(
                                                fragmentURI.getStream().getQualityLevelLessThanEqual(
                                                        fragmentURI.getChunkIndex(), status.getBitrate())
                                        )
                        )
                );
            } else {
                // With a quality level, the URI's own byte range is checked exactly.
                result = status.isByteRangeDownloaded(ByteRange.fromSmoothStreamingURI(fragmentURI));
            }
        } catch (final ContentException e) {
            // A setup failure is only logged, and the fragment is reported as unavailable.
            DLog.warnf(e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Manifest and stat file checks are served entirely by the delegate.
     */
    @Override
    public boolean isManifestAvailable(ContentSessionType sessionType, File contentFolder,
                                       PlayableContent content,
                                       String encodeId) {
        return mFileBackedContentStore.isManifestAvailable(sessionType, contentFolder, content, encodeId);
    }

    @Override
    public boolean isStatFileAvailable(ContentSessionContext contentSessionContext, StreamIndex streamIndex) {
        return mFileBackedContentStore.isStatFileAvailable(contentSessionContext, streamIndex);
    }

    @Override
    public boolean isStatFileAvailable(ContentSessionType sessionType, File contentFolder,
                                       PlayableContent content, String encodeId,
                                       StreamIndex streamIndex) {
        return mFileBackedContentStore.isStatFileAvailable(sessionType, contentFolder, content, encodeId, streamIndex);
    }

    /**
     * Unpacks the session context into the explicit-argument overload.
     */
    @Nonnull
    @Override
    public ByteBuffer loadFragment(ContentSessionContext contentSessionContext, SmoothStreamingURI smoothStreamingURI)
            throws ContentException {
        return loadFragment(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), contentSessionContext.getAudioVideoUrls().getEncodeId(),
                smoothStreamingURI);
    }

    /**
     * Reads the fragment's byte range from its media file into a new buffer of exactly that size.
     * The download status is not consulted, so undownloaded ranges return whatever bytes the file
     * holds.
     */
    @Override
    public ByteBuffer loadFragment(ContentSessionType sessionType, File contentFolder,
                                   PlayableContent content, String encodeId,
                                   SmoothStreamingURI fragmentURI) throws ContentException {
        initializeIfNecessary(content, fragmentURI, contentFolder);
        final SingleFileDownloadContent downloadContent = mDownloadContentMap.get(content);
        final String fileName = SingleFileStoreUtils.getFileNameFromSSU(fragmentURI);
        final ByteRange byteRange = ByteRange.fromSmoothStreamingURI(fragmentURI);
        final MediaFile mediaFile = downloadContent.getFileNameMediaFileMap().get(fileName);
        try {
            return mediaFile.get(byteRange);
        } catch (IOException e) {
            DLog.warnf(e.getMessage());
            // A failed seek or read, including a range past the end of the file, becomes a
            // DISK_ERROR.
            throw new ContentException(ContentException.ContentError.DISK_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Manifests and stat files live in the delegate's storage, not in the single media file.
     */
    @Nonnull
    @Override
    public ByteBuffer loadManifest(ContentSessionType sessionType, File contentFolder,
                                   PlayableContent content,
                                   String encodeId)
            throws ContentException {
        return mFileBackedContentStore.loadManifest(sessionType, contentFolder, content, encodeId);
    }

    @Nonnull
    @Override
    public ByteBuffer loadStatFile(ContentSessionContext contentSessionContext, StreamIndex streamIndex)
            throws ContentException {
        return mFileBackedContentStore.loadStatFile(contentSessionContext, streamIndex);
    }

    @Override
    public ByteBuffer loadStatFile(ContentSessionType sessionType, File contentFolder,
                                   PlayableContent content,
                                   String encodeId,
                                   StreamIndex streamIndex)
            throws ContentException {
        return mFileBackedContentStore.loadStatFile(sessionType, contentFolder, content, encodeId, streamIndex);
    }

    /**
     * Fragment buffers are newly allocated heap buffers from MediaFile.get, so there is nothing to
     * return to a pool.
     */
    @Override
    public void releaseBuffer(ContentSessionType sessionType, ByteBuffer byteBuffer) {
        // no-op
    }

    /**
     * Both release overloads are delegated; the cached entry in mDownloadContentMap is dropped
     * only when the last session ends.
     */
    @Override
    public void releaseContent(ContentSessionType sessionType, File contentFolder, PlayableContent content) {
        mFileBackedContentStore.releaseContent(sessionType, contentFolder, content);

    }

    @Override
    public void releaseContent(ContentSessionType sessionType, File contentFolder,
            PlayableContent content, Optional<DiskUtils.DeletionProgressListener> progressListener) {
        mFileBackedContentStore.releaseContent(sessionType, contentFolder, content, progressListener);
    }

    /**
     * Releasing a fragment marks its range undownloaded, the same as deleting it.
     */
    @Override
    public void releaseFragment(ContentSessionContext contentSessionContext,
            final SmoothStreamingURI fragmentURI) {
        deleteFragmentAtAllQualities(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), contentSessionContext.getAudioVideoUrls().getEncodeId(),
                fragmentURI);
    }

    /**
     * Nothing is held per fragment that would need releasing.
     */
    @Override
    public void releaseFragmentReferences(ContentSessionType sessionType, File contentFolder,
                                          PlayableContent content,
                                          String encodeId,
                                          SmoothStreamingURI fragmentURI) {
        // no-op
    }

    /**
     * Unpacks the session context into the explicit-argument overload.
     */
    @Override
    public void storeFragment(ContentSessionContext contentSessionContext, SmoothStreamingURI smoothStreamingURI,
            InputStream inputStream, int bytesAvailable, @Nullable String baseUrl) throws ContentException {
        storeFragment(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), contentSessionContext.getAudioVideoUrls().getEncodeId(),
                smoothStreamingURI, inputStream, bytesAvailable, baseUrl);
    }

    /**
     * Writes the stream into the media file at the URI's byte range, then marks the range
     * downloaded and persists the status. If the write fails, the range stays unmarked, so the
     * fragment still reads as unavailable.
     */
    @Override
    public void storeFragment(ContentSessionType sessionType, File contentFolder,
                              PlayableContent content,
                              String encodeId,
                              SmoothStreamingURI fragmentURI,
                              InputStream inputStream,
                              int bytesAvailable, @Nullable String baseUrl)
            throws ContentException {
        initializeIfNecessary(content, fragmentURI, contentFolder);
        
        final SingleFileDownloadContent downloadContent = mDownloadContentMap.get(content);
        final String fileName = SingleFileStoreUtils.getFileNameFromSSU(fragmentURI);
        final ByteRange byteRange = ByteRange.fromSmoothStreamingURI(fragmentURI);
        final MediaFile mediaFile = downloadContent.getFileNameMediaFileMap().get(fileName);
        final DownloadContentStatus downloadContentStatus = downloadContent.getDownloadContentStatus();
        final MediaFileStatus mediaFileStatus = downloadContentStatus.getMediaFileStatus(fileName);

        try {
            // Throws IOException when the stream's length differs from the range size; a write
            // failure surfaces as a DISK_FULL ContentException instead.
            mediaFile.put(inputStream, byteRange);
            
            // The status is saved after every fragment, so completed ranges survive a restart; the
            // status monitor keeps the mark and the save together.
            synchronized (downloadContentStatus) {
                mediaFileStatus.markDownloaded(byteRange);
                downloadContent.getDownloadContentStatus().save();
            }
        } catch (IOException e) {
            DLog.warnf(e.getMessage());
            throw new ContentException(ContentException.ContentError.DISK_ERROR, e.getMessage(), e);
        }
    }

    @Override
    public void storeManifest(ContentSessionType sessionType, File contentFolder, PlayableContent content,
                              String encodeId, InputStream inputStream,
                              int bytesAvailable)
            throws ContentException {
        mFileBackedContentStore.storeManifest(sessionType, contentFolder, content, encodeId, inputStream, bytesAvailable);
    }

    @Override
    public void storeStatFile(ContentSessionContext contentSessionContext, StreamIndex streamIndex,
                              InputStream inputStream, int bytesAvailable)
            throws ContentException {
        mFileBackedContentStore.storeStatFile(contentSessionContext, streamIndex, inputStream, bytesAvailable);
    }

    @Override
    public void storeStatFile(ContentSessionType sessionType, File contentFolder, PlayableContent content,
                              String encodeId,
                              StreamIndex streamIndex, InputStream inputStream,
                              int bytesAvailable)
            throws ContentException {
        mFileBackedContentStore.storeStatFile(sessionType, contentFolder, content, encodeId, streamIndex, inputStream, bytesAvailable);
    }

    @Override
    public void validateAndStoreFragment(ContentSessionContext contentSessionContext,
            SmoothStreamingURI smoothStreamingURI,
            InputStream httpInputStream,
            int contentLength,
            FragmentValidator validator,
            @Nullable String baseUrl) throws ContentException {
        validateAndStoreFragment(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(), contentSessionContext.getAudioVideoUrls().getEncodeId(),
                smoothStreamingURI, httpInputStream, contentLength, validator, baseUrl);
    }

    /**
     * Borrows a head buffer and wraps the HTTP stream with the validator, then stores the
     * validated bytes through storeFragment. The finally block returns the buffer and quietly
     * closes the validated stream, even when opening or storing fails.
     */
    @Override
    public void validateAndStoreFragment(ContentSessionType sessionType, File contentFolder,
                                         PlayableContent content,
                                         String encodeId,
                                         SmoothStreamingURI fragmentURI, InputStream httpInputStream,
                                         int effectiveMediaPayloadSize,
                                         FragmentValidator fragmentValidator, 
                                         @Nullable String baseUrl)
        throws ContentException {
        final GrowableBuffer headBuffer = mSurgingBufferPool.requestResource();
        InputStream inputStream = null;
        try {
            // A malformed absolute URL is passed to the validator as null rather than failing the
            // store.
            inputStream = fragmentValidator.openValidatedStream(
                    httpInputStream, effectiveMediaPayloadSize, fragmentURI.isAudio(), headBuffer,
                    URLUtils.nullWhenMalformed(fragmentURI.getAbsoluteUrl(baseUrl)));
            storeFragment(sessionType, contentFolder, content, encodeId, fragmentURI,
                    inputStream, effectiveMediaPayloadSize, baseUrl);
        } finally {
            // Released first, so the buffer goes back to the pool even if closing the stream
            // misbehaves.
            mSurgingBufferPool.releaseResource(headBuffer);
            try {
                // Closing null is allowed, which covers a failure inside openValidatedStream
                // before the stream was assigned.
                Closeables.close(inputStream, true);
            } catch (IOException ignore) {
                // IOException not expected to be thrown when swallowIOException is set to true.
            }
        }        
    }
}
