package com.amazon.avod.core.constants;

/**
 * The kinds of watch option whose button labels a title carries ({@code Item.getPlaybackLabels()}). The labels come
 * only from a parcel written by another copy of the app; nothing in the app names a kind, so none is listed here.
 */
@Deprecated
public enum WatchOptionType {
}
