package com.amazon.avod.profile.model;

import javax.annotation.Nonnull;

/**
 * The age group a profile is for. Sent to and read from the profile service by name.
 */
public enum ProfileAgeGroup {
    ADULT,
    TEEN,
    CHILD;

    /**
     * @return the value the profile service uses for this age group
     */
    @Nonnull
    public String getValue() {
        return name();
    }
}
