/*
 * Turns media exceptions from playback into error events and adds them to the shared media event
 * queue. initialize subscribes this object to whichever of the playback and ad transports were
 * supplied, and terminate unsubscribes it. The three handleErrorEvent overloads get fatal,
 * retriable and cache errors from those buses, decide fatality and pass the result to
 * handleMediaException. reportError lets a caller queue an error directly with its own messages.
 * Both paths classify the exception through getErrorType and store the exception's stack trace as
 * a list of strings on the event.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusErrorEventReporter.ErrorMediaEvent.Type;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.WhisperCacheErrorEvent;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * Produces an {@link ErrorMediaEvent} when a {@link MediaException} occurs.
 *
 * <h3>Mapping Summary</h3>
 * <table border="1">
 *     <tr><th>MediaException ErrorCode</th><th>Source</th><th>Type</th></tr>
 *     <tr><td>CANNOT_WRITE_ADAPTED_SAMPLE        </td><td>Player    </td      ><td>Fragment Parse</td></tr>
 *     <tr><td>CDN_ERROR                          </td><td>Service   </td      ><td>Unreachable</td></tr>
 *     <tr><td>DISK_ERROR                         </td><td>Device    </td      ><td>Disk I/O</td></tr>
 *     <tr><td>DISK_FULL                          </td><td>Device    </td      ><td>Disk I/O</td></tr>
 *     <tr><td>FAILED_TO_PARSE_MANIFEST           </td><td>Player    </td      ><td>Manifest Parse</td></tr>
 *     <tr><td>INVALID_BASE64_DATA                </td><td>Player    </td      ><td>Fragment Parse</td></tr>
 *     <tr><td>INVALID_CONTENT_LENGTH             </td><td>Player    </td      ><td>Fragment Parse</td></tr>
 *     <tr><td>LICENSE_MISSING                    </td><td>Player    </td      ><td>DRM</td></tr>
 *     <tr><td>LOW_MEMORY_ERROR                   </td><td>Device    </td      ><td>Low Memory</td></tr>
 *     <tr><td>MALFORMED_MANIFEST                 </td><td>Player    </td      ><td>Manifest Parse</td></tr>
 *     <tr><td>NETWORK_ERROR                      </td><td>Service   </td      ><td>Unreachable</td></tr>
 *     <tr><td>FILE_MISSING                       </td><td>Service   </td      ><td>Unreachable</td></tr>
 *     <tr><td>SAMPLE_TOO_LARGE                   </td><td>Player    </td      ><td>Fragment Parse</td></tr>
 *     <tr><td>SERVICE_CALL_LOAD_SHED             </td><td>Service   </td      ><td>Unreachable</td></tr>
 *     <tr><td>SERVICE_ERROR                      </td><td>Service   </td      ><td>Error</td></tr>
 *     <tr><td>TEMPORARILY_UNAVAILABLE            </td><td>Service   </td      ><td>Unreachable</td></tr>
 *     <tr><td>DATA_CONNECTION_UNAVAILABLE_ERROR  </td><td>Service   </td      ><td>Unreachable</td></tr>
 *     <tr><td>UNKNOWN_ERROR                      </td><td>Player    </td      ><td>Unknown</td></tr>
 * </table>
 */
public class AloysiusErrorEventReporter implements MediaEventReporter {
    /**
     * Destination for every event this reporter builds.
     */
    protected final MediaEventQueue mMediaEventQueue;
    @Nullable
    private final PlaybackEventTransport mEventTransport;
    /**
     * When null, no ad-side errors are received.
     */
    @Nullable
    private AdEventTransport mAdEventTransport;
    /**
     * Supplies the severity number that isFatal compares against its threshold.
     */
    private final ErrorReportingConfiguration mErrorReportingConfiguration;

