package com.amazon.avod.clickstream;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Defines the action that the user performs on the page with the web element in focus.
 * Example for {@link #CLICK}: Clicking on the web element in focus.
 */
public class PageAction implements ClickstreamParam, Parcelable {

    /**
     * An action that is unknown or which cannot be specifically categorized into other page actions.
     * See JavaDoc class documentation.
     * @deprecated Click, if needed needs to be filtered down into more specific action,
     * see {@link RefData} for reference.
     */
    @Deprecated
    public static final PageAction CLICK = new PageAction("Click");
    /**
     * The reportable string, not the field name, is what gets reported and what decides equality.
     * For example, PLAY_DOWNLOADED reports "PlayDownload".
     */
    public static final PageAction PLAY_STREAM = new PageAction("PlayStream");
    public static final PageAction PLAY_TRAILER = new PageAction("PlayTrailer");
    public static final PageAction PLAY_DOWNLOADED = new PageAction("PlayDownload");
    public static final PageAction SUBSCRIBE = new PageAction("Subscribe");
    public static final PageAction RENT = new PageAction("Rent");
    public static final PageAction PURCHASE = new PageAction("Purchase");
    public static final PageAction ADD_TO_WATCH_LIST = new PageAction("AddToWatchlist");
    public static final PageAction REMOVE_FROM_WATCH_LIST = new PageAction("RemoveFromWatchlist");
    public static final PageAction DOWNLOAD = new PageAction("Download");
    public static final PageAction SEARCH = new PageAction("Search");

    /**
     * The action which the user performed, for example: click, play. This needs to be a valid value
     * for metrics service.
     */
    private final String mReportableString;

    /**
     * Construct an instance.
     *
     * @param reportableString The exact string that needs to be associated with this action. Once used,
     *            this value cannot be changed.
     */
    public PageAction(@Nonnull final String reportableString) {
        // Null is rejected here, but an empty string is accepted.
        mReportableString = Preconditions.checkNotNull(reportableString);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        // The exact class must match, so a subclass instance never equals a PageAction with the
        // same string. This keeps equals symmetric.
        if (that == null || that.getClass() != getClass()) {
            return false;
        }
        final PageAction other = (PageAction) that;
        return this.getReportableString().equals(other.getReportableString());
    }

    @Override
    @Nonnull
    public String getReportableString() {
        return mReportableString;
    }

    @Override
    public int hashCode() {
        // The hash uses the same single field as equals.
        return Objects.hashCode(mReportableString);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Only the string is parcelled. A round trip yields an equal but distinct instance, so the
        // constants must be compared with equals, never ==.
        dest.writeString(mReportableString);
    }

    public static final Parcelable.Creator<PageAction> CREATOR = new Parcelable.Creator<PageAction>() {

        @Override
        public PageAction createFromParcel(final Parcel source) {
            // A null string read from the parcel makes the constructor throw NullPointerException.
            return new PageAction(source.readString());
        }

        @Override
        public PageAction[] newArray(final int size) {
            return new PageAction[size];
        }
    };
}
