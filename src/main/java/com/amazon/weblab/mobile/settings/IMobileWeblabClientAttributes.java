package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.TooManyRegisteredWeblabsException;
import com.amazon.weblab.mobile.service.MobileWeblabDomain;

import java.util.Map;

/**
 * What a weblab client tells the service about itself, and the weblabs it registers with their
 * default treatments.
 */
public interface IMobileWeblabClientAttributes {
    void addWeblab(String name, String value) throws IllegalArgumentException, TooManyRegisteredWeblabsException;

    String getApplicationName();

    String getApplicationVersion();

    Map<String, String> getClientAttributes();

    MobileWeblabDomain getDomain();

    /**
     * @return the identifier of the client, used for its files and metrics
     */
    String getIdentifier();

    MobileWeblabOS getOSName();

    String getOSVersion();

    /**
     * @return the registered weblabs, by name, with their default treatments
     */
    Map<String, String> getWeblabs();
}
