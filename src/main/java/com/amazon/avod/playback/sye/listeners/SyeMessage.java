/*
 * Models a JSON command read through Jackson: a required signal and an optional filter that
 * carries an optional vcid. Signal strings map through a fixed table, so only "quit" becomes
 * CLOSE_PLAYBACK and any other string becomes UNKNOWN instead of failing.
 */
package com.amazon.avod.playback.sye.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class SyeMessage {
    /**
     * Signal carried in a JSON command, for example:
     *
     * <pre>{@code
     * command = {
     *  "signal":"quit"
     * }
     * }
     * </pre>
     */
    enum Signal {
        CLOSE_PLAYBACK,
        UNKNOWN;

        @JsonCreator
        public static Signal forValue(final String value) {
            // A string missing from the map gives null, which firstNonNull replaces with UNKNOWN;
            // for example "quit" gives CLOSE_PLAYBACK and "pause" gives UNKNOWN.
            return MoreObjects.firstNonNull(STR_SIGNAL_MAP.get(value), Signal.UNKNOWN);
        }
        private static final Map<String, Signal> STR_SIGNAL_MAP = ImmutableMap.<String, Signal>builder()
                .put("quit",Signal.CLOSE_PLAYBACK)
                .build();
    }

    static class Filter {
        private Optional<String> mVcid;

        public Filter(@Nullable @JsonProperty("vcid") final String maybeVcid) {
            // An absent or null vcid is held as Optional.absent, never as null.
            mVcid = Optional.fromNullable(maybeVcid);
        }

        Optional<String> getVcidOptional() {
            return mVcid;
        }

    }

    private final Signal mSignal;
    private final Optional<Filter> mFilterOptional;

    @JsonCreator
    SyeMessage(@JsonProperty("signal")  @Nonnull final Signal signal,
               @JsonProperty("filter") @Nullable final Filter maybefilter) {
        // A missing signal reaches here as null and fails with NullPointerException, while an
        // unrecognised one arrives as UNKNOWN and is kept.
        mSignal = Preconditions.checkNotNull(signal, "signal");
        mFilterOptional = Optional.fromNullable(maybefilter);
    }

    @Nonnull
    Optional<Filter> getFilterOptional() {
        return mFilterOptional;
    }

    @Nonnull
    Signal getSignal(){
        return mSignal;
    }

}
