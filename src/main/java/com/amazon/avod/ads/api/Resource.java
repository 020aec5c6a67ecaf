/*
 * Converts a parsed VAST resource into an immutable triple of resource kind, MIME type and content
 * string, chosen by the resource's runtime subclass. The constructor either fills all three fields
 * or throws, so the getters never return null.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.parser.vast.VastResource;
import com.amazon.avod.ads.parser.vast.VastResourceHTML;
import com.amazon.avod.ads.parser.vast.VastResourceIFrame;
import com.amazon.avod.ads.parser.vast.VastResourceStatic;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Represents the resource encapsulated by a VastResource
 */
public class Resource {

    /**
     * Used as the MIME type for iframe and HTML resources instead of a value read from them.
     */
    private static final String DEFAULT_CONTENT_TYPE = "text/html";
    private final ResourceType mType;
    private final String mContentType;
    private final String mResourceContent;

    /**
     * Construct an Ad Resource based on a VastResource
     *
     * @param vastResource
     *            The resource from which the data will be extracted.
     */
    public Resource(final VastResource vastResource) {
        // Static resources keep their own creative type and store their URI as text.
        if (vastResource instanceof VastResourceStatic) {
            final VastResourceStatic vastResourceStatic = (VastResourceStatic)vastResource;
            mType = ResourceType.STATIC_URL;
            mContentType = vastResourceStatic.getCreativeType();
            mResourceContent = vastResourceStatic.getUri().toString();
        } else if (vastResource instanceof VastResourceIFrame) {
            final VastResourceIFrame vastResourceIFrame = (VastResourceIFrame)vastResource;
            mType = ResourceType.IFRAME_URL;
            mContentType = DEFAULT_CONTENT_TYPE;
            mResourceContent = vastResourceIFrame.getUri().toString();
        } else if (vastResource instanceof VastResourceHTML) {
            final VastResourceHTML vastResourceHTML = (VastResourceHTML) vastResource;
            mType = ResourceType.HTML;
            mContentType = DEFAULT_CONTENT_TYPE;
            // HTML resources store the markup itself rather than a URI.
            mResourceContent = vastResourceHTML.getHTML();
        } else {
            // Any other subclass, or a null argument since instanceof is false for null, leaves
            // the fields null so the checks below throw NullPointerException.
            mType = null;
            mContentType = null;
            mResourceContent = null;
        }
        // These checks also reject a static resource whose creative type is null, or HTML content
        // that is null.
        Preconditions.checkNotNull(mType);
        Preconditions.checkNotNull(mContentType);
        Preconditions.checkNotNull(mResourceContent);
    }

    /**
     * @return MIME content type for this resource
     */
    @Nonnull
    public String getContentType() {
        return mContentType;
    }

    /**
     * @return content for this resource
     */
    @Nonnull
    public String getResourceContent() {
        return mResourceContent;
    }

    /**
     * @return resource type of this resource
     */
    @Nonnull
    public ResourceType getResourceType() {
        return mType;
    }

    @Override
    public String toString() {
        // Leaves out the content, which for HTML resources is the whole markup.
        return MoreObjects.toStringHelper(this.getClass())
                .add("Resource Type", this.getResourceType())
                .add("Content Type", this.getContentType())
                .toString();
    }
}
