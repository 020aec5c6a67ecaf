package com.amazon.weblab.mobile.model;

/**
 * This package contains the data model classes used by the Weblab Mobile Client.
 */
interface package_info {}
