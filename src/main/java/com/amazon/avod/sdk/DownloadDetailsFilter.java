/*
 * Describes a query over downloads as a set of fields to compare plus an expected value for each,
 * and tests DownloadDetails objects against it. Each Builder setter stores a value and records its
 * field. build() copies that state into a filter, and apply() then requires every recorded field
 * to match. The filter crosses process boundaries as a Parcel holding one Bundle: writeToBundle
 * stores field names, values and enum names under keys from DownloadDetails.Field, and the Bundle
 * constructor reverses that mapping.
 */
package com.amazon.avod.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.sdk.DownloadDetails.Field;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A filter (based on a builder pattern) that is used to implement a {@link DownloadDetails} query.
 * {@link DownloadDetailsFilter} will conditionally test against each {@link DownloadDetails.Field} attached to it, and return <code>true</code>
 * if the download details matches every field of the {@link DownloadDetailsFilter}.
 */
public class DownloadDetailsFilter implements Parcelable {

    /**
     * A filter with no fields to test, matching every non-null download. Fields can be added to filter on: {@link Builder}
     */
    public static DownloadDetailsFilter all() {
        return new DownloadDetailsFilter(builder());
    }

    /**
     * Builder for {@link DownloadDetailsFilter}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Bundle key for the list of field enum names to test; the value keys come from each Field's
     * getBundleKey().
     */
    private static final String FIELD_NAMES_TO_TEST= "FIELD_NAMES_TO_TEST";
    /**
     * Only these fields are checked by apply(); a value that is set but whose field is not listed
     * here is ignored during matching.
     */
    private final Set<Field> mFieldsToTest = new HashSet<Field>();
    /**
     * The constructor also copies a non-null ASIN into mTitleIdentifiers, so a TITLE_IDS test
     * accepts a download that matches the ASIN as well.
     */
    @Deprecated
    private final String mAsin;
    private final String mDirectedId;
    private final String mOwningAppPackageName;
    private final String mDownloadedFilePath;
    private final DownloadState mDownloadState;
    /**
     * Any one of these matching satisfies the TITLE_IDS test; it is an empty set, never null, when
     * no IDs were given.
     */
    private final Set<String> mTitleIdentifiers;
    private final DownloadLocation mDownloadLocation;
    /**
     * A primitive, so an unset size reads as 0; it only matters when DOWNLOADED_FILE_SIZE is among
     * the fields to test.
     */
    private final long mDownloadedFileSize;

    /**
     * Inverse of writeToBundle. A missing string key reads as null and a missing size as 0. Enum
     * names are turned back into constants. The title-ID list falls back to an empty set when its
     * key is absent, though writeToBundle always writes that key.
     */
    private DownloadDetailsFilter(Bundle bundle) {
        this(DownloadDetails.Field.valuesOf(bundle.getStringArrayList(FIELD_NAMES_TO_TEST)),
                bundle.getString(DownloadDetails.Field.ASIN.getBundleKey()),
                bundle.getString(DownloadDetails.Field.DIRECTED_ID.getBundleKey()),
                bundle.getString(Field.OWNING_APP_PACKAGE_NAME.getBundleKey()),
                bundle.getLong(DownloadDetails.Field.DOWNLOADED_FILE_SIZE.getBundleKey()),
                bundle.getString(Field.DOWNLOADED_FILE_PATH.getBundleKey()),
                downloadStateFromString(bundle.getString(DownloadDetails.Field.DOWNLOAD_STATE.getBundleKey())),
                downloadLocationFromString(bundle.getString(DownloadDetails.Field.DOWNLOAD_LOCATION.getBundleKey())),
                bundle.containsKey(DownloadDetails.Field.TITLE_IDS.getBundleKey()) ?
                        bundle.getStringArrayList(DownloadDetails.Field.TITLE_IDS.getBundleKey())
                        : new HashSet<String>());
    }

    private DownloadDetailsFilter(Parcel parcel) {
        // The parcel holds exactly one Bundle, as written by writeToParcel.
        this(parcel.readBundle());
    }

