package com.amazon.avod.userdownload;

import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Describes a {@link DownloadDisplayMessage} which may be associated with a {@link MessageLocation} where the {@link
 * MessageAction}(s) that may be executed when the {@link DownloadDisplayMessage} is displayed are surfaced to java clients to optionally notify a user that some action needs to be performed
 * involving inspection of the object along with optionally inspecting the reason why the message is displayed.
 *
 * This class is immutable
 */
public class DownloadDisplayMessage {
    //Title id associated with download displaying the message
    private final String mTitleId;

    //User id for whom the download is displaying the message
    private final String mUserId;

    // Title for the message
    private final Optional<String> mMessageTitle;

    // Localized message body describing the need for the action to be performed
    private final String mMessageBody;

    // Where the message has to be displayed
    private final MessageLocation mLocation;

    // The CS provided actions
    private final ImmutableList<MessageAction> mActions;

    // Server provided reason for displaying the message
    private final Optional<String> mReason;

    /**
     * Constructor
     *
     * @param titleId - title id/asin not null or empty
     * @param userId - user id not null or empty
     * @param messageTitle - not null but can be absent
     * @param messageBody - not null or empty
     * @param location - not null
     * @param actions - not null
     * @param reason - not  null but can be absent
     */
    public DownloadDisplayMessage(@Nonnull final String titleId, @Nonnull final String userId,
           @Nonnull final Optional<String> messageTitle, @Nonnull final String messageBody,
           @Nonnull final MessageLocation location, @Nonnull final ImmutableList<MessageAction> actions,
           @Nonnull final Optional<String> reason) {
        // Only null is rejected here, so empty strings are accepted for every field.
        this.mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        this.mUserId = Preconditions.checkNotNull(userId, "userId");
        this.mMessageTitle = Preconditions.checkNotNull(messageTitle, "messageTitle");
        this.mMessageBody = Preconditions.checkNotNull(messageBody, "messageBody");
        this.mLocation = Preconditions.checkNotNull(location, "location");
        this.mActions = Preconditions.checkNotNull(actions, "actions");
        this.mReason = Preconditions.checkNotNull(reason, "reason");
    }

    /**
     * Constructor
     * @param titleId - title id/asin not null or empty
     * @param userId - user id not null or empty
     * @param messageTitle - not null but can be absent
     * @param messageBody - not null or empty
     * @param location - not null
     * @param actions - persisted bit mask of actions
     * @param reason - not  null but can be absent
     */
    public DownloadDisplayMessage(@Nonnull final String titleId, @Nonnull final String userId,
                                  @Nonnull final Optional<String> messageTitle, @Nonnull final String messageBody,
                                  @Nonnull final String location, final int actions,
                                  @Nonnull final Optional<String> reason) {
        // An unrecognized location name becomes UNKNOWN rather than throwing. The actions are
        // decoded from the persisted bit mask produced by getActionsForPersistence().
        this(titleId, userId, messageTitle, messageBody, MessageLocation.fromLocationName(location),
                getMessageActionsFromPersistence(actions), reason);
    }

    /**
     * Constructor
     *
     * @param titleId - title id/asin not null or empty
     * @param userId - user id not null or empty
     * @param messageTitle - not null but can be absent
     * @param messageBody - not null or empty
     * @param location - not null
     * @param syncActions - not null
     * @param reason - not  null but can be absent
     */
    public DownloadDisplayMessage(@Nonnull final String titleId, @Nonnull final String userId,
                                  @Nonnull final Optional<String> messageTitle, @Nonnull final String messageBody,
                                  @Nonnull final String location, @Nonnull final ImmutableList<String> syncActions,
                                  @Nonnull Optional<String> reason) {
        // Action names that map to UNKNOWN are dropped, so the resulting list can be shorter than
        // syncActions.
        this(titleId, userId, messageTitle, messageBody, MessageLocation.fromLocationName(location),
                getMessageActionsFromSyncActions(syncActions), reason);
    }

    /**
     * Returns the first search result returned for the specified {@link MessageLocation} filter from the collection of
     * input {@link DownloadDisplayMessage}
     *
     * @param displayMessages The set of message from which one is going to be returned. Not null
     * @param filterLocation The location where the message may be displayed. Not null
     * @return The first filtered message satisfying the main criteria. Returns
     * absent if no matches are found
     */
    public static Optional<DownloadDisplayMessage> getDownloadDisplayMessageForLocation(
            @Nonnull final ImmutableList<DownloadDisplayMessage> displayMessages, @Nonnull final MessageLocation filterLocation) {
        Preconditions.checkNotNull(displayMessages, "displayMessages");
        Preconditions.checkNotNull(filterLocation, "location");

        // The first match in list order wins, and later messages for the same location are
        // ignored. An empty list yields absent.
        for (final DownloadDisplayMessage displayMessage : displayMessages) {
            if (displayMessage.getLocation().equals(filterLocation)) {
                return Optional.of(displayMessage);
            }
        }

        return Optional.absent();
    }

    //Decomposes @actions to individual actions
    @Nonnull
    private static ImmutableList<MessageAction> getMessageActionsFromPersistence(int actions) {
        final ImmutableList.Builder<MessageAction> builder = ImmutableList.builder();
        // A mask of zero or less yields an empty list. Each action whose value shares a bit with
        // the mask is added. UNKNOWN has value 0, so it never matches. For example, mask 1 gives
        // [DELETE].
        if(actions > 0) {
            for(final MessageAction messageAction : MessageAction.values()) {
                if((messageAction.getActionValue() & actions) > 0) {
                    builder.add(messageAction);
                }
            }
        }
        return builder.build();
    }

