package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Xray service api token. */
public enum XRayToken implements NamedEnum {
    /** Xray Android app on mobile device. */
    XRAY_ANDROID_MOBILE_2019_V2("XRAY_ANDROID_MOBILE_2019_V2"),

    /** Xray Android app on mobile device. */
    XRAY_ANDROID_MOBILE_2019_V1("XRAY_ANDROID_MOBILE_2019_V1"),

    ELECTRON("ELECTRON"),

    INCEPTION_LITE_V1("INCEPTION_LITE_V1"),

    POSITRON("POSITRON"),

    /** Inception filmo apps. */
    INCEPTION_LITE_FILMO_PLAYER_V2("INCEPTION_LITE_FILMO_PLAYER_V2"),

    /** Xray Android app on TV device. */
    XRAY_ANDROID_TV_2019_V1("XRAY_ANDROID_TV_2019_V1"),

    /** Xray Android app on TV device. */
    XRAY_ANDROID_TV_2019_V2("XRAY_ANDROID_TV_2019_V2"),

    /** Inception Filmo apps */
    INCEPTION_FILMO_V1("INCEPTION_FILMO_V1"),

    /** Timestone integration for MLB. */
    TIMESTONE_LIVE_MLB("TIMESTONE_LIVE_MLB"),

    /** Used by the inception widget API. */
    INCEPTION_WIDGETS_API("INCEPTION_WIDGETS_API"),

    /** Xray app on web. */
    XRAY_WEB_2019_V1("XRAY_WEB_2019_V1"),

    /** Xray app on web. */
    XRAY_WEB_2019_V2("XRAY_WEB_2019_V2"),

    NEUTRON("NEUTRON"),

    /** Timestone integration for NBA. */
    TIMESTONE_LIVE_NBA("TIMESTONE_LIVE_NBA"),

    PHOTON("PHOTON"),

    /** Inception filmo apps */
    INCEPTION_LITE_FILMO_ETUE_V1("INCEPTION_LITE_FILMO_ETUE_V1"),

    XRAY_3PLR_2019_V1("XRAY_3PLR_2019_V1"),

    /** Inception filmo apps. */
    INCEPTION_LITE_FILMO_V1("INCEPTION_LITE_FILMO_V1"),

    XRAY_3PLR_2019_V2("XRAY_3PLR_2019_V2"),

    /** Inception filmo apps. */
    INCEPTION_LITE_FILMO_V2("INCEPTION_LITE_FILMO_V2"),

    /** Xray load generator. */
    XRAY_EPL_LOAD_GENERATOR("XRAY_EPL_LOAD_GENERATOR"),

    /** Timestone integration for NFL. */
    TIMESTONE_LIVE_NFL("TIMESTONE_LIVE_NFL"),

    /** Xray iOS app on mobile device. */
    XRAY_IOS_MOBILE_2019_V1("XRAY_IOS_MOBILE_2019_V1"),

    /** Xray iOS app on mobile device. */
    XRAY_IOS_MOBILE_2019_V2("XRAY_IOS_MOBILE_2019_V2"),
    ;

    /**
     * Wire string matched by forValue and returned by getValue; each one equals its constant's
     * name.
     */
    private final String strValue;

    XRayToken(final String strVal) {
        this.strValue = strVal;
    }


    /**
     * Linear scan over all constants; a null argument throws NullPointerException, while an
     * unrecognised string returns null instead of throwing.
     */
    public  static XRayToken forValue(final String v) {
        Preconditions.checkNotNull(v);
        for (final XRayToken eVal : XRayToken.values()) {
            if (eVal.strValue.equals(v)) {
              return eVal;
            }
        }

        return null;
    }


    /**
     * Returns the wire string rather than relying on name(), so it stays correct even if a
     * constant is renamed.
     */
    @Override
    public String getValue() {
        return strValue;
    }

}
