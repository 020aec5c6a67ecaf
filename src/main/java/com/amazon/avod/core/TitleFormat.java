/*
 * Holds one video format of a title: its format type, audio format types, main audio language,
 * preferred image and a multimap of audio language assets. It is built from a format type plus
 * language map, from a service JSON object, or from a Parcel. writeToParcel and the private Parcel
 * constructor must read and write the fields in the same order. The language map is flattened to a
 * list for parceling and rebuilt through AudioTrackJSONParser on the way back in.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.amazon.avod.core.parser.AudioTrackJSONParser;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal representation of a title format object.
 */
public class TitleFormat implements Parcelable {
    private String mFormatType = "";
    /**
     * Only the JSON and Parcel constructors fill this list; the other public constructor leaves it
     * empty. getAudioFormatTypes returns this list itself, so callers see and can change the same
     * instance.
     */
    private final List<String> mAudioFormatTypes = new ArrayList<>();
    /**
     * Stays null unless the JSON has a "mainLanguage" object or a value is read from a Parcel.
     */
    private String mOriginalAudioLanguage;
    private ImageLink mPreferredImage;
    private ImmutableListMultimap<String, AudioLanguageAsset> mAudioLanguageMap;

    /**
     * Constructs a title format with the given format type and audio languages.
     * 
     * @param formatType Format type for offer.
     */
    public TitleFormat(@Nonnull final String formatType,
                       @Nonnull final ImmutableListMultimap<String, AudioLanguageAsset> audioLanguageMap) {
        mFormatType = Preconditions.checkNotNull(formatType, "formatType");
        mAudioLanguageMap = Preconditions.checkNotNull(audioLanguageMap, "audioLanguageMap");
    }

    public TitleFormat(@Nonnull final JSONObject formatJSON) {

        mFormatType = formatJSON.optString("videoFormatType");

        // A missing "audioFormatTypes" array leaves the list empty rather than failing.
        final JSONArray audioFormatTypes = formatJSON.optJSONArray("audioFormatTypes");
        if (audioFormatTypes != null) {
            for (int i = 0; i < audioFormatTypes.length(); i++) {
                final String formatType = audioFormatTypes.optString(i);
                // Empty entries are dropped, so ["AC_3_5_1", ""] yields a one-element list.
                if (!TextUtils.isEmpty(formatType)) {
                    mAudioFormatTypes.add(formatType);
                }
            }
        }

        final JSONObject mainLanguage = formatJSON.optJSONObject("mainLanguage");
        if (mainLanguage != null) {
            mOriginalAudioLanguage = mainLanguage.optString("languageCode");
        }

        final JSONObject audioObj = formatJSON.optJSONObject("audioTrackLanguageList");
        // Without "audioTrackLanguageList" the shared EMPTY_MAP is used, so the map field is not
        // left null by this constructor.
        if (audioObj != null) {
            final JSONArray audioLanguageArr = audioObj.optJSONArray("audioTrackLanguage");
            mAudioLanguageMap = AudioTrackJSONParser.parseAudioLanguages(audioLanguageArr);
        } else {
            mAudioLanguageMap = AudioTrackJSONParser.EMPTY_MAP;
        }
    }

    /**
     * Reads in the order writeToParcel writes: format type, audio format types, preferred image,
     * original language, then the audio asset list.
     */
    private TitleFormat(final Parcel in) {
        mFormatType = in.readString();
        // readStringList adds into the final list, which is still empty at this point, so no
        // earlier entries are mixed in.
        in.readStringList(mAudioFormatTypes);
        // ImageLink's own class loader is passed so the Parcelable can be resolved when reading.
        mPreferredImage = in.readParcelable(ImageLink.class.getClassLoader());
        mOriginalAudioLanguage = in.readString();
        final List<AudioLanguageAsset> audioLanguages = Lists.newArrayList();
        in.readTypedList(audioLanguages, AudioLanguageAsset.CREATOR);
        // The flat list written by writeToParcel is turned back into the multimap here.
        mAudioLanguageMap = AudioTrackJSONParser.audioAssetListToMap(audioLanguages);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the audio format types of this format.
     */
    public List<String> getAudioFormatTypes() {
        return mAudioFormatTypes;
    }

    /**
     * @return the audio language assets of this format.
     */
    @Nonnull
    public ImmutableListMultimap<String, AudioLanguageAsset> getAudioLanguageAssetMap() {
        return mAudioLanguageMap;
    }

    /**
     * @return the language code of the main audio language, or null if unknown.
     */
    @Nullable
    public String getAudioLanguageOriginal() {
        return mOriginalAudioLanguage;
    }

    /**
     * @return The video format type.
     */
    @Nonnull
    public String getFormatType() {
        return mFormatType;
    }

    /**
     * Enables client to render the preferred image.
     */
    public ImageLink getPreferredImage() {
        return mPreferredImage;
    }

    /**
     * Updates the audio language map after construction.
     */
    public void setAudioLanguageMap(@Nonnull final ImmutableListMultimap<String, AudioLanguageAsset> audioLanguageMap) {
        mAudioLanguageMap = Preconditions.checkNotNull(audioLanguageMap, "audioLanguageMap");
    }

    public void setPreferredImage(final ImageLink preferredImage) {
        mPreferredImage = preferredImage;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mFormatType);
        dest.writeStringList(mAudioFormatTypes);
        dest.writeParcelable(mPreferredImage, flags);
        dest.writeString(mOriginalAudioLanguage);
        // The multimap is flattened to a typed list because that is what the Parcel holds; the
        // Parcel constructor reverses this.
        dest.writeTypedList(AudioTrackJSONParser.audioAssetMapToList(mAudioLanguageMap));
    }

    public static final Parcelable.Creator<TitleFormat> CREATOR = new Parcelable.Creator<TitleFormat>() {
        @Override
        public TitleFormat createFromParcel(final Parcel source) {
            return new TitleFormat(source);
        }

        @Override
        public TitleFormat[] newArray(final int size) {
            return new TitleFormat[size];
        }
    };
}
