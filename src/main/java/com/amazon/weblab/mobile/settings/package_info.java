/*
 * Declares only an empty package-private interface with no members.
 */
package com.amazon.weblab.mobile.settings;

interface package_info {}
