/*
 * Turns subtitle XML, read either from a file or from a stream, into a SubtitleCollection by
 * delegating to SubtitleParser and normalizing its failures. Every checked parser exception is
 * rewrapped as a SubtitleException with code PARSING and the original as cause, so callers handle
 * one exception type. A parse that yields no cues is reported as an EmptySubtitleException rather
 * than returned.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleException.SubtitleErrorCode;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParserException;

/**
 * SubtitleDataProvider - Manages an input source and parses the input source into the subtitle cue format.
 */
public class SubtitleDataProvider {
    /**
     * Both entry points delegate to this parser; the package-private constructor lets a substitute
     * be injected in its place.
     */
    private final SubtitleParser mSubtitleParser;

    public SubtitleDataProvider() {
        this(new SubtitleParser());
    }

    @VisibleForTesting
    SubtitleDataProvider(SubtitleParser subtitleParser) {
        mSubtitleParser = subtitleParser;
    }

    /**
     * Parses a subtitle file, passing subtitleData through to the parser alongside it. Both
     * arguments are null-checked first, so a null fails with NullPointerException before any I/O
     * starts.
     */
    @Nonnull
    public SubtitleCollection getSubtitleCollection(@Nonnull final File subtitleFile,
                                                    @Nonnull final Subtitle subtitleData) throws SubtitleException {
        Preconditions.checkNotNull(subtitleFile, "subtitleFile");
        Preconditions.checkNotNull(subtitleData, "subtitleData");

        final SubtitleCollection subtitleCollection;
        try {
            subtitleCollection = mSubtitleParser.parseXmlFile(subtitleFile, subtitleData);
        } catch (FileNotFoundException e) {
            throw new SubtitleException(SubtitleException.SubtitleErrorCode.PARSING, "Subtitles file not found.", e);
        } catch (XmlPullParserException e) {
            throw new SubtitleException(SubtitleException.SubtitleErrorCode.PARSING, "Problem with the subtitle XML Parser.", e);
        } catch (NoSuchFieldException e) {
            throw new SubtitleException(SubtitleErrorCode.PARSING, "Problem finding an XML field for subtitles.", e);
        } catch (IOException e) {
            throw new SubtitleException(SubtitleErrorCode.PARSING, "Problem handling input file for subtitles.", e);
        }

        // An empty collection is treated as a parsing failure, so callers never get a successful
        // result holding zero cues.
        if (subtitleCollection.isEmpty()) {
            throw new EmptySubtitleException(SubtitleErrorCode.PARSING, "There was a problem parsing the subtitles.");
        }
        DLog.logf("Subtitles Have Been Successfully Processed");
        return subtitleCollection;
    }

    /**
     * Attempts to parse an input source into a collection of subtitles.
     *
     * @param stream Input stream to parse.
     * @throws SubtitleException as a wrapper around non-specific subtitle errors.
     */
    @Nonnull
    public SubtitleCollection getSubtitleCollection(@Nonnull final InputStream stream,
                                                    final long trackGroupStartTimeMs,
                                                    final long trackGroupDurationMs) throws SubtitleException {
        Preconditions.checkNotNull(stream, "Subtitle stream cannot be null");

        final SubtitleCollection subtitleCollection;
        try {
            // The track group start and duration are handed to the parser unchanged; this method
            // does not check them, so zero or negative values reach the parser as given.
            subtitleCollection = mSubtitleParser.parseXmlStream(stream, trackGroupStartTimeMs, trackGroupDurationMs);
        } catch (final FileNotFoundException e) {
            throw new SubtitleException(SubtitleException.SubtitleErrorCode.PARSING, "Subtitles file not found.", e);
        } catch (final XmlPullParserException e) {
            throw new SubtitleException(SubtitleException.SubtitleErrorCode.PARSING, "Problem with the subtitle XML Parser.", e);
        } catch (NoSuchFieldException e) {
            throw new SubtitleException(SubtitleErrorCode.PARSING, "Problem finding an XML field for subtitles.", e);
        } catch (IOException e) {
            throw new SubtitleException(SubtitleErrorCode.PARSING, "Problem handling input file for subtitles.", e);
        }

        if (subtitleCollection.isEmpty()) {
            throw new EmptySubtitleException(SubtitleErrorCode.PARSING, "There was a problem parsing the subtitles.");
        }
        DLog.logf("Subtitles Have Been Successfully Processed");
        return subtitleCollection;
    }
}
