/*
 * Wraps the one shared PositanoVideoPlayer in a state machine plus flat getters. SetPlaybackParams
 * stores the title. Load then registers this object as the player's event listener and starts
 * asynchronous preparation. onPrepared, onCompletion and onError move the state, while Play,
 * Pause, RePlay and Stop act only from states that allow them. GetStatus and GetError expose the
 * state and the last error as enum ordinals.
 */
package com.amazon.asxr.positano;

import android.view.Surface;

import com.amazon.asxr.positano.ads.AdEventListener;
import com.amazon.asxr.positano.videoplayer.PositanoVideoPlayerImpl;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.subtitles.SubtitlesListener;

import java.io.IOException;
import java.util.Objects;

public class PositanoVideoRenderer implements PositanoVideoPlayerEventListener
{
		
	/**
	 * Static, so every renderer instance drives the same player, and the last one to call Load
	 * receives its events.
	 */
	private static final PositanoVideoPlayer mPlayer;
	private long m_positionMillis;
	private String m_titleId;
	private int m_contentType;
	private String m_userWatchSessionId;
	private long m_iCurrentSeekPosition = 0;
	private int m_iErrorCode;
	
	private static int DEFAULT_VIDEO_WIDTH = 1280;
	private static int DEFAULT_VIDEO_HEIGHT = 720;
	
	/**
	 * GetStatus returns these ordinals (NOT_READY is 0 through ERROR at 6), so reordering them
	 * changes the values callers see.
	 */
	public enum MediaPlayerState
	{
		NOT_READY,
		READY,
		END,
		PLAYING,
		PAUSED,
		STOPPED,
		ERROR
	}

	protected MediaPlayerState m_iCurrentState = MediaPlayerState.NOT_READY;
		

	
	static
	{
		// Runs once at class load; a null instance makes requireNonNull throw, which surfaces as
		// an ExceptionInInitializerError.
		mPlayer = Objects.requireNonNull(PositanoVideoPlayerImpl.getInstance());
	}

	/**
	 * A request not allowed from the current state is ignored. END is accepted from every state;
	 * ERROR from NOT_READY, READY, PLAYING and PAUSED; NOT_READY only from STOPPED, ERROR or END.
	 * For example, PLAYING followed by a request for READY stays PLAYING.
	 */
	private void SetState(MediaPlayerState iState)
	{
		switch(m_iCurrentState)
		{
			case NOT_READY:
				if (iState == MediaPlayerState.READY || iState == MediaPlayerState.ERROR || iState == MediaPlayerState.END)
				m_iCurrentState = iState;
				break;
			case READY:
				if (iState == MediaPlayerState.PLAYING || iState == MediaPlayerState.ERROR || iState == MediaPlayerState.END)
				m_iCurrentState = iState;
				break;
			case PLAYING:
				if (iState == MediaPlayerState.PAUSED || iState == MediaPlayerState.ERROR || iState == MediaPlayerState.END)
				m_iCurrentState = iState;
				break;
			case PAUSED:
				if (iState == MediaPlayerState.PLAYING || iState == MediaPlayerState.ERROR || iState == MediaPlayerState.END)
				m_iCurrentState = iState;
				break;
			case STOPPED:
			case ERROR:
			case END:
				if (iState == MediaPlayerState.NOT_READY || iState == MediaPlayerState.END)
				m_iCurrentState = iState;
				break;
			default:
		}
	}
		
    public void AddAdEventListener (AdEventListener iListener)
    {
		mPlayer.addListener(iListener);
    }
    
    public void AddBufferEventListener (BufferEventListener iListener)
    {
		mPlayer.addListener(iListener);
	}
    
    public void DeregisterListener(SubtitlesListener iListener)
    {
        mPlayer.deregisterListener(iListener);
    }
    
	public void Destroy()
	{}

	public long[] GetAdBreakStartTimesMs()
	{
		return mPlayer.getAdBreakStartTimesMs();
	}
	
	public String GetAudioTrackDisplayName(String iAudioTrackId)
	{
		return mPlayer.getAudioTrackDisplayName(iAudioTrackId);
	}
	
	public String[] GetAudioTrackIds()
	{
		return mPlayer.getAudioTrackIds();
	}
	
	public long GetAutoPlayTimerMs()
	{
		return mPlayer.getAutoPlayTimerMs();
	}
	
	public String[] GetAvailableSubtitleDisplayNames()
	{
		return mPlayer.getAvailableSubtitleDisplayNames();
	}

	public long GetCreditsTimecode()
	{
		return mPlayer.getCreditsTimecode();
	}

	public String GetCurrentAudioTrackId()
	{
		return mPlayer.getCurrentAudioTrackId();
	}

	public long GetDuration()
	{
		return mPlayer.getDuration();
	}
	
	public int GetError()
	{
		return m_iErrorCode;
	}
	
	public boolean GetIsPlayingAds()
	{
		return mPlayer.getIsPlayingAds();
	}
	
	public String GetLiveChannelName()
	{
		return mPlayer.getLiveChannelName();
	}
	
	/**
	 * Outside READY, PLAYING and PAUSED, this returns the last position read, or 0 if none has
	 * been read yet.
	 */
	public long GetSeekPosition() 
	{
		if (m_iCurrentState == MediaPlayerState.READY || 
			m_iCurrentState == MediaPlayerState.PLAYING || 
			m_iCurrentState == MediaPlayerState.PAUSED)
		{
			m_iCurrentSeekPosition = mPlayer.getCurrentPosition();
		}
		
		return m_iCurrentSeekPosition;
	}
	
    public int GetStatus()
	{
		return m_iCurrentState.ordinal();
	}