    private DownloadDetailsFilter(Builder builder) {
        this(builder.mFieldsToTest,
                builder.mAsin,
                builder.mDirectedId,
                builder.mOwningAppPackageName,
                builder.mDownloadedFileSize,
                builder.mDownloadedFilePath,
                builder.mDownloadState,
                builder.mDownloadLocation,
                builder.mTitleIdentifiers);
    }

    /**
     * Every construction path ends here. The incoming collections are copied into fresh sets, so
     * later changes to a Builder or to a Bundle list do not reach this filter. A non-null ASIN is
     * merged into the title IDs: for example, ASIN "A" with title IDs {"B"} gives {"A","B"}, and
     * an ASIN that is already in the list after a Bundle round trip is not duplicated.
     */
    private DownloadDetailsFilter(final Collection<Field> fieldsToTest,
            final String asin,
            final String directedId,
            final String owningAppPackageName,
            final long downloadedFileSize,
            final String downloadedFilePath,
            final DownloadState downloadState,
            final DownloadLocation downloadLocation,
            final Collection<String> titleIdentifiers) {
        mFieldsToTest.addAll(fieldsToTest);
        mAsin = asin;
        mDirectedId = directedId;
        mOwningAppPackageName = owningAppPackageName;
        mDownloadedFileSize = downloadedFileSize;
        mDownloadedFilePath = downloadedFilePath;
        mDownloadState = downloadState;
        mDownloadLocation = downloadLocation;
        mTitleIdentifiers = new HashSet<String>();
        if (mAsin != null) {
            mTitleIdentifiers.add(mAsin);
        }
        mTitleIdentifiers.addAll(titleIdentifiers);
    }

    /*
     * This should only be used internally.
     */
    private static DownloadLocation downloadLocationFromString(final String underlyingValue) {
        // A null name means unset and stays null; Enum.valueOf throws IllegalArgumentException for
        // a name that is not a DownloadLocation constant.
        return (underlyingValue == null) ? null : DownloadLocation.valueOf(DownloadLocation.class, underlyingValue);
    }

    /*
     * This should only be used internally.
     */
    private static DownloadState downloadStateFromString(final String sdkState) {
        return (sdkState == null) ? null : DownloadState.valueOf(DownloadState.class, sdkState);
    }

    private static String stringFromDownloadLocation(final DownloadLocation downloadLocation) {
        // name() produces exactly what Enum.valueOf expects, so a Bundle round trip restores the
        // same constant.
        return (downloadLocation == null) ? null : downloadLocation.name();
    }

    private static String stringFromDownloadState(final DownloadState downloadState) {
        return (downloadState == null) ? null : downloadState.name();
    }

