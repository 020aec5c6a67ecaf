package com.amazon.asxr.positano;

import com.amazon.avod.userdownload.UserDownloadRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Queues, controls and queries title downloads. A title ID names a movie or an episode. Season
 * downloads take the season ID plus its episode IDs. Single downloads also take a bitrate cap and
 * an optional chapter timeline. Both queue methods throw IllegalUserDownloadRequestException when
 * the request is rejected.
 */
public interface PositanoDownloadManager {

	/**
	 * Queues a download for a season.
	 * @param seasonId The titleID for the season.
	 * @param episodeIds The titleID for the episodes within the season.
	 * @param maxVideoQuality The maximum quality to be downloaded.
	 * @param subtitleId The subtitle to be downloaded.
	 */
	void queueSeasonDownload(@Nonnull String seasonId, @Nonnull String[] episodeIds, @Nonnull String maxVideoQuality, long subtitleId)
			throws UserDownloadRequest.IllegalUserDownloadRequestException;
	/**
	 * Queues a download for a single title.
	 * @param titleId The titleID for the movie/episode.
	 * @param maxVideoBitrate The max bitrate to be downloaded.
	 * @param maxVideoQuality The maximum quality to be downloaded.
	 * @param subtitleId The subtitle to be downloaded.
	 * @param chapterTimeline The chapter timeline of the supplied episode.
	 */
	void queueSingleDownload(@Nonnull String titleId, int maxVideoBitrate, @Nonnull String maxVideoQuality, long subtitleId, @Nullable String chapterTimeline)
			throws UserDownloadRequest.IllegalUserDownloadRequestException;

	/**
	 * Resumes the specified download types.
	 * @param downloadType The download type to be resumed.
	 */
	void resumeDownloads(int downloadType);
	/**
	 * Pauses the specified download types.
	 * @param downloadType The download type to be paused.
	 */
	void pauseDownloads(int downloadType);
	/**
	 * Deletes the specified download.
	 * @param titleId The titleID for the movie/episode.
	 */
	void deleteDownload(@Nonnull String titleId);
	/**
	 * Returns the download progress for the specified download.
	 * @param titleId The titleID for the movie/episode.
	 */
	float getDownloadPercentage(@Nonnull String titleId);
	/**
	 * Makes the specified download the active download.
	 * @param titleId The titleID for the movie/episode.
	 */
	void makeDownloadActive(@Nonnull String titleId);
	/**
	 * Retry a Failed download.
	 * @param titleId : The title ID for the movie/episode
	 */
	void retryDownload(@Nonnull String titleId);
	/**
	 * Returns all downloaded/waiting/downloading title ids.
	 */
	@Nonnull
	String[] getAllDownloadTitleIds();

	/**
	 * Returns all title ids for the season.
	 */
	@Nonnull
	String[] getDownloadTitleIdsForSeason(@Nonnull String seasonId);
	/**
	 * Marks the download as fully watched.
	 * @param titleId - The title id for the movie/episode.
	 */
	void markDownloadAsFullyWatched(@Nonnull String titleId);

	/**
	 * Quality is an int here, but the queue methods take maxVideoQuality as a String, so callers
	 * cannot pass one form for the other.
	 */
	void setDownloadQuality(int quality);
	/**
	 * Enables or disables WAN downloading according to the flag.
	 */
	void setWANDownloadStatus(boolean isEnabled);
}