    /**
     * Keyed by Object because lookups use exception.getErrorCode() and match by equals.
     * getErrorType checks the external code's class first, so an entry here applies only when that
     * code is neither a DrmErrorCode nor a DownloadErrorCode. Any code missing from the table
     * becomes Unknown.
     */
    private final Map<Object, Type> errorTypeMapping = ImmutableMap.<Object, Type> builder()
            .put(ContentError.CANNOT_WRITE_ADAPTED_SAMPLE      , Type.FragmentParse)
            .put(ContentError.CDN_ERROR                        , Type.Unreachable)
            .put(ContentError.DISK_ERROR                       , Type.DiskIO)
            .put(ContentError.DISK_FULL                        , Type.DiskIO)
            .put(ContentError.FAILED_TO_PARSE_MANIFEST         , Type.ManifestParse)
            .put(ContentError.INVALID_BASE64_DATA              , Type.FragmentParse)
            .put(ContentError.INVALID_CONTENT_LENGTH           , Type.FragmentParse)
            .put(ContentError.LICENSE_MISSING                  , Type.DRM)
            .put(ContentError.LOW_MEMORY_ERROR                 , Type.LowMemory)
            .put(ContentError.MALFORMED_MANIFEST               , Type.ManifestParse)
            .put(ContentError.NETWORK_ERROR                    , Type.Unreachable)
            .put(ContentError.FILE_MISSING                     , Type.Unreachable)
            .put(ContentError.SAMPLE_TOO_LARGE                 , Type.FragmentParse)
            .put(ContentError.SERVICE_CALL_LOAD_SHED           , Type.Unreachable)
            .put(ContentError.SERVICE_ERROR                    , Type.Error)
            .put(ContentError.TEMPORARILY_UNAVAILABLE          , Type.Unreachable)
            .put(ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR, Type.Unreachable)
            .put(ContentError.UNKNOWN_ERROR                    , Type.Unknown)
            .build();