	public String GetSubtitleUrl(String iDisplayName)
	{
		return mPlayer.getSubtitleUrl(iDisplayName);
	}
	
	public String GetTrickplayUrl()
	{
		return mPlayer.getTrickplayUrl();
	}

	public double GetVideoAspectRatio()
	{
		return mPlayer.getAspectRatio();
	}

	/**
	 * Fixed defaults of 1280 by 720, not read from the stream.
	 */
	public int GetVideoHeight()
	{
		return DEFAULT_VIDEO_HEIGHT;
	}
	

	public int GetVideoWidth()
	{
		return DEFAULT_VIDEO_WIDTH;
	}
	
	public boolean IsStreamingSubtitlesSupported()
	{
		return mPlayer.isStreamingSubtitlesSupported();
	}
	
	public boolean Load() throws SecurityException, IllegalStateException, IOException, MediaException
	{	
		// UnLoad moves to NOT_READY only from END, ERROR or STOPPED; from READY, PLAYING or PAUSED
		// the state is left unchanged.
		UnLoad();
		
		boolean ret = false;
		
		// With no title set, for instance after Stop cleared it, the renderer goes to ERROR and
		// Load returns false.
		if (m_titleId == null)
		{
			SetState(MediaPlayerState.ERROR);
		}
		else
		{
			mPlayer.setEventListener(this);
			// m_contentType indexes ContentType.values(), and a value out of range throws
			// ArrayIndexOutOfBoundsException. The surfaces come from the overridable hooks, which
			// return null in this class.
			mPlayer.prepareAsync(m_titleId, ContentType.values()[m_contentType], m_positionMillis, m_userWatchSessionId, PreparePrimarySurface(), PrepareAdEnabledSurface());
			ret =  true;
		}
				
		return ret;
	}

	public void OnSubtitleCallbackComplete()
	{
		mPlayer.onSubtitleCallbackComplete();
	}
	
	public void Pause()
	{
		if (m_iCurrentState == MediaPlayerState.PLAYING)
		{
			mPlayer.pause();
			SetState(MediaPlayerState.PAUSED);
		}
	}
	
	public void Play()
	{
		// Both READY and PAUSED call play here; RePlay is the variant that calls resume and
		// accepts only PAUSED.
		if (m_iCurrentState == MediaPlayerState.READY || m_iCurrentState == MediaPlayerState.PAUSED)
		{
			mPlayer.play();
			SetState(MediaPlayerState.PLAYING);
		}
	}

	protected Surface PrepareAdEnabledSurface()
	{
		return null;
	}
	
	protected Surface PreparePrimarySurface()
	{
		return null;
	}
	
	public void RePlay()
	{
		if (m_iCurrentState == MediaPlayerState.PAUSED)
		{
			mPlayer.resume();
			SetState(MediaPlayerState.PLAYING);
		}
	}
	
	public void RegisterListener(SubtitlesListener iListener)
	{
		mPlayer.registerListener(iListener);
	}
		
	public void RemoveAdEventListener(AdEventListener iListener)
    {
		mPlayer.removeListener(iListener);
    }
    
    public void RemoveBufferEventListener(BufferEventListener iListener) 
    {
		mPlayer.removeListener(iListener);
	}
	
	
	public void SetAudioTrack(String iAudioTrackId)
	{
		mPlayer.setAudioTrack(iAudioTrackId);
	}
	
	public void SetNotReady()
	{
		SetState(MediaPlayerState.NOT_READY);
	}
	
	public void SetPlaybackParams(String titleId, int contentType, long positionMillis, String userWatchSessionId)
	{
		m_titleId = titleId;		
		m_contentType = contentType;
		m_positionMillis = positionMillis;
		m_userWatchSessionId = userWatchSessionId;
	}
	
	/**
	 * Seeks are ignored outside READY, PLAYING and PAUSED, and they do not update the cached value
	 * returned by GetSeekPosition.
	 */
	public void SetSeekPosition(long iPositionMs) 
	{
		if (m_iCurrentState == MediaPlayerState.READY || 
			m_iCurrentState == MediaPlayerState.PLAYING || 
			m_iCurrentState == MediaPlayerState.PAUSED)
		{
			mPlayer.seekTo(iPositionMs);
		}
	}
	
	public void SetWANStreamingStatus(boolean iWANStatus)
	{
		mPlayer.setWANStreamingStatus(iWANStatus);
	}
	
	public void StartDownload(String iTitleId)
	{
		mPlayer.startDownload(iTitleId);
	}
	
	public void Stop()
	{
		// Stops the player whatever the state; END is accepted from every state. Clearing the
		// title means a later Load needs a new SetPlaybackParams call.
		mPlayer.stop();
		SetState(MediaPlayerState.END);
		m_titleId = null;
	}
	
	public void StopDownload()
	{
		mPlayer.stopDownload();
	}
	
	public void UnLoad()
	{
		SetState(MediaPlayerState.NOT_READY);
	}
	
	@Override
	public void onCompletion(PositanoVideoPlayer iMediaPlayer)
	{
		SetState(MediaPlayerState.END);
	}

	@Override
	public void onError(PlayerErrorCode iWhatErrorCode)
	{
		SetState(MediaPlayerState.ERROR);
		// The code is stored even when the state was already ERROR or END and the ERROR request
		// was ignored; the value is the PlayerErrorCode ordinal.
		m_iErrorCode = iWhatErrorCode.ordinal();
	}

	@Override
	public void onPrepared(PositanoVideoPlayer iMediaPlayer)
	{
		SetState(MediaPlayerState.READY);
	}
}
