package com.amazon.weblab.mobile;

/**
 * Package-private interface with no members, declared in this package.
 */
interface package_info {

}