    //Maps valid @syncActions to builder
    @Nonnull
    private static ImmutableList<MessageAction> getMessageActionsFromSyncActions(@Nonnull final ImmutableList<String> syncActions) {
        final ImmutableList.Builder<MessageAction> builder = ImmutableList.builder();
        for(String str : syncActions) {
            final MessageAction action = MessageAction.fromActionName(str);
            // UNKNOWN is dropped, so it never reaches persistence. Duplicate names are kept as
            // duplicate entries.
            if(!action.equals(MessageAction.UNKNOWN)) {
                // Skip adding unknown ones
                builder.add(action);
            }
        }
        return builder.build();
    }

    /**
     * mReason is not compared, so two messages that differ only in reason are equal. hashCode
     * leaves it out as well.
     */
    @Override
    public boolean equals(final Object obj) {
        if(this == obj) {
            return true;
        } else if((obj == null) || (getClass() != obj.getClass())) {
            return false;
        } else {
            final DownloadDisplayMessage other = (DownloadDisplayMessage) obj;
            return Objects.equal(mTitleId, other.mTitleId) && Objects.equal(mUserId, other.mUserId) &&
                    Objects.equal(mMessageTitle, other.mMessageTitle) && Objects.equal(mMessageBody, other.mMessageBody) &&
                    Objects.equal(mLocation, other.mLocation) && Objects.equal(mActions, other.mActions);
        }
    }

    @Nonnull
    public ImmutableList<MessageAction> getActions() {
        return mActions;
    }

    @Nonnegative
    public int getActionsForPersistence() {
        // ORs the action values together. For example, [DELETE] gives 1, while an empty list or
        // [UNKNOWN] gives 0. The int constructor decodes 0 back to an empty list, so UNKNOWN does
        // not survive a round trip.
        int actions = 0;
        for (final MessageAction action : mActions) {
            actions |= action.getActionValue();
        }
        return actions;
    }

    @Nonnull
    public MessageLocation getLocation() {
        return mLocation;
    }

    @Nonnull
    public String getMessageBody() {
        return mMessageBody;
    }

    @Nonnull
    public Optional<String> getMessageTitle() {
        return mMessageTitle;
    }

    /**
     * @return the reason if present
     */
    public Optional<String> getReason() {
        return mReason;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public String getUserId() {
        return mUserId;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with reason excluded, so equal messages hash equally.
        return Objects.hashCode(mTitleId, mUserId, mMessageTitle, mMessageBody, mLocation, mActions);
    }

    /**
     * Provides location for display message
     */
    public enum MessageLocation {
        UNKNOWN("UNKNOWN"),
        ALERT("ALERT");

        //Name of the location
        private final String mLocationName;

        MessageLocation(@Nonnull final String locationName) {
            this.mLocationName = Preconditions.checkNotNull(locationName, "locationName");
        }

        /**
         * Maps a locationName to {@link MessageLocation}
         *
         * @param locationName A Java String should not be null
         *
         * @return {@link MessageLocation}
         */
        public static MessageLocation fromLocationName(@Nonnull final String locationName) {
            Preconditions.checkNotNull(locationName, "locationName");
            for (final MessageLocation messageLocation : MessageLocation.values()) {
                // Matching is case-insensitive, so "alert" maps to ALERT.
                if (messageLocation.getLocationName().equalsIgnoreCase(locationName)) {
                    return messageLocation;
                }
            }
            // Any unmatched name falls back to UNKNOWN; only a null name throws.
            DLog.logf("Unknown DownloadDisplayMessage location : %s", locationName);
            return UNKNOWN;
        }

        /**
         * Gets the locationName
         *
         * @return locationName
         */
        public String getLocationName() {
            return mLocationName;
        }
    }

    /**
     * Contains list of actions associated with a {@link DownloadDisplayMessage} that can be
     * executed or performed depending on the {@link MessageAction}.
     */
    public enum MessageAction {
        /**
         * Values are bit flags OR-ed into the persisted mask and decoded by AND. Each new action
         * needs its own power of two. Existing values must not change, or stored masks will decode
         * to different actions.
         */
        UNKNOWN("UNKNOWN", 0),
        DELETE("DELETE", 1);

        //Name of the action
        private final String mActionName;

        //numerical value used for persistence
        private final int mActionValue;

        MessageAction(@Nonnull final String actionName, @Nonnegative final int actionValue) {
           this.mActionName = Preconditions.checkNotNull(actionName, "actionName");
           // A negative value is rejected when the enum class loads.
           this.mActionValue = Preconditions2.checkNonNegative(actionValue, "actionValue");
        }

        /**
         * Maps a actionName to {@link MessageAction}
         *
         * @param actionName A Java String should not be null
         *
         * @return {@link MessageAction}
         */
        public static MessageAction fromActionName(@Nonnull final String actionName) {
            Preconditions.checkNotNull(actionName, "actionName");
            for (final MessageAction action : MessageAction.values()) {
                // Matching is case-insensitive.
                if (action.getActionName().equalsIgnoreCase(actionName)) {
                    return action;
                }
            }
            DLog.logf("Unknown DownloadDisplayMessage action name : %s", actionName);
            return UNKNOWN;
        }

    /**
     * Gets the actionName
     *
     * @return actionName
     */
    public final String getActionName() {
        return mActionName;
    }

    /**
     * Gets the value of action used for persistence
     *
     * @return action's value
     */
    public final int getActionValue() {
        return mActionValue;
    }
    }
}
