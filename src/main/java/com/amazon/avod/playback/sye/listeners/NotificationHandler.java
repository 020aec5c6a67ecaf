/*
 * Receives notification messages pushed to the player, decodes their bytes as JSON into a
 * SyeMessage, and acts on the ones meant for this viewer. A message whose filter names a different
 * vcid is ignored. A close-playback signal is forwarded to the playback listener as completion,
 * and any other signal is only logged.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage;
import com.valvovik.sye.syeClient.playerListeners.INotificationListener;

import java.io.IOException;

import javax.annotation.Nonnull;

public class NotificationHandler implements INotificationListener {
    private final ObjectMapper mObjectMapper;
    private final PlaybackListenerProxy mListenerProxy;
    private final String mVcid;

    public NotificationHandler(@Nonnull final PlaybackListenerProxy listenerProxy, @Nonnull final String vcid) {
        this(JacksonCache.OBJECT_MAPPER, listenerProxy, vcid);
    }

    /**
     * Lets tests supply their own ObjectMapper; the public constructor uses the shared
     * JacksonCache mapper.
     */
    @VisibleForTesting
    NotificationHandler(
            @Nonnull final ObjectMapper objectMapper,
            @Nonnull final PlaybackListenerProxy listenerProxy,
            @Nonnull final String vcid) {
        mObjectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        mListenerProxy = Preconditions.checkNotNull(listenerProxy, "listenerProxy");
        mVcid = Preconditions.checkNotNull(vcid, "vcid");
    }

    @Override
    public void onNotificationMessage(final ISyeNotificationMessage notificationMessage) {
        Preconditions.checkNotNull(notificationMessage, "notificationMessage");

        final byte[] data = notificationMessage.getData();
        final SyeMessage syeMessage;
        try {
            syeMessage = mObjectMapper.readValue(data, SyeMessage.class);
        } catch (final IOException e) {
            // A payload that fails to parse is logged and dropped instead of being thrown back to
            // the player; new String uses the platform default charset.
            DLog.warnf("Failed to handle notification: %s with error %s", new String(data), e.getMessage());
            return;
        }

        final SyeMessage.Signal signal = syeMessage.getSignal();

        final Optional<SyeMessage.Filter> filterOptional = syeMessage.getFilterOptional();
        if (filterOptional.isPresent()) {
            final SyeMessage.Filter filter = filterOptional.get();
            // Only a filter that carries a vcid different from this one rejects the message; no
            // filter, or a filter without a vcid, lets it through. Example: filter vcid "a" with
            // mVcid "b" returns here.
            if (filter.getVcidOptional().isPresent() && !filter.getVcidOptional().get().equals(mVcid)) {
                return;
            }
        }

        switch (signal) {
            case CLOSE_PLAYBACK:
                // Playback is ended through the same completion path as the normal end of the
                // stream.
                mListenerProxy.onCompletion();
                break;

            default:
                DLog.warnf("This command is new and not handled %s", new String(data));
        }
    }

}
