// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.MultipleAccountManager (no registry serves it).
package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Maps the accounts of this device to Android profiles and packages.
 */
public class MultipleAccountManager {

    /**
     * Something an account can be mapped to.
     */
    public abstract static class AccountMappingType {
        abstract String key();
    }

    /**
     * The primary account of an Android profile; without an explicit mapping the device's primary
     * account serves profile 0.
     */
    public static class PrimaryUserMappingType extends AccountMappingType {
        private final int mProfile;

        /** The mapping of the current Android profile. */
        public PrimaryUserMappingType() {
            this(android.os.Process.myUid() / 100000);
        }

        private PrimaryUserMappingType(final int profile) {
            mProfile = profile;
        }

        public static PrimaryUserMappingType createPrimaryMappingForProfile(final int profile) {
            return new PrimaryUserMappingType(profile);
        }

        @Override
        String key() {
            return "primary_user:" + mProfile;
        }

        int getProfile() {
            return mProfile;
        }
    }

    /**
     * The account an application package uses.
     */
    public static class PackageMappingType extends AccountMappingType {
        private final String mPackageName;

        private PackageMappingType(final String packageName) {
            mPackageName = packageName;
        }

        public static PackageMappingType createCurrentPackageMapping(final Context context) {
            return new PackageMappingType(context.getPackageName());
        }

        @Override
        String key() {
            return "package:" + mPackageName;
        }
    }

    private final LocalAccountStore mStore;

    public MultipleAccountManager(final Context context) {
        mStore = LocalAccountStore.get(context);
    }

    /**
     * @return the account of the first mapping that names a registered account, or null.
     */
    public String getAccountForMapping(final AccountMappingType... mappings) {
        for (final AccountMappingType mapping : mappings) {
            String directedId = mStore.getMapping(mapping.key());
            if (directedId == null && mapping instanceof PrimaryUserMappingType
                    && ((PrimaryUserMappingType) mapping).getProfile() == 0) {
                directedId = mStore.getPrimary();
            }
            if (directedId != null) {
                return directedId;
            }
        }
        return null;
    }

    /**
     * Maps a registered account to each given mapping.
     *
     * @return false if the account is not registered on this device
     */
    public boolean setAccountMappings(final String directedId, final AccountMappingType... mappings) {
        if (!mStore.isRegistered(directedId)) {
            return false;
        }
        for (final AccountMappingType mapping : mappings) {
            mStore.setMapping(mapping.key(), directedId);
        }
        return true;
    }
}
