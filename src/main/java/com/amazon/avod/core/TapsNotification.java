package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.MarkedUpStringFormatter;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A notification to the user with optional header and message, indicating a reason
 * for associated behavior such as restrictions on playback or download.
 * <p>
 * The optional <em>header</em> may be rendered separately from the message.
 * <p>
 * <em>Client Action Type</em> hints at which client action to trigger.
 */
@SuppressFBWarnings(value = "SE_NO_SERIALVERSIONID",
        justification = "Default serialVersionID implementation is acceptable for our service responses")
public class TapsNotification implements Parcelable, Serializable {
    /**
     * One formatter is shared by all instances and serves both the constructor and readObject, so
     * both paths produce the same formatted text.
     */
    private static final MarkedUpStringFormatter FORMATTER = new MarkedUpStringFormatter();

    @Nonnull
    private final TapsNotificationReason mReason;
    private final String mClientActionType;
    private final String mMessageRaw;
    private final String mShortMessageRaw;
    private final String mType;
    private final Optional<String> mHeaderRaw;
    private final Optional<String> mHeaderLogo;
    private final ImmutableSet<String> mIntent;

    /**
     * These are the formatted forms of the raw texts. Because they are transient, Java
     * serialization carries only the raw strings, and readObject must rebuild these fields.
     */
    private transient CharSequence mMessage;
    private transient CharSequence mShortMessage;
    private transient Optional<CharSequence> mHeader;

    /**
     * Constructs a notification from the builder and formats the marked-up texts.
     * <p>
     * The formatted texts are transient values; they are formatted again in {@link #readObject}
     * after deserialization.
     */
    private TapsNotification(@Nonnull final Builder builder) {
        // mReason is never null here, since Builder gets it from TapsNotificationReason.lookup,
        // which falls back to UNDEFINED.
        mReason = builder.mReason;
        mClientActionType = builder.mClientActionType;

        mMessageRaw = builder.mMessage;
        mType = builder.mType;
        mHeaderRaw = builder.mHeader;
        mHeaderLogo = builder.mHeaderLogo;
        mShortMessageRaw = builder.mShortMessage;
        mIntent = builder.mIntent;
        mMessage = FORMATTER.formatMarkedUpString(mMessageRaw).orNull();
        mShortMessage = FORMATTER.formatMarkedUpString(mShortMessageRaw).orNull();
        // The header stays an Optional, while the message and short message are unwrapped to null.
        mHeader = FORMATTER.formatMarkedUpString(mHeaderRaw.orNull());
    }

    /**
     * Formats the transient fields again after default deserialization, as done in {@link #TapsNotification}.
     */
    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        // This must run first. It restores the raw fields, and the formatting below reads them.
        inputStream.defaultReadObject();

