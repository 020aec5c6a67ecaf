package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nullable;

/**
 * VAST extensions can be dedicated to a given vendor's needs. For example, ad
 * serving companies may include information about the size of a response, and
 * VPAID capabilities of a vendor to enable or limit certain interaction behaviors.
 */
public class VastExtension {
    /**
     * All five fields are optional and may be null.
     */
    private final String mExtensionType;
    private final VastTimeSpan mMinAdLength;
    private final VastExtensionSkipOffset mSkipOffset;
    private final String mTitle;
    private final String mXMLData;

    /**
     * Constructor for VAST extension.
     *
     * @param extensionType A optional VAST extension type, which identifies
     *                      its type independently from the XML subelement. Generally
     *                      this is used to describe custom metadata.
     * @param xmlData A optional valid XML document which falls within the CDATA
     *                tags of the {@link VastExtension} XML element.
     * @param skipOffset An optional absolute offset indicating the time within
     *                   the ad at which an ad may be skipped, with a built in
     *                   skip or close button.
     */
    public VastExtension(
        @Nullable final String extensionType,
        @Nullable final String xmlData,
        @Nullable final VastTimeSpan minAdLength,
        @Nullable final VastExtensionSkipOffset skipOffset,
        @Nullable final String title) {
        // Argument order differs from field order: extensionType, xmlData, minAdLength,
        // skipOffset, title. Both String arguments accept null, so swapping xmlData and title
        // still compiles.
        mExtensionType = extensionType;
        mXMLData = xmlData;
        mMinAdLength = minAdLength;
        mSkipOffset = skipOffset;
        mTitle = title;
    }

    /**
     * @return An optional VAST extension type, which identifies
     *         its type independently from the XML subelement.
     *         Generally this is used to describe custom metadata.
     */
    @Nullable
    public String getExtensionType() {
        return mExtensionType;
    }

    /**
     * Optional minimum ad length. Null when absent.
     */
    @Nullable
    public VastTimeSpan getMinAdLength() {
        return mMinAdLength;
    }

    /**
     * @return An optional absolute offset indicating the time within
     *         the ad at which an ad may be skipped, with a built in
     *         skip or close button.
     */
    @Nullable
    public VastExtensionSkipOffset getSkipOffset() {
        return mSkipOffset;
    }

    /**
     * Optional title. Null when absent.
     */
    @Nullable
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return A optional valid XML document which falls within the CDATA
     *         tags of the {@link VastExtension} XML element.
     */
    @Nullable
    public String getXMLData() {
        return mXMLData;
    }
}
