package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class for defining all the triggers by which legal state transitions may be
 * invoked in the {@link PlayerLifecycleStateMachine}.
 */
@Deprecated
class Triggers {


    /**
     * Identifies {@link Trigger}s at a high level.
     */
    public enum Type {
        /**
         * A {@link Prepare}.
         */
        PREPARE,
        /**
         * A {@link Activate}.
         */
        ACTIVATE,
        /**
         * A {@link Restart}.
         */
        RESTART,
        /**
         * A {@link TearDown}.
         */
        TEARDOWN,
        /**
         * Used internally by the state machine to indicate teardown completion.
         */
        TEARDOWN_COMPLETE,
    }

    /**
     * Triggers the transition to the {@link PreparingState}.
     */
    static final class Prepare implements Trigger<Type> {

        /**
         * This is the only required field, and every decision in PreparingState reads it.
         */
        @Nonnull
        private final VideoSpecification mSpec;

        /**
         * This is passed unchanged to the content session factory as the video storage location.
         */
        @Nullable
        private final File mStoragePath;

        /**
         * This is used only when a regular, non-single-file content session is created.
         */
        @Nullable
        private final String mUrlSetId;

        /**
         * When null, the URLs come from a download, a reused live session, the cache or the URL
         * policy manager, in that order.
         */
        @Nullable
        private final AudioVideoUrls mAudioVideoUrls;

        /**
         * @param inSpec
         * {@link VideoSpecification} describing the video to prepare.  Must
         * not be <code>null</code>.
         */
        Prepare(@Nonnull final VideoSpecification inSpec,
                @Nullable final File inStoragePath,
                @Nullable final String inUrlSetId,
                @Nullable AudioVideoUrls inAudioVideoUrls) {
            // A missing spec fails here rather than later during preparation.
            mSpec = Preconditions.checkNotNull(inSpec, "spec");
            mStoragePath = inStoragePath;
            mUrlSetId = inUrlSetId;
            mAudioVideoUrls = inAudioVideoUrls;
        }

        /* Encapsulates audio and video URLs. */
        public @Nullable
        AudioVideoUrls getAudioVideoUrls(){
            return mAudioVideoUrls;
        }

        @Nonnull
        VideoSpecification getSpec() {
            return mSpec;
        }

        @Nullable
        public File getStoragePath() {
            return mStoragePath;
        }

        @Override
        public Type getType() {
            return Type.PREPARE;
        }

        @Nullable
        public String getUrlSetId() {
            return mUrlSetId;
        }
    }

    /**
     * Triggers the transition to the activating state.
     */
    static final class Activate implements Trigger<Type> {

        @Nonnull
        private final VideoRenderingSettings mSettings;

        /**
         * @param inSettings
         * {@link VideoRenderingSettings} to initially use upon activation. Must not be <code>null</code>.
         */
        Activate(@Nonnull final VideoRenderingSettings inSettings) {
            // Missing settings fail when the trigger is built rather than on activation.
            mSettings = Preconditions.checkNotNull(inSettings, "settings");
        }

        @Nonnull
        VideoRenderingSettings getSettings() {
            return mSettings;
        }

        @Override
        public Type getType() {
            return Type.ACTIVATE;
        }
    }

    /**
     * Triggers the transition to the restarting state.
     */
    static final class Restart implements Trigger<Type> {

        /**
         * These fields are package-visible with no getters, so the restarting state reads them
         * directly.
         */
        @Nonnull
        final VideoSpecification newSpec;
        @Nonnull
        final PlaybackRestartEvent mCause;

        /**
         * @param inNewSpec
         *            {@link VideoSpecification} describing the new configuration to use.
         *            May not be {@code null}.
         */
        Restart(@Nonnull final VideoSpecification inNewSpec, @Nonnull final PlaybackRestartEvent inPlaybackRestartEvent) {
            // Both arguments are required, and null fails at construction.
            newSpec = Preconditions.checkNotNull(inNewSpec, "inNewSpec");
            mCause = Preconditions.checkNotNull(inPlaybackRestartEvent, "playbackRestartEvent");
        }

        @Override
        public Type getType() {
            return Type.RESTART;
        }
    }

    /**
     * Triggers the transition to the tearing down state.
     */
    static final class TearDown implements Trigger<Type> {

        /**
         * This tells the tearing-down state whether reusable components should be kept rather than
         * released.
         */
        private final boolean mShouldRetainReusableComponents;

        TearDown(final boolean inShouldRetainReusableComponents) {
            mShouldRetainReusableComponents = inShouldRetainReusableComponents;
        }

        @Override
        public Type getType() {
            return Triggers.Type.TEARDOWN;
        }

        public boolean shouldRetainReusableComponents() {
            return mShouldRetainReusableComponents;
        }

    }

    /**
     * Used internally by the state machine to signal teardown completion.
     */
    static SimpleTrigger<Type> TEARDOWN_COMPLETE_TRIGGER = new SimpleTrigger<Type>(Type.TEARDOWN_COMPLETE);
}
