/*
 * Empty package-level marker interface that declares no members.
 */
package com.amazon.weblab.mobile.service;

interface package_info {
}
