/*
 * Holds subtitle tracks for a title in two ordered lists, one for the main content and one for its
 * trailer. Both lists are filled once at construction, from a JSON object or a Parcel.
 * hasSubtitlesForUrlType picks a list by asking UrlType whether the given type is a trailer. The
 * getters hand out the live lists themselves.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleSubtype;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstraction of subtitles metadata.
 */
public class Subtitles implements Parcelable {

    /**
     * Interface for Android to create an instance of this object from a Parcel object.
     */
    public static final Parcelable.Creator<Subtitles> CREATOR = new Creator<Subtitles>() {
        @Override
        public Subtitles createFromParcel(final Parcel in) {
            return new Subtitles(in);
        }

        @Override
        public Subtitles[] newArray(final int size) {
            return new Subtitles[size];
        }
    };

    private static final String DFXP = SubtitleFormat.DFXP.name();

    /**
     * Created empty so each constructor only adds to them; a null or partial JSON leaves one or
     * both lists empty.
     */
    private final List<Subtitle> mContent = Lists.newLinkedList();
    private final List<Subtitle> mTrailer = Lists.newLinkedList();

    private Subtitles(@Nonnull final Parcel parcel) {
        // Content is read before trailer, matching writeToParcel; swapping either order would swap
        // the two lists.
        parcel.readTypedList(mContent, Subtitle.CREATOR);
        parcel.readTypedList(mTrailer, Subtitle.CREATOR);
    }

    public Subtitles(@Nullable final JSONObject subtitlesData) {
        // A null argument yields an object with two empty lists.
        if (subtitlesData != null) {
            parseSubtitles(subtitlesData.optJSONObject("content"), mContent);
            parseSubtitles(subtitlesData.optJSONObject("trailer"), mTrailer);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<Subtitle> getContentSubtitles() {
        return mContent;
    }

    public List<Subtitle> getTrailerSubtitles() {
        return mTrailer;
    }

    public boolean hasSubtitlesForUrlType(@Nonnull final UrlType urlType) {
        // A trailer type with no trailer tracks returns false even when content tracks exist.
        return UrlType.isTrailer(urlType) ? !mTrailer.isEmpty() : !mContent.isEmpty();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeTypedList(mContent);
        dest.writeTypedList(mTrailer);
    }

    private void parseSubtitles(@Nullable final JSONObject subtitleTypeJsonObject,
                                @Nonnull final List<Subtitle> subtitles) {
        // A missing "content" or "trailer" object, a missing "languages" array and any non-object
        // array entry are skipped, adding nothing.
        if (subtitleTypeJsonObject != null) {
            final JSONArray languages = subtitleTypeJsonObject.optJSONArray("languages");
            if (languages != null) {
                for (int i = 0; i < languages.length(); i++) {
                    final JSONObject languageJsonNode = languages.optJSONObject(i);
                    if (languageJsonNode != null) {
                        // An absent type, subtype or format defaults to the SUBTITLE, DIALOG or
                        // DFXP name. Absent text fields become empty strings through optString, so
                        // trackGroupId is empty rather than null. The forced-narrative flag is
                        // always false on this path.
                        subtitles.add(new Subtitle(
                                languageJsonNode.optString("displayName"),
                                languageJsonNode.optString("languageCode"),
                                languageJsonNode.optString("url"),
                                languageJsonNode.optString("type", SubtitleType.SUBTITLE.name()),
                                languageJsonNode.optString("subtype", SubtitleSubtype.DIALOG.name()),
                                languageJsonNode.optString("format", DFXP),
                                languageJsonNode.optString("trackGroupId"),
                                false));
                    }
                }
            }
        }
    }

}
