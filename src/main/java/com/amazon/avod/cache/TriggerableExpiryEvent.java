/*
 * Lists the named events that can force cached responses to expire, each constant carrying the
 * string name used to match it; fromString turns such a name back into a constant.
 */
package com.amazon.avod.cache;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum TriggerableExpiryEvent implements NamedEnum 
{
    FORCE_SYNC ( "ForceSync" ),
    PARENTAL_CONTROLS_CHANGE ( "ParentalControlsChange" ),
    LANGUAGE_CHANGE ( "LanguageChange" ),
    SIGNUP ( "Signup" ),
    PURCHASE ( "Purchase" ),
    WATCHLIST_UPDATE ( "WatchlistUpdate" ),
    FOLLOWING_UPDATE ( "FollowingUpdate" ),
    LIST_REMOVE ( "ListRemove" ),
    PLAYBACK ( "Playback" ),
    DOWNLOAD ( "Download" ),
    VIDEO_WIZARD_UPDATE ( "VideoWizardUpdate" ),
    VIDEO_WIZARD_RECORD ( "VideoWizardRecord" ),
    CURRENT_COUNTRY_CHANGED ( "CurrentCountryChanged" ),
    VIDEO_COUNTRY_OF_RECORD_CHANGED ( "VideoCountryOfRecordChanged" ),
    AV_MARKETPLACE_CHANGED ( "AvMarketplaceChanged" ),
    NEW_USER_ACQUIRED ( "NewUserAcquired" ),
    REFRESH_APP_STARTUP_CONFIG ( "RefreshAppStartupConfig" ),
    LOCATION_REQUIRED ( "LocationRequired" ),
    LOCATION_KNOWN ( "LocationKnown" ),
    NEW_USER_ACQUIRED_NEVER_STALE ( "NewUserAcquiredNeverStale" ),
    CLEAR_CACHED_DATA ( "ClearCachedData" ),
    PREVIEW_ROLLS_LOADED ( "PreviewRollsLoaded" ),
    PULL_TO_REFRESH_LANDING_PAGE ( "PullToRefreshLandingPage" ),
    PULL_TO_REFRESH_WATCHLIST_PAGE ( "PullToRefreshWatchlistPage" ),
    PULL_TO_REFRESH_LIBRARY_PAGE ( "PullToRefreshLibraryPage" ),
    VIDEO_LAUNCH_SCREENS_VIEWED( "VideoLaunchScreensViewed" ),
    MFA_FIXUP_INITIATED("MFAFixupInitiated");

    /**
     * Wire name of the constant, returned by getValue and compared against in fromString.
     */
    private final String mName;
    
    private TriggerableExpiryEvent( final String name ) 
    {
        this.mName = name;
    }
    
    /**
     * Scans values() in declaration order and returns the first constant whose name equals the
     * input ignoring case, so "languagechange" yields LANGUAGE_CHANGE; an unknown or null name
     * matches nothing and the method returns null, so callers must check the result.
     */
    public static TriggerableExpiryEvent fromString( final String name )
    {
        TriggerableExpiryEvent result = null;
        
        for ( TriggerableExpiryEvent expiryEvent : TriggerableExpiryEvent.values() )
        {
            if ( expiryEvent.getValue().equalsIgnoreCase( name ) )
            {
                result = expiryEvent;
                // Stopping at the first match means the earliest-declared constant wins if two
                // names ever compared equal ignoring case.
                break;
            }
        }
        
        return result;
    }
    
    @Override
    @Nonnull
    public String getValue() 
    {
        return this.mName;
    }
}
