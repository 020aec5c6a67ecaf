package com.amazon.avod.perf;

/**
 * The {@link Extra}s that say how a cached page's fetch was served.
 */
public final class CacheExtras {
    /** Served from the cache. */
    public static final Extra CACHE_HIT = new Extra("CACHE_HIT");
    /** Partly served from the cache while the rest is fetched. */
    public static final Extra PARTIAL_HIT = new Extra("PARTIAL_HIT");
    /** Fetched from the network. */
    public static final Extra CACHE_MISS = new Extra("CACHE_MISS");

    private CacheExtras() {
    }
}
