package com.amazon.avod.perf;

/**
 * Commonly used {@link Extra} names for our V2 Activities. The {@link com.amazon.avod.perf.Extra} class is a way to
 * differentiate among various marks (ie: ScreenChange onPageLoad from Homescreen vs ScreenChange from SearchResult).
 *
 * The static String values of these Extras will be reported in our Metrics. We DO NOT want to change the
 * values of these Extras as it will ruin the consistency of any metrics we've previously recorded with
 * the old, changed value.
 */
public final class ActivityExtras {
    /**
     * These instances are matched by reference in Conditional, so code must use these shared
     * constants. A new Extra with the same name would not match.
     */
    public static final Extra HOMESCREEN = new Extra("HOMESCREEN");
    public static final Extra LANDING_PAGE = new Extra("LANDING_PAGE");
    public static final Extra DETAIL = new Extra("DETAIL");
    public static final Extra CAST_DETAIL = new Extra("CAST_DETAIL");
    public static final Extra SEARCH = new Extra("SEARCH");
    public static final Extra BROWSE = new Extra("BROWSE");
    public static final Extra WATCHLIST_LIST = new Extra("WATCHLIST_LIST");
    public static final Extra LIBRARY_LIST = new Extra("LIBRARY_LIST");
    public static final Extra DOWNLOADS_LANDING = new Extra("DOWNLOADS_LANDING");
    public static final Extra DOWNLOADS_EPISODE = new Extra("DOWNLOADS_EPISODE");
    public static final Extra PLAYBACK = new Extra("PLAYBACK");
    public static final Extra PRIME_SIGN_UP = new Extra("PRIME_SIGN_UP");
    /**
     * The reported value is "SIGN_UP", not the constant's name. Renaming the constant keeps
     * metrics unchanged; changing the string breaks them.
     */
    public static final Extra WEB_VIEW_SIGN_UP = new Extra("SIGN_UP");
    public static final Extra APP_UPDATE_WEB_VIEW = new Extra("APP_UPDATE_WEB_VIEW");
    public static final Extra LAUNCH_SCREENS = new Extra("LAUNCH_SCREENS");
    public static final Extra VIDEO_LAUNCH_SCREEN = new Extra("VIDEO_LAUNCH_SCREEN");
    public static final Extra VIDEO_ROLLS = new Extra("VIDEO_ROLLS");
    public static final Extra VIDEO_WIZARD = new Extra("VIDEO_WIZARD");
    public static final Extra SEARCH_QUERY = new Extra("SEARCH_QUERY");
    public static final Extra PROFILE_CREATION = new Extra("PROFILE_CREATION");
    public static final Extra PROFILE_MANAGER = new Extra("PROFILE_MANAGER");
    public static final Extra PROFILE_EDIT = new Extra("PROFILE_EDIT");
    public static final Extra DEBUG_SETTINGS = new Extra("DEBUG_SETTINGS");
    public static final Extra FOLLOWING_SELECTOR = new Extra("FOLLOWING_SELECTOR");
    public static final Extra FOLLOWING = new Extra("FOLLOWING");
}
