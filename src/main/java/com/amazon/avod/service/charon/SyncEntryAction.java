/*
 * Holds one successful sync result for a title: the account it belongs to, the action the server
 * asked for, and the messages to display. Instances are made only through createSyncEntryAction,
 * which turns the raw action string into an ActionType and each complete server message into a
 * DownloadDisplayMessage. ActionType matches action names without regard to case and falls back to
 * NO_ACTION.
 */
package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.Message;
import com.amazon.av.clientdownloadservice.OnDeviceDownloadActionData;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * An object used to represent an entry/result of a Sync request/response
 */
public class SyncEntryAction {
    @Nonnull
    private final String mTitleId;
    /**
     * Holds the customer id of the ResponseParser that created this entry.
     */
    @Nonnull
    private final String mUserId;
    @Nonnull
    private final ActionType mActionType;
    /**
     * Empty when the response had no action data, no messages, or only messages without a location
     * or body.
     */
    @Nonnull
    private final ImmutableList<DownloadDisplayMessage> mDownloadDisplayMessages;
    @Nonnull
    private final EntryStatus mEntryStatus;

    private SyncEntryAction(@Nonnull final String titleId,
                            @Nonnull final String userId,
                            @Nonnull final ActionType actionType,
                            @Nonnull final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages,
                            @Nonnull final EntryStatus entryStatus) {
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mUserId = Preconditions.checkNotNull(userId, "userId");
        mActionType = Preconditions.checkNotNull(actionType, "actionType");
        mDownloadDisplayMessages = Preconditions.checkNotNull(downloadDisplayMessages, "downloadDisplayMessages");
        mEntryStatus = Preconditions.checkNotNull(entryStatus, "entryStatus");
    }

    static SyncEntryAction createSyncEntryAction(@Nonnull final String titleId,
                                                 @Nonnull final String userId,
                                                 @Nonnull final Optional<String> action,
                                                 @Nonnull final Optional<OnDeviceDownloadActionData> actionDataOptional,
                                                 @Nonnull final EntryStatus entryStatus) {
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(userId, "userId");
        Preconditions.checkNotNull(action, "actionName");
        Preconditions.checkNotNull(actionDataOptional, "actionData");
        Preconditions.checkNotNull(entryStatus, "entryStatus");

        final ImmutableList.Builder<DownloadDisplayMessage> downloadDisplayMessageBuilder = ImmutableList.builder();

        // Both the action data and its messages list are optional, and either being absent leaves
        // the message list empty.
        if (actionDataOptional.isPresent() && actionDataOptional.get().messages.isPresent()) {
            final ImmutableList<Message> messages = actionDataOptional.get().messages.get();
            // One reason per entry is copied into every message built from it.
            final Optional<String> reason = actionDataOptional.get().reason;
            // Incomplete messages are dropped rather than failing the entry; for example, three
            // messages with one missing its body give two display messages.
            for (final Message message : messages) {
                final Optional<DownloadDisplayMessage> downloadDisplayMessage = getDownloadDisplayMessageFromMessage(titleId, userId, message, reason);
                if (downloadDisplayMessage.isPresent()) {
                    downloadDisplayMessageBuilder.add(downloadDisplayMessage.get());
                }
            }
        }
        // An absent or unrecognised action string becomes NO_ACTION here instead of an error.
        return new SyncEntryAction(
            titleId,
            userId,
            ActionType.getActionTypeForResponse(action),
            downloadDisplayMessageBuilder.build(),
            entryStatus);
    }

    @Nonnull
    private static Optional<DownloadDisplayMessage> getDownloadDisplayMessageFromMessage(@Nonnull final String titleId,
                                                                                         @Nonnull final String userId,
                                                                                         @Nonnull final Message message,
                                                                                         @Nonnull final Optional<String> reason) {
        // Location and body are required; the title is passed through unchecked, and absent
        // actions become an empty list.
        if (message.location.isPresent() && message.body.isPresent()) {
            return Optional.of(new DownloadDisplayMessage(
                titleId,
                userId,
                message.title,
                message.body.get(),
                message.location.get(),
                message.actions.isPresent()
                    ? message.actions.get() : ImmutableList.of(),
                reason)
            );
        }
        return Optional.absent();
    }

    @Nonnull
    public ActionType getActionType() {
        return mActionType;
    }

    @Nonnull
    public ImmutableList<DownloadDisplayMessage> getDownloadDisplayMessages() {
        return mDownloadDisplayMessages;
    }

    @Nonnull
    public EntryStatus getEntryStatus() {
        return mEntryStatus;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public String getUserId() {
        return mUserId;
    }

    /**
     * Represents the Charon sync action type provided in the response
     * REFRESH: requests a client to refresh a given title
     * DISABLE: requests a client to disable a given title
     * NO_ACTION: requests no action; also used when the action is missing or unknown
     */
    public enum ActionType {
        REFRESH("REFRESH"),
        DISABLE("DISABLE"),
        NO_ACTION("NO_ACTION");

        /**
         * Compared case-insensitively against the server's action string by
         * getActionTypeForResponse.
         */
        @Nonnull
        private final String mActionName;

        ActionType(@Nonnull final String actionName) {
            mActionName = Preconditions.checkNotNull(actionName, "actionName");
        }

        /**
         * Parse the SyncEntryAction type from Charon response
         */
        @Nonnull
        private static ActionType getActionTypeForResponse(@Nonnull final Optional<String> actionName) {
            // Returned whenever no constant matches, including when the action is absent.
            ActionType result = NO_ACTION;
            if (actionName.isPresent()) {
                for (final ActionType actionType : ActionType.values()) {
                    // Case is ignored, so "disable" or "Disable" resolves to DISABLE.
                    if (actionName.get().equalsIgnoreCase(actionType.getActionName())) {
                        return actionType;
                    }
                }
                // An unknown name such as "PAUSE" is flagged through failWeakly and, if that
                // returns, treated as NO_ACTION.
                Preconditions2.failWeakly("DWNLD Unknown SyncEntryAction action name : %s", actionName.get());
            } else {
                // A missing action is also flagged and then treated as NO_ACTION.
                Preconditions2.failWeakly("DWNLD Missing SyncEntryAction");
            }
            return result;
        }

        /**
         * Returns the action name as represented in Charon API
         */
        @Nonnull
        public String getActionName() {
            return mActionName;
        }
    }
}
