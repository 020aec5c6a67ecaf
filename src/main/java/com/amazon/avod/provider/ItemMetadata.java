package com.amazon.avod.provider;

import android.provider.BaseColumns;

/**
 * Column Specification and Mapping for Item Metadata Table
 */
public class ItemMetadata implements BaseColumns {

    /**
     * the unique id for content of this type
     */
    public static final String ASIN = "asin";

    /**
     * Title associated with the asin
     */
    public static final String TITLE = "title";

    /**
     * the time, in milliseconds, when credits begin to roll
     */
    public static final String CREDITS_START_TIME = "credits_start_time_millis";

    /**
     * List of subscription(s) which cover this content
     */
    public static final String SUBSCRIPTION = "subscription";

    /**
     * The url for a hero-style image for this content
     */
    public static final String HERO_IMAGE_URL = "hero_image_url";

    /**
     * the URL for a standard-sized image for this content
     */
    public static final String IMAGE_URL = "image_url";

    /**
     * The url for a 16x9 image for this content
     */
    public static final String IMAGE_URL_16x9 = "image_url_16x9";

    /**
     * The image width in px of default image
     */
    public static final String IMAGE_WIDTH = "image_width";

    /**
     * The image height in px of default image
     */
    public static final String IMAGE_HEIGHT = "image_height";

    /**
     * Synopsis of content
     */
    public static final String SYNOPSIS = "synopsis";

    /**
     * The regulatory rating of the content
     */
    public static final String MPAA_RATING = "regulatoryrating";

    /**
     * The customer review rating of this _content
     */
    public static final String AMAZON_RATING = "amazon_rating";

    /**
     * The number of reviews for this product on Amazon
     */
    public static final String AMAZON_RATING_COUNT = "amazon_rating_count";

    /**
     * The run-time of the content in seconds
     */
    public static final String RUNTIME = "runtime";

    /**
     * The release date of the content
     */
    public static final String RELEASE_DATE = "release_date";

    /**
     * The episode number associated with this content
     */
    public static final String EPISODE_NUMBER = "episode_number";

    /**
     * The season number associated with this content
     */
    public static final String SEASON_NUMBER = "season_number";

    /**
     * The series title associated with this content
     */
    public static final String SERIES_TITLE = "seriestitle";

    /**
     * The season title associated with this content
     */
    public static final String SEASON_TITLE = "seasontitle";

    /**
     * The ASIN for the series associated with this content
     */
    public static final String SERIES_ASIN = "series_asin";

    /**
     * The asin for the season associated with this content
     */
    public static final String SEASON_ASIN = "season_asin";

    /**
     * The url for a hero-style image for the season associated with this content
     */
    public static final String SEASON_HERO_IMAGE_URL = "season_hero_image_url";

    /**
     * time of last watched position for the ASIN associated with this _content
     */
    public static final String WATCHED_POSITION = "watched_position";

    /**
     * The content type for this item.
     */
    public static final String CONTENTTYPE = "contenttype";
    /**
     * Like every constant here, the string is the column name used in projections and selections.
     * The Java name can change freely, but changing the string changes which column is read.
     */
    public static final String FORMAT_TYPE = "formattype";
    public static final String OFFER_TYPE = "offertype";

    /**
     * Transient state to see whether content has captions
     */
    public static final String HAS_CAPTIONS = "has_captions";

    /**
     * If this content is TLR
     */
    public static final String BOUGHT = "in_yvl";

    /**
     * If the rental of this content has been started
     */
    public static final String IS_RENTAL_STARTED = "is_rental_started";

    /**
     * Number of hours in which latest rental agreement expires - the maximum rental expiry period
     */
    public static final String RENTAL_EXPIRY_FROM_START_PERIOD = "rental_expiry_from_start_period";

    /**
     * Indicates that this item is only available to Prime users, regardless of owned entitlements.
     */
    public static final String IS_PRIME_DOWNLOAD = "has_prime_ownership";

    /**
     * Indicates whether a Prime offer is available for this item
     */
    public static final String SHOW_PRIME_EMBLEM = "has_prime_offer";

    /**
     * Indicates whether an HD offer is available for this item
     */
    public static final String SHOW_HD_EMBLEM = "has_hd_offer";

    /**
     * Indicates whether this item is only available to adult users.
     */
    public static final String IS_ADULT_CONTENT = "is_adult_content";

    /**
     * Customer watchlist state
     */
    public static final String WATCHLIST_STATE = "watchlist_state";

    /**
     * URL to download IMDb data
     */
    public static final String IMDB_DATA_URL = "imdb_data_url";

    /**
     * URL to download X-Ray metadata
     */
    public static final String XRAY_DATA_URL = "xray_data_url";

    /**
     * Size of trickplay file, used so customers know approx how much space will be used.
     */
    public static final String PREVIEW_FILE_SIZE = "preview_file_size";

    /**
     * The overall file size of all components of an offer
     */
    public static final String CONTENT_FILE_SIZE = "content_file_size";

    /**
     * Indicates whether the rights are known to be valid for this ASIN. There is a time window where
     * the ownership table may be empty during a new sync cycle.
     */
    public static final String IS_OWNERSHIP_INFO_VALID = "isOwnershipInfoValid";

    /**
     * Indicates whether there is offline content available for this item, even though it might not be owned yet
     */
    public static final String IS_DOWNLOADABLE = "downloadable";

    /**
     * Indicates whether offline content for this item should be instantly playable when downloaded, even if the title is not owned yet
     */
    public static final String IS_CONTENT_AVAILABLE = "is_content_available";

    /**
     * Indicates the lowest available price for an item of this type
     */
    public static final String LOWEST_ITEM_PRICE = "lowest_item_price";

    /**
     * Purchase and rental asins and prices
     */
    public static final String HD_PURCHASE_ASIN = "hd_purchase_asin";
    /**
     * Each price column belongs to the ASIN column just above it. The shared comment above
     * HD_PURCHASE_ASIN covers this whole group, so keep the pairs together when adding another
     * quality or offer kind.
     */
    public static final String HD_PURCHASE_PRICE = "hd_purchase_price";
    public static final String SD_PURCHASE_ASIN = "sd_purchase_asin";
    public static final String SD_PURCHASE_PRICE = "sd_purchase_price";
    public static final String SD_RENTAL_ASIN = "sd_rental_asin";
    public static final String SD_RENTAL_PRICE = "sd_rental_price";
    public static final String HD_RENTAL_ASIN = "hd_rental_asin";
    public static final String HD_RENTAL_PRICE = "hd_rental_price";

    /**
     * Prime offer asin and expiration time
     */
    public static final String PRIME_OFFER_ASIN = "prime_offer_asin";
    /**
     * Goes with PRIME_OFFER_ASIN, under the shared comment above it.
     */
    public static final String PRIME_OFFER_END = "prime_offer_end";

    /**
     * MIME type for CONTENT_URI providing a directory of Item Metadata
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.avod.item";

    /**
     * MIME type for a single Item Metadata item.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.avod.item";
}
