package com.amazon.avod.sdk;

import android.net.Uri;

/**
 * This class represents a button that will be shown within the AIV Home and Detail pages.
 * <p>Each instance of the button will have:
 * <ul>
 * <li>Position (enum {@link AivLauncherButtonPosition})</li>
 * <li>Icon uri (ex: "/mnt/sdcard/icons_hd/doggie.png")</li>
 * <li>Button title</li>
 * <li>{@link android.content.Intent} uri to be invoked upon each button clicked (ex:"content://mychannelid")</li>
 * </ul>
 */
public class AivLauncherButton {
    /** Immutable after creation */
    private final AivLauncherButtonPosition mButtonPosition;

    /**
     * Position is the only stored state; null is rejected.
     */
    public AivLauncherButton(AivLauncherButtonPosition position) {
        if(position == null) {
            throw new IllegalArgumentException("position can't be null");
        }
        mButtonPosition = position;
    }

    /**
     * Returns the action as a URI that will be executed if
     * the button is clicked
     * @return the action URI, null by default
     */
    public Uri getAction() {
        // Default is null. The class is not final, so a subclass can return its own action; the
        // title and icon getters work the same way.
        return null;
    }

    /**
     * Returns the button title
     * @return title of the button, empty by default
     */
    public String getButtonTitle() {
        return "";
    }

    /**
     * Returns the uri of the icon image to be displayed
     * @return icon image uri, null by default
     */
    public Uri getIconUri() {
        return null;
    }

    /**
     * Returns the position of the button
     * @return position of the button
     */
    public AivLauncherButtonPosition getPosition() {
        return mButtonPosition;
    }
}
