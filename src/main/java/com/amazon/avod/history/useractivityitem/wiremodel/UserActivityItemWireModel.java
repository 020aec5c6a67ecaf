package com.amazon.avod.history.useractivityitem.wiremodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Wire type model of one item of the customer's activity (a title being watched), as the user
 * activity transform sends it. Fields the service may add are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressFBWarnings(value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"},
    justification = "POJO for ObjectMapper")
public class UserActivityItemWireModel {
    public String titleId;
    public String title;
    public String contentType;
    public String videoMaterialType;
    public String titleImageUrl;
    public String detailPageHeroImageUrl;
    /**
     * Public release date, in milliseconds since the epoch.
     */
    public Long releaseDate;
    public String regulatoryRating;
    public boolean adult;
    public Integer episodeNumber;
    public Integer seasonNumber;
    public String seasonTitle;
    public String seasonTitleId;
    public String seasonTitleImageUrl;
    /**
     * Whether the title has X-Ray.
     */
    public Boolean xray;
    /**
     * The playback actions the title offers; the item is playable when there is one.
     */
    public List<Object> playbackActions;
    /**
     * The texts of the card shown outside the app (for example on the launcher).
     */
    public ExternalCard externalCard;

    /**
     * Texts of the card shown outside the app.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @SuppressFBWarnings(value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"},
        justification = "POJO for ObjectMapper")
    public static class ExternalCard {
        public String primaryText;
        public String secondaryText;
        public String continueWatchingText;
        public String cardStartWatchingText;
        public String cardGoToDetailText;
    }
}
