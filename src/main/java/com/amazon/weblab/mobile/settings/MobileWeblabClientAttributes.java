package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.TooManyRegisteredWeblabsException;
import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.service.MobileWeblabDomain;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MobileWeblabClientAttributes is a container class for MobileWeblab Client Attributes and Weblabs.
 */
public final class MobileWeblabClientAttributes implements
        IMobileWeblabClientAttributes {
    private final static int MAX_NUMBER_OF_ATTRIBUTES = 5;
    public final static int MAX_NUMBER_OF_WEBLABS = 3000;
    private final static Pattern VERSION_REGEX_PATTERN = Pattern
            .compile("^(\\d+\\.)*\\d+$");

    private String mAppName;
    private String mAppVersion;
    private final Map<String, String> mClientAttr;
    private String mIdentifier;
    private MobileWeblabOS mOsName;
    private String mOsVersion;
    private int mPlatformWeblabsCount;
    private final Map<String, String> mWeblabs;
    private MobileWeblabDomain mWeblabDomain;

    /**
     * Creates a copy of a MobileWeblabClientAttributes.
     *
     * @param clientAttr the instance of MobileClientAttributes to be replicated.
     */
    public MobileWeblabClientAttributes(MobileWeblabClientAttributes clientAttr) {
        // Passing the stored fields through the validating constructor checks them again. The
        // domain comes from getDomain.
        this(clientAttr.mIdentifier, clientAttr.mAppName, clientAttr.mAppVersion, clientAttr.mOsName, clientAttr.mOsVersion, clientAttr.getDomain());
        mWeblabs.putAll(clientAttr.mWeblabs);
        mClientAttr.putAll(clientAttr.mClientAttr);
        // Both maps were filled directly, bypassing addWeblab, so the source's platform count must
        // be copied here or platform weblabs would count toward the 3000 cap.
        mPlatformWeblabsCount = clientAttr.mPlatformWeblabsCount;
    }

    /**
     * Creates a copy of the given MobileWeblabClientAttributes and adds the given platform weblabs with their default treatments.
     *
     * @param clientAttributes the MobileWeblabClientAttributes object to be copied.
     * @param weblabsOnClientAttr An array of platform weblabs which will be added to the object.
     */
    public MobileWeblabClientAttributes(
            MobileWeblabClientAttributes clientAttributes, PlatformWeblabs[] weblabsOnClientAttr) {
        this(clientAttributes);
        // Each entry goes through addWeblab, so a platform weblab already in the copy only gets
        // its default treatment and is not counted twice.
        for (PlatformWeblabs weblab : weblabsOnClientAttr) {
            addWeblab(weblab.getWeblabName(), weblab.getDefaultTreatment());
        }
    }

    /**
     * Creates a MobileWeblabClientAttributes object from the given mandatory client attributes.
     *
     * @param identifier the unique identifier for a device.
     * @param appName    the name of the application that is using the MobileWeblab Client Library.
     * @param appVersion the version of the application that is using the MobileWeblab Client Library.
     * @param osName     the name of the platform in which the application runs.
     * @param osVersion  the operating system version running on the device.
     */
    public MobileWeblabClientAttributes(String identifier, String appName,
                                        String appVersion, MobileWeblabOS osName, String osVersion) {
        // Without an explicit domain, MobileWeblabDomain.PROD is used.
        this(identifier, appName, appVersion, osName, osVersion, MobileWeblabDomain.PROD);
    }

    /**
     * Creates a MobileWeblabClientAttributes object from the given mandatory client attributes.
     *
     * @param identifier the unique identifier for a device.
     * @param appName    the name of the application that is using the MobileWeblab Client Library.
     * @param appVersion the version of the application that is using the MobileWeblab Client Library.
     * @param osName     the name of the platform in which the application runs.
     * @param osVersion  the operating system version running on the device.
     * @param mWeblabDomain the domain to be used for evaluating weblabs.
     */
    public MobileWeblabClientAttributes(String identifier, String appName,
                                        String appVersion, MobileWeblabOS osName, String osVersion, MobileWeblabDomain mWeblabDomain) {
        mClientAttr = new HashMap<String, String>();
        // The weblab map is concurrent because replacements in addWeblab write without the lock,
        // and getWeblabs hands out a live view. Client attributes use a plain HashMap.
        mWeblabs = new ConcurrentHashMap<String, String>();
        mPlatformWeblabsCount = 0;

        // The setters run in this order, so with several bad arguments the appVersion error is the
        // one thrown. The domain is stored without any check.
        this.setApplicationVersion(appVersion);
        this.setApplicationName(appName);
        this.setOSName(osName);
        this.setOSVersion(osVersion);
        this.setIdentifier(identifier);
        this.mWeblabDomain = mWeblabDomain;
    }

    /**
     * Creates a MobileWeblabClientAttributes object with the specified optional elements.
     *
     * @param identifier       the unique identifier for a device.
     * @param appName          the name of the application that is using the MobileWeblab Client Library.
     * @param appVersion       the version of the application that is using the MobileWeblab Client Library.
     * @param osName           the name of the platform in which the application runs.
     * @param osVersion        the operating system version running on the device.
     * @param clientAttr       a map of optional client attributes associated to the MobileWeblab.
     * @param mWeblabDomain       The domain to use for this platform evaluation
     * @param weblabsOnClientAttr the weblabs associated to the MobileWeblab.
     */
    public MobileWeblabClientAttributes(String identifier, String appName,
                                        String appVersion, MobileWeblabOS osName, String osVersion,
                                        Map<String, String> clientAttr, MobileWeblabDomain mWeblabDomain,
                                        Map<String, String> weblabsOnClientAttr) {
        this(identifier, appName, appVersion, osName, osVersion, mWeblabDomain);
        // putAll skips the checks in addClientAttribute: no limit of 5, no duplicate, null or
        // empty checks on these entries.
        mClientAttr.putAll(clientAttr);
        // Weblabs, unlike client attributes, go through addWeblab, so the cap and the platform
        // count apply and the cap can throw during construction.
        for (Map.Entry<String, String> e : weblabsOnClientAttr.entrySet())
            addWeblab(e.getKey(), e.getValue());
    }

    /**
     * Linear scan over every PlatformWeblabs value with exact, case-sensitive name matching.
     */
    private boolean isPlatformWeblab(String weblabName) {
        boolean isPlatformWeblab = false;
        for (PlatformWeblabs weblab : PlatformWeblabs.values()) {
            if (weblab.getWeblabName().equals(weblabName)) {
                isPlatformWeblab = true;
                break;
            }
        }
        return isPlatformWeblab;
    }

    private void setApplicationName(String appName) throws IllegalArgumentException {
        // Application Name must be not null
        if (appName == null)
            throw new IllegalArgumentException("appName cannot be null");

        // Application Name must not be empty
        if (appName.isEmpty())
            throw new IllegalArgumentException("appName cannot be empty");

        mAppName = appName;
    }

    private void setApplicationVersion(String appVersion) throws IllegalArgumentException {
        // Application Version must be not null
        if (appVersion == null)
            throw new IllegalArgumentException("appVersion cannot be null");

        // Application Version must not be empty
        if (appVersion.isEmpty())
            throw new IllegalArgumentException("appVersion cannot be empty");

        // Application version must match the regular expression.
        if (!validateVersion(appVersion))
            throw new IllegalArgumentException("appVersion must be in the form of w.x.y.z");

        mAppVersion = appVersion;
    }

    private void setIdentifier(String identifier) {
        // Identifier cannot be null
        if (identifier == null)
            throw new IllegalArgumentException("identifier cannot be null");

        // Identifier cannot be empty
        if (identifier.isEmpty())
            throw new IllegalArgumentException("identifier cannot be empty");

        mIdentifier = identifier;
    }

    private void setOSName(MobileWeblabOS osName) throws IllegalArgumentException {
        // OS name must be not null
        if (osName == null)
            throw new IllegalArgumentException("osName cannot be null");

        mOsName = osName;
    }

    private void setOSVersion(String osVersion) throws IllegalArgumentException {
        // OS Version must be not null
        if (osVersion == null)
            throw new IllegalArgumentException("osVersion cannot be null");

        // OS Version should not be empty
        if (osVersion.isEmpty())
            throw new IllegalArgumentException("osVersion cannot be empty");

        // OS version must match the regular expression.
        if (!validateVersion(osVersion))
            throw new IllegalArgumentException("osVersion must be in the form of w.x.y.z");

        mOsVersion = osVersion;
    }

    /**
     * matches() requires the whole string to fit: "7", "10.2.3" pass; "1.", ".1", "1..2", "v1.0"
     * fail. There is no limit on the number of groups.
     */
    private boolean validateVersion(String str) {
        Matcher matcher = VERSION_REGEX_PATTERN.matcher(str);
        return matcher.matches();
    }

    /**
     * Adds the specified client attribute to the current MobileWeblabClientAttributes object.
     *
     * @param name  the name given to the client attribute.
     * @param value the value given to the client attribute.
     */
    public void addClientAttribute(String name, String value) throws IllegalArgumentException {
        // The name of the attribute cannot be null
        if (name == null)
            throw new IllegalArgumentException("name cannot be null");

        // The name of the attribute cannot be empty
        if (name.isEmpty())
            throw new IllegalArgumentException("name cannot be empty");

        // Client Attribute names must be unique
        if (mClientAttr.containsKey(name))
            throw new IllegalArgumentException("name already exists");

        // The Client Attribute value cannot be null
        if (value == null)
            throw new IllegalArgumentException("value cannot be null");

        // The Client Attribute value cannot be empty
        if (value.isEmpty())
            throw new IllegalArgumentException("value cannot be empty");

        // It is not allowed to have more than 5 Client-Attributes
        if (mClientAttr.size() == MAX_NUMBER_OF_ATTRIBUTES)
            throw new IllegalStateException("Maximum numbers of client attributes have been reached. No aditional attributes can be added");

        // Reached only for a new name with a non-empty value while fewer than 5 attributes are
        // held. A sixth name gets IllegalStateException, not IllegalArgumentException.
        mClientAttr.put(name, value);
    }

    /**
     * Adds the specified weblab to the current MobileWeblabClientAttributes object.
     *
     * @param name  The name given to the Weblab.
     * @param value The default treatment value associated to the Weblab.
     */
    @Override
    public void addWeblab(String name, String value) throws IllegalArgumentException, TooManyRegisteredWeblabsException {
        // The name of the weblab cannot be null
        if (name == null)
            throw new IllegalArgumentException("name cannot be null");

        // The name of the weblab cannot be empty
        if (name.isEmpty())
            throw new IllegalArgumentException("name cannot be empty");

        // The default treatment for the weblab cannot be null
        if (value == null)
            throw new IllegalArgumentException("value cannot be null");

        // The default treatment for the weblab cannot be empty
        if (value.isEmpty())
            throw new IllegalArgumentException("value cannot be empty");

        // It is not allowed to have more than 3000 weblabs registered
        // Platform weblabs don't count towards the limit
        if (mWeblabs.containsKey(name)) {
            // An existing name only has its treatment replaced. This path takes no lock and never
            // changes the limit or the platform count.
            mWeblabs.put(name, value);
        } else {
            // The size check and the put share the instance lock, so two threads adding different
            // new names cannot both pass at size 2999. ConcurrentHashMap alone makes only single
            // calls atomic.
            synchronized (this) {
                if (mWeblabs.containsKey(name)) {
                    mWeblabs.put(name, value);
                    return;
                }
                if (isPlatformWeblab(name))
                    ++mPlatformWeblabsCount;

                // The cap is 3000 plus the number of platform weblabs counted so far. With 2
                // counted, up to 3002 entries fit. The count rises before this check, so a new
                // platform weblab raises its own allowance.
                if (mWeblabs.size() >= (mPlatformWeblabsCount + MAX_NUMBER_OF_WEBLABS))
                    throw new TooManyRegisteredWeblabsException("Maximum number of weblabs has been reached at "
                            + MAX_NUMBER_OF_WEBLABS + ". No aditional weblabs can be added");
                mWeblabs.put(name, value);
            }
        }
    }

    /**
     * The platform count and the domain also take part, so two objects with the same weblabs but
     * different counts are not equal. The maps compare by content regardless of map class.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof MobileWeblabClientAttributes) {
            MobileWeblabClientAttributes other = (MobileWeblabClientAttributes) obj;
            if (other.mAppName.equals(this.mAppName)
                    && other.mAppVersion.equals(this.mAppVersion)
                    && other.mClientAttr.equals(this.mClientAttr)
                    && other.mIdentifier.equals(this.mIdentifier)
                    && other.mOsName.equals(this.mOsName)
                    && other.mOsVersion.equals(this.mOsVersion)
                    && other.mWeblabs.equals(this.mWeblabs)
                    && other.mPlatformWeblabsCount == this.mPlatformWeblabsCount
                    && other.mWeblabDomain == this.mWeblabDomain)
                result = true;
        }
        return result;
    }

    /**
     * Returns the name of the application that is using the MobileWeblab service.
     *
     * @return the name of the application that is using the MobileWeblab Service.
     */
    @Override
    public String getApplicationName() {
        return mAppName;
    }

    /**
     * Returns the version of the application that is using the MobileWeblab service.
     *
     * @return the version of the application that is using the MobileWeblab Service.
     */
    @Override
    public String getApplicationVersion() {
        return mAppVersion;
    }

    /**
     * Returns the non-modifiable map of client attributes associated to the MobileWeblab object.
     *
     * @return the non-modifiable map of client attributes.
     */
    @Override
    public Map<String, String> getClientAttributes() {
        // The view is read-only but live: attributes added later show through it.
        return Collections.unmodifiableMap(mClientAttr);
    }

    /**
     * Returns the Weblab Domain to be used for this platform evaluation
     *
     * @return the Weblab Domain.
     */
    @Override
    public MobileWeblabDomain getDomain() { return mWeblabDomain; }

    /**
     * Returns the unique identifier for the device.
     *
     * @return a string that identifies the device.
     */
    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Returns the OS name that is running the application.
     *
     * @return the OS name that is running the application.
     */
    @Override
    public MobileWeblabOS getOSName() {
        return mOsName;
    }

    /**
     * Returns the OS version that is running on the device.
     *
     * @return the OS version that is running on the device.
     */
    @Override
    public String getOSVersion() {
        return mOsVersion;
    }

    /**
     * Returns the non-modifiable map of weblabs associated to the MobileWeblab object.
     *
     * @return the non-modifiable map of Weblabs. If no Weblabs have been added, it returns an empty map.
     */
    @Override
    public Map<String, String> getWeblabs() {
        // Live read-only view over the concurrent map, so it reflects weblabs added after the
        // call.
        return Collections.unmodifiableMap(mWeblabs);
    }

    @Override
    public int hashCode() {
        int appNameHashCode;
        int appVersionHashCode;
        int attrHashCode;
        int identifierHashCode;
        int osNameHashCode;
        int osVersionHashCode;
        int weblabsHashCode;

        // Constructors reject null for all these fields, so the zero branches are not taken for a
        // constructed object.
        appNameHashCode = mAppName == null ? 0 : mAppName.hashCode();
        appVersionHashCode = mAppVersion == null ? 0 : mAppVersion
                .hashCode();
        attrHashCode = mClientAttr == null ? 0 : mClientAttr.hashCode();
        identifierHashCode = mIdentifier == null ? 0 : mIdentifier.hashCode();
        osNameHashCode = mOsName == null ? 0 : mOsName.hashCode();
        osVersionHashCode = mOsVersion == null ? 0 : mOsVersion.hashCode();
        weblabsHashCode = mWeblabs == null ? 0 : mWeblabs.hashCode();

        final int prime = 31;
        int result = 1;
        result = prime * result + appNameHashCode;
        result = prime * result + appVersionHashCode;
        result = prime * result + attrHashCode;
        result = prime * result + identifierHashCode;
        result = prime * result + osNameHashCode;
        result = prime * result + osVersionHashCode;
        result = prime * result + weblabsHashCode;
        result = prime * result + mPlatformWeblabsCount;
        result = prime * result + mWeblabDomain.hashCode();

        return result;
    }
}