        mMessage = FORMATTER.formatMarkedUpString(mMessageRaw).orNull();
        mShortMessage = FORMATTER.formatMarkedUpString(mShortMessageRaw).orNull();
        mHeader = FORMATTER.formatMarkedUpString(mHeaderRaw.orNull());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TapsNotification)) {
            return false;
        }
        final TapsNotification that = (TapsNotification)o;
        // Only the raw fields are compared, since the formatted ones derive from them. Keep this
        // field list the same as the one in hashCode.
        return Objects.equal(mReason, that.mReason) &&
               Objects.equal(mClientActionType, that.mClientActionType) &&
               Objects.equal(mMessageRaw, that.mMessageRaw) &&
               Objects.equal(mShortMessageRaw, that.mShortMessageRaw) &&
               Objects.equal(mType, that.mType) &&
               Objects.equal(mHeaderRaw, that.mHeaderRaw) &&
               Objects.equal(mHeaderLogo, that.mHeaderLogo) &&
               Objects.equal(mIntent, that.mIntent);

    }

    /**
     * A suggested action for the client to take, or null if none is provided.
     */
    @Nullable
    public String getClientActionType() {
        return mClientActionType;
    }

    /**
     * Provides the formatted, header-style text item, if any.
     */
    public Optional<CharSequence> getHeader() {
        return mHeader;
    }

    /**
     * Provides the header logo, if any.
     */
    public Optional<String> getHeaderLogo() {
        return mHeaderLogo;
    }

    /**
     * Provides the intent for the underlying notification, or null if none was set.
     */
    @Nullable
    public ImmutableSet<String> getIntent() {
        return mIntent;
    }

    /**
     * Provides the formatted, primary text item.
     * <p>
     * May return null when the message had no formatted displayable content.
     * @see #getShortMessage
     */
    @Nullable
    public CharSequence getMessage() {
        return mMessage;
    }

    /**
     * Provides the matching {@link TapsNotificationReason} for the underlying notification.
     */
    @Nonnull
    public TapsNotificationReason getReason() {
        return mReason;
    }

    /**
     * Provides the formatted, short text item.
     * <p>
     * The marked-up text is formatted once on construction or deserialization, so this may be called at will.
     */
    @Nullable
    public CharSequence getShortMessage() {
        return mShortMessage;
    }

    /**
     * The type of the offer relevant to this notification.
     */
    @Nullable
    public String getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mReason, mClientActionType, mMessageRaw, mShortMessageRaw, mType,
                mHeaderRaw, mHeaderLogo, mIntent);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in CREATOR.createFromParcel. The reason is sent as
        // its constant name and turned back into a constant by lookup, so a renamed constant
        // arrives as UNDEFINED.
        dest.writeString(mReason.name());
        dest.writeString(mClientActionType);
        dest.writeString(mMessageRaw);
        dest.writeString(mType);
        // An absent header or logo is written as a null string. Optional.fromNullable on the read
        // side turns it back into absent.
        dest.writeString(mHeaderRaw.orNull());
        dest.writeString(mHeaderLogo.orNull());
        dest.writeString(mShortMessageRaw);
        dest.writeStringList(mIntent == null ? null : mIntent.asList());
    }

    /**
     * Builder to construct Taps notifications.
     */
    public static class Builder {
        private TapsNotificationReason mReason;
        private String mClientActionType;
        private String mMessage;
        private String mShortMessage;
        private String mType;

        /**
         * These start absent rather than null, because the constructor calls orNull on the header
         * and the setters reject null.
         */
        private Optional<String> mHeader = Optional.absent();
        private Optional<String> mHeaderLogo = Optional.absent();
        /**
         * This stays null unless setIntent is called, so getIntent can return null.
         */
        private ImmutableSet<String> mIntent;

        /**
         * Creates a builder object.
         * @param reason Reason type of the notification.
         */
        public Builder(@Nullable final String reason) {
            // A null or unrecognised reason name becomes UNDEFINED, so every built notification
            // has a reason.
            mReason = TapsNotificationReason.lookup(reason);
        }

        @Nonnull
        public TapsNotification build() {
            return new TapsNotification(this);
        }

        @Nonnull
        public Builder setClientActionType(@Nullable final String clientActionType) {
            mClientActionType = clientActionType;
            return this;
        }

        @Nonnull
        public Builder setHeader(@Nonnull final Optional<String> header) {
            mHeader = Preconditions.checkNotNull(header, "header");
            return this;
        }

        @Nonnull
        public Builder setHeaderLogo(@Nonnull final Optional<String> headerLogo) {
            mHeaderLogo = Preconditions.checkNotNull(headerLogo, "headerLogo");
            return this;
        }

        @Nonnull
        public Builder setIntent(@Nonnull final ImmutableSet<String> intent) {
            mIntent = Preconditions.checkNotNull(intent, "intent");
            return this;
        }

        @Nonnull
        public Builder setMessage(@Nullable final String message) {
            mMessage = message;
            return this;
        }

        @Nonnull
        public Builder setShortMessage(@Nullable final String shortMessage) {
            mShortMessage = shortMessage;
            return this;
        }

        @Nonnull
        public Builder setType(@Nullable final String type) {
            mType = type;
            return this;
        }
    }

    public static final Parcelable.Creator<TapsNotification> CREATOR = new Parcelable.Creator<TapsNotification>() {
        @Override
        public TapsNotification createFromParcel(final Parcel source) {
            // Values are read in the order writeToParcel wrote them: reason name, client action
            // type, message, type, header, header logo, short message, intent.
            final Builder builder = new Builder(source.readString())
                    .setClientActionType(source.readString())
                    .setMessage(source.readString())
                    .setType(source.readString())
                    .setHeader(Optional.fromNullable(source.readString()))
                    .setHeaderLogo(Optional.fromNullable(source.readString()))
                    .setShortMessage(source.readString());
            final List<String> intent = source.createStringArrayList();
            if (intent != null) {
                builder.setIntent(ImmutableSet.copyOf(intent));
            }
            return builder.build();
        }

        @Override
        public TapsNotification[] newArray(final int size) {
            return new TapsNotification[size];
        }
    };
}