    /**
     * Stops at the first field that fails. With an empty field set the loop never runs, so any
     * non-null download passes, while a null download always fails.
     */
    public boolean apply(final DownloadDetails downloadDetails) {
        if (downloadDetails != null) {
            for (final Field field : mFieldsToTest) {
                if (!fieldMatches(field, downloadDetails)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Two nulls count as equal; a null on only one side does not.
     */
    private <T> boolean equals(final T lhs, final T rhs) {
        return (lhs == null && rhs == null) || (lhs != null && lhs.equals(rhs));
    }

    private boolean fieldMatches(final Field field, final DownloadDetails downloadDetails) {
        final boolean result;
        // An any-of test: it passes if the download matches at least one stored ID, so an empty ID
        // set fails.
        if (field == Field.TITLE_IDS) {
            boolean matches = false;
            for (final String titleId : mTitleIdentifiers) {
                if (downloadDetails.matchesTitleIdentifier(titleId)) {
                    matches = true;
                    break;
                }
            }
            result = matches;
        } else if (field == Field.ASIN) {
            // Relies on the download's own title-ID matching rather than a direct field
            // comparison; mAsin may be null here.
            result = downloadDetails.matchesTitleIdentifier(mAsin);
        } else if (field == Field.DIRECTED_ID) {
            result = equals(mDirectedId, downloadDetails.getDirectedId());
        } else if (field == Field.OWNING_APP_PACKAGE_NAME) {
            result = equals(mOwningAppPackageName, downloadDetails.getOwningAppPackageName());
        } else if (field == Field.DOWNLOADED_FILE_SIZE) {
            // Exact comparison, so a filter for size 0 matches only downloads that report 0.
            result = mDownloadedFileSize == downloadDetails.getDownloadedFileSize();
        } else if (field == Field.DOWNLOADED_FILE_PATH) {
            result = equals(mDownloadedFilePath, downloadDetails.getDownloadedFilePath());
        } else if (field == Field.DOWNLOAD_STATE) {
            result = equals(mDownloadState, downloadDetails.getDownloadState());
        } else if (field == Field.DOWNLOAD_LOCATION) {
            result = equals(mDownloadLocation, downloadDetails.getDownloadLocation());
        } else {
            // A field with no branch here fails, which makes the whole filter reject every
            // download.
            result = false;
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object other) {
        // The generic helper boxes the long sizes, so they are compared by value through
        // Long.equals; the field and title-ID sets compare as sets, ignoring order.
        boolean result = false;
        if (this == other) {
            result = true;
        } else if (other instanceof DownloadDetailsFilter) {
            final DownloadDetailsFilter downloadDetails = (DownloadDetailsFilter) other;
            result = (equals(mFieldsToTest, downloadDetails.mFieldsToTest)
                    && equals(mAsin, downloadDetails.mAsin)
                    && equals(mDirectedId, downloadDetails.mDirectedId)
                    && equals(mOwningAppPackageName, downloadDetails.mOwningAppPackageName)
                    && equals(mDownloadedFileSize, downloadDetails.mDownloadedFileSize)
                    && equals(mDownloadedFilePath, downloadDetails.mDownloadedFilePath)
                    && equals(mDownloadState, downloadDetails.mDownloadState)
                    && equals(mDownloadLocation, downloadDetails.mDownloadLocation)
                    && equals(mTitleIdentifiers, downloadDetails.mTitleIdentifiers));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Covers the same members as equals, so equal filters get equal hash codes.
        return Objects.hashCode(mFieldsToTest, mAsin, mDirectedId, mOwningAppPackageName, mDownloadedFileSize, mDownloadedFilePath, mDownloadState,
                mDownloadLocation, mTitleIdentifiers);
    }

    public void writeToBundle(Bundle bundle) {
        // Fields are stored by enum name so the Bundle holds only strings; the HashSet's iteration
        // order does not matter because the reader rebuilds a set.
        final ArrayList<String> fieldNamesToTest = new ArrayList<String>();
        for (final Field field : mFieldsToTest) {
            fieldNamesToTest.add(field.name());
        }
        bundle.putStringArrayList(FIELD_NAMES_TO_TEST, fieldNamesToTest);
        bundle.putString(DownloadDetails.Field.ASIN.getBundleKey(),  mAsin);
        bundle.putString(DownloadDetails.Field.DIRECTED_ID.getBundleKey(),  mDirectedId);
        bundle.putString(Field.OWNING_APP_PACKAGE_NAME.getBundleKey(), mOwningAppPackageName);
        bundle.putLong(DownloadDetails.Field.DOWNLOADED_FILE_SIZE.getBundleKey(), mDownloadedFileSize);
        bundle.putString(Field.DOWNLOADED_FILE_PATH.getBundleKey(), mDownloadedFilePath);
        // Enums go in as their names, or null when unset, which is the form the FromString readers
        // accept.
        bundle.putString(DownloadDetails.Field.DOWNLOAD_STATE.getBundleKey(), stringFromDownloadState(mDownloadState));
        bundle.putString(DownloadDetails.Field.DOWNLOAD_LOCATION.getBundleKey(), stringFromDownloadLocation(mDownloadLocation));
        // Always written, even when empty, so a Bundle produced here never reaches the reader's
        // empty-set fallback.
        bundle.putStringArrayList(DownloadDetails.Field.TITLE_IDS
                .getBundleKey(), new ArrayList<String>(mTitleIdentifiers));
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Parceling goes through a single Bundle, so the Parcel layout and the Bundle layout
        // cannot drift apart.
        Bundle bundle = new Bundle();
        writeToBundle(bundle);
        out.writeBundle(bundle);
    }

    /**
     * Android uses this to rebuild filters from a Parcel, through the private Parcel constructor.
     */
    public static final Parcelable.Creator<DownloadDetailsFilter> CREATOR = new Parcelable.Creator<DownloadDetailsFilter>() {

        @Override
        public DownloadDetailsFilter createFromParcel(final Parcel source) {
            return new DownloadDetailsFilter(source);
        }

        @Override
        public DownloadDetailsFilter[] newArray(final int size) {
            return new DownloadDetailsFilter[size];
        }
    };

    /**
     * A setter called again overwrites its earlier value, except the title IDs, which accumulate
     * across calls.
     */
    public static class Builder {
        private final Set<Field> mFieldsToTest = new HashSet<Field>();
        private final Set<String> mTitleIdentifiers = new HashSet<String>();
        private String mAsin;
        private String mDirectedId;
        private String mOwningAppPackageName;
        private String mDownloadedFilePath;
        private DownloadState mDownloadState;
        private DownloadLocation mDownloadLocation;
        private long mDownloadedFileSize;

        private Builder() {
        }

        /**
         * Marks ASIN and, through titleIdentifiers with an empty set, TITLE_IDS, so the ASIN is
         * tested by both branches of fieldMatches.
         */
        @Deprecated
        public Builder asin(final String asin) {
            mAsin = asin;
            mFieldsToTest.add(Field.ASIN);
            mTitleIdentifiers.add(asin);
            return titleIdentifiers(new HashSet<String>());
        }

        public Builder directedId(final String directedId) {
            mDirectedId = directedId;
            mFieldsToTest.add(Field.DIRECTED_ID);
            return this;
        }

        public Builder owningAppPackageName(final String owningAppPackageName) {
            mOwningAppPackageName = owningAppPackageName;
            mFieldsToTest.add(Field.OWNING_APP_PACKAGE_NAME);
            return this;
        }

        /**
         * Adds to any IDs already given rather than replacing them.
         */
        public Builder titleIdentifier(final String titleId) {
            final HashSet<String> set = new HashSet<String>();
            set.add(titleId);
            return titleIdentifiers(set);
        }

        public Builder titleIdentifiers(final Set<String> titleIds) {
            // TITLE_IDS is enabled even for an empty set; if no ID is ever added, that test, and
            // so the whole filter, rejects every download.
            for (final String id : titleIds) {
                mTitleIdentifiers.add(id);
            }
            mFieldsToTest.add(Field.TITLE_IDS);
            return this;
        }
        
        public Builder downloadedFilePath(final String downloadedFilePath) {
            mDownloadedFilePath = downloadedFilePath;
            mFieldsToTest.add(Field.DOWNLOADED_FILE_PATH);
            return this;
        }

        public Builder downloadState(final DownloadState downloadState) {
            mDownloadState = downloadState;
            mFieldsToTest.add(Field.DOWNLOAD_STATE);
            return this;
        }

        public Builder downloadLocation(final DownloadLocation downloadLocation) {
            mDownloadLocation = downloadLocation;
            mFieldsToTest.add(Field.DOWNLOAD_LOCATION);
            return this;
        }

        /**
         * Passing 0 still enables the size test, unlike never calling this.
         */
        public Builder downloadedFileSize(long downloadedFileSize) {
            mDownloadedFileSize = downloadedFileSize;
            mFieldsToTest.add(Field.DOWNLOADED_FILE_SIZE);
            return this;
        }

        public DownloadDetailsFilter build() {
            // The filter copies the builder's sets, so the builder can still be changed or reused
            // afterwards.
            return new DownloadDetailsFilter(this);
        }
    }
}
