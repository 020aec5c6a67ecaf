package com.amazon.weblab.mobile.cache;

/**
 * Package-private interface with no members, declared in the cache package.
 */
interface package_info {

}
