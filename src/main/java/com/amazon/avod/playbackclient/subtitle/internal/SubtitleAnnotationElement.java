/*
 * Holds an annotation text with a start and an end position, and can only be created through the
 * Builder returned by newBuilder. Builder setters chain and can be called in any order; build
 * requires the text, while start and end stay 0 if never set. Start and end are not checked
 * against each other, so any pair is accepted.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A caption annotation: an annotation text together with the start and end
 * positions it applies to.
 */
public class SubtitleAnnotationElement {
    
    /**
     * Mutable and reusable: each build call creates a new element from whatever values are set at
     * that moment.
     */
    static class Builder {
        private int mStart;
        private int mEnd;
        private String mAnnotationText;
        
        Builder setStart(int start) {
            mStart = start;
            return this;
        }
        
        Builder setEnd(int end) {
            mEnd = end;
            return this;
        }
        
        Builder setAnnotationText(@Nonnull String annotationText) {
            // Rejects null at once, so the check in build only fails when this setter was never
            // called.
            this.mAnnotationText = Preconditions.checkNotNull(annotationText, "annotationText");
            return this;
        }
        
        SubtitleAnnotationElement build() {
            Preconditions.checkNotNull(mAnnotationText, "AnnotationText");
            
            return new SubtitleAnnotationElement(mStart, mEnd, mAnnotationText);
        }
    }
    
    /**
     * Builder method for the {@link SubtitleAnnotationElement} class.
     * @return instance of the builder to generate {@link SubtitleAnnotationElement} objects.
     */
    @Nonnull
    static Builder newBuilder() {
        return new Builder();
    }
    
    private final int mStart;
    private final int mEnd;
    private final String mAnnotationText;
    
    /**
     * Private, so the Builder is the only way to obtain an instance.
     */
    private SubtitleAnnotationElement(final int start, final int end, @Nonnull final String annotationText) {
        this.mStart = start;
        this.mEnd = end;
        this.mAnnotationText = annotationText;
    }

    @Nonnull
    public String getAnnotationText() {
        return mAnnotationText;
    }

    public int getEnd() {
        return mEnd;
    }
     
    public int getStart() {
        return mStart;
    }
}