    public AloysiusErrorEventReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nullable PlaybackEventTransport eventTransport, @Nullable AdEventTransport adEventTransport) {
        // Uses a default ErrorReportingConfiguration for the severity lookups.
        this(mediaEventQueue, eventTransport, adEventTransport, new ErrorReportingConfiguration());
    }

    @VisibleForTesting
    AloysiusErrorEventReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nullable PlaybackEventTransport eventTransport, @Nullable AdEventTransport adEventTransport, @Nonnull ErrorReportingConfiguration errorReportingConfiguration) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mEventTransport = eventTransport;
        mAdEventTransport = adEventTransport;
        mErrorReportingConfiguration = Preconditions.checkNotNull(errorReportingConfiguration, "errorReportingConfiguration");
    }

    @Subscribe
    public void handleErrorEvent(final FatalPlaybackErrorEvent event) {
        // Fatality comes from the configured severity, not from the event's class, so a
        // FatalPlaybackErrorEvent can be queued as non-fatal.
        boolean fatal = isFatal(event);
        handleMediaException(event.getPlaybackException(), fatal, event.getConsumptionId());
    }

    @Subscribe
    public void handleErrorEvent(final RetriablePlaybackErrorEvent event) {
        // A retriable event can still be queued as fatal if its configured severity is 2 or lower.
        boolean fatal = isFatal(event);
        handleMediaException(event.getPlaybackException(), fatal, event.getConsumptionId());
    }

    @Subscribe
    public void handleErrorEvent(@Nonnull final WhisperCacheErrorEvent event) {
        Preconditions.checkNotNull(event, "WhisperCacheErrorEvent");
        // No severity lookup here: a pre-cache failure is queued as non-fatal, and any other cache
        // failure as fatal.
        handleMediaException(event.getPlaybackException(), !event.isPreCache(), event.getConsumptionId());
    }

    @Override
    public void initialize() {
        // A null transport is skipped, so the reporter works with either transport, both or
        // neither.
        if (this.mEventTransport != null) {
            this.mEventTransport.registerEventBusHandler(this);
        }

        if (this.mAdEventTransport != null) {
            this.mAdEventTransport.registerEventBusHandler(this);
        }
    }

    /**
     * Unlike the bus path, both messages come from the caller and the consumption id stays null.
     */
    public void reportError(@Nonnull final String keyMessage, @Nonnull final String message, final boolean isFatal, @Nonnull final MediaException exception) {
        final ErrorMediaEvent.Builder builder = new ErrorMediaEvent.Builder();
        // A null message throws NullPointerException before anything is queued.
        builder.genericMessage(Preconditions.checkNotNull(keyMessage, "genericMessage"));
        builder.specificMessage(Preconditions.checkNotNull(message, "specificMessage"));
        builder.type(getErrorType(exception));
        builder.fatal(isFatal);
        // The exception must be non-null and carry a stack trace; the builder rejects a null
        // array.
        builder.stackTrace(exception.getStackTrace());

        this.mMediaEventQueue.add(builder.build());
    }

    @Override
    public void terminate() {
        if (this.mEventTransport != null) {
            this.mEventTransport.unregisterEventBusHandler(this);
        }

        if (this.mAdEventTransport != null) {
            this.mAdEventTransport.unregisterEventBusHandler(this);
        }
    }

    private Type getErrorType(final MediaException exception) {
        MediaErrorCode code = exception.getErrorCode().getExternalCode();

        // These class checks take precedence over the table, so any DRM external code maps to DRM
        // and any download external code maps to DiskIO.
        if (code instanceof DrmErrorCode) {
            return Type.DRM;
        } else if (code instanceof DownloadErrorCode) {
            return Type.DiskIO;
        } else {
            // The table is looked up with the internal error code, not the external one tested
            // above.
            Type type = errorTypeMapping.get(exception.getErrorCode());
            // An unmapped code becomes Unknown, whose source is Player.
            return type == null ? Type.Unknown : type;
        }
    }

    private void handleMediaException(final MediaException exception, final boolean isFatal, final String consumptionId) {
        final ErrorMediaEvent.Builder builder = new ErrorMediaEvent.Builder();
        // The generic message is always the external code's reportable string.
        final String genericMessage = exception.getErrorCode().getExternalCode().toReportableString();
        builder.genericMessage(genericMessage);
        // A null or empty exception message falls back to the generic text, so the specific
        // message is never empty by this path.
        builder.specificMessage(!Strings.isNullOrEmpty(exception.getMessage()) ? exception.getMessage() : genericMessage);
        builder.type(getErrorType(exception));
        builder.fatal(isFatal);
        builder.stackTrace(exception.getStackTrace());
        // May be null; the event stores it as it is.
        builder.consumptionId(consumptionId);

        this.mMediaEventQueue.add(builder.build());
    }

    private boolean isFatal(final PlaybackErrorEvent event) {
        final MediaException exception = event.getPlaybackException();
        final int httpErrorCode = event.getHttpErrorCode();

        // Severities of 2 or lower are fatal: for example 1 and 2 are fatal, and 3 is not.
        return mErrorReportingConfiguration.getSeverityFor(exception, event.isRetriable(), httpErrorCode) <= 2;
    }

    /**
     * Error media event queued for reporting.
     */
    @VisibleForTesting
    protected static class ErrorMediaEvent implements MediaEvent {
        /**
         * This is the nested Context type holding source and type, not the Android Context.
         */
        private final Context mContext;
        private final Details mDetails;
        private final boolean mFatal;
        private final String mConsumptionId;

        private ErrorMediaEvent(@Nonnull final Builder builder) {
            final Builder b = Preconditions.checkNotNull(builder, "builder");
            // The source is derived from the type, for example DiskIO gives Device and
            // ManifestParse gives Player.
            this.mContext = new Context(b.mType);
            this.mFatal = b.mFatal;
            // The two messages are wrapped together with the stack trace converted to strings.
            this.mDetails = new Details(new Details.Message(b.mGenericMessage, b.mSpecificMessage), b.mStackTrace);
            this.mConsumptionId = builder.mConsumptionId;
        }

        @Nullable
        public String getConsumptionId() {
            return mConsumptionId;
        }

        @Nonnull
        public Context getContext() {
            return this.mContext;
        }

        @Nonnull
        public Details getDetails() {
            return this.mDetails;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Error;
        }

        public boolean isFatal() {
            return this.mFatal;
        }

        @VisibleForTesting
        enum Source {
            Device,
            Application,
            Service,
            Player
        }

        @VisibleForTesting
        enum Type {
            /**
             * Each type is bound to one fixed source; Context reads it from here.
             */
            LowMemory(Source.Device),
            DiskIO(Source.Device),
            Unreachable(Source.Service),
            Error(Source.Service),
            ManifestParse(Source.Player),
            FragmentParse(Source.Player),
            FragmentRender(Source.Player),
            DRM(Source.Player),
            Unknown(Source.Player);

            private Source mSource;

            Type(Source source) {
                this.mSource = source;
            }

            public Source getSource() {
                return this.mSource;
            }
        }

        @VisibleForTesting
        static class Context {
            private final Source mSource;
            private final Type mType;

            /**
             * A null type throws NullPointerException here, so a builder whose type was never set
             * fails at build.
             */
            private Context(final Type type) {
                this.mSource = type.getSource();
                this.mType = type;
            }

            @Nonnull
            public Source getSource() {
                return this.mSource;
            }

            @Nonnull
            public Type getType() {
                return this.mType;
            }
        }

        @VisibleForTesting
        static class Details {
            private final Message mMessage;
            private final List<String> mStackTrace;

            private Details(@Nonnull final Message message, @Nullable final StackTraceElement[] stackTrace) {
                this.mMessage = Preconditions.checkNotNull(message, "message");
                // A null array gives a null list; otherwise each frame becomes its toString text.
                this.mStackTrace = toStringList(stackTrace);
            }

            private List<String> toStringList(final StackTraceElement[] stackTrace) {
                // Lists.transform returns a lazy view, and ImmutableList.copyOf walks it once to
                // store an independent copy of the converted strings.
                return stackTrace == null ? null : ImmutableList.copyOf(Lists.transform(java.util.Arrays.asList(stackTrace), new Function<StackTraceElement, String>() {
                    public String apply(final StackTraceElement element) {
                        return element.toString();
                    }
                }));
            }

            @Nonnull
            public Message getMessage() {
                return this.mMessage;
            }

            @Nullable
            public List<String> getStackTrace() {
                return this.mStackTrace;
            }

            @VisibleForTesting
            static class Message {
                private final String mGeneric;
                private final String mSpecific;

                /**
                 * The generic text is required and the specific text is optional, matching the
                 * Nullable getter.
                 */
                private Message(@Nonnull final String generic, @Nullable final String specific) {
                    this.mGeneric = Preconditions.checkNotNull(generic);
                    this.mSpecific = specific;
                }

                @Nonnull
                public String getGeneric() {
                    return this.mGeneric;
                }

                @Nullable
                public String getSpecific() {
                    return this.mSpecific;
                }
            }
        }

        /**
         * Setters reject nulls but build does not check that they were called; a missing type
         * fails in Context and a missing generic message fails in Message.
         */
        protected static class Builder {
            private String mConsumptionId;
            private String mGenericMessage;
            private boolean mFatal;
            private String mSpecificMessage;
            private Type mType;
            private StackTraceElement[] mStackTrace;

            public MediaEvent build() {
                return new ErrorMediaEvent(this);
            }

            /**
             * Package-private, unlike the other setters; only handleMediaException sets it, and
             * null is allowed.
             */
            Builder consumptionId(@Nullable final String consumptionId) {
                mConsumptionId = consumptionId;
                return this;
            }

            public Builder fatal(final boolean fatal) {
                this.mFatal = fatal;

                return this;
            }

            public Builder genericMessage(@Nonnull final String message) {
                this.mGenericMessage = Preconditions.checkNotNull(message, "genericMessage");

                return this;
            }

            public Builder specificMessage(@Nonnull final String message) {
                this.mSpecificMessage = Preconditions.checkNotNull(message, "specificMessage");

                return this;
            }

            public Builder stackTrace(@Nonnull final StackTraceElement[] stackTrace) {
                this.mStackTrace = Preconditions.checkNotNull(stackTrace, "stackTrace");

                return this;
            }

            public Builder type(@Nonnull final Type type) {
                this.mType = Preconditions.checkNotNull(type, "error type");

                return this;
            }
        }
    }
}
