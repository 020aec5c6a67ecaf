package com.amazon.avod.identity;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;

/**
 * Leftover marketplace helpers.
 *
 * @deprecated this class should only be used in contexts where marketplace is relevant.
 */
@Deprecated
public class Marketplace {

    /** For JP mismatch account checking */
    private static final String JP_ACCOUNT_POOL = "AmazonJP";
    private static final String JP_MARKETPLACE_ID = "A1VC38T7YXB528";
    private static final String CHILD_ACCOUNT_POOL = "ChildAccountPool";

    /** Configuration */
    private static final LegacyMarketplaceConfig LEGACY_CONFIG = new LegacyMarketplaceConfig();

    private Marketplace() {
        // Static class
    }

    /**
     * Checks if an account pool (AmazonJP) does not match the PFM, and if so throws an exception.
     *
     * @throws InitializationException if account pool does not match PFM
     */
    public static void checkJpAccountPoolPfmMatch(@Nonnull final Users.MarketplaceInfo marketplace)
            throws InitializationException {
        // Check for marketplace mismatch cases, as we'll be declaring them unknown.
        if (LEGACY_CONFIG.isJpMismatchCheckEnabled()) {
            // The account pool is compared ignoring case, while the PFM id must match exactly.
            final boolean accountPoolJp = JP_ACCOUNT_POOL.equalsIgnoreCase(marketplace.mAccountPool);
            final boolean marketplaceJp = JP_MARKETPLACE_ID.equals(marketplace.mPfmId);
            // The mismatch holds when exactly one side is JP. For example, pool "AmazonJP" with
            // any other PFM id, or the JP PFM id with a pool other than "AmazonJP".
            final boolean mismatch = accountPoolJp != marketplaceJp;

            // Empty and child account pools are not treated as a mismatch.
            if (!Strings.isNullOrEmpty(marketplace.mAccountPool)
                    && mismatch
                    && !CHILD_ACCOUNT_POOL.equals(marketplace.mAccountPool)) {
                // Thrown only when the check is enabled, the pool is non-empty, the pool is not
                // exactly "ChildAccountPool" (case-sensitive), and the two sides disagree.
                throw new InitializationException(InitializationErrorCode.UNKNOWN_MARKETPLACE_FOR_USER,
                        String.format("Account pool mismatch! AccountPool is %s; PfmId is %s",
                                marketplace.mAccountPool, marketplace.mPfmId));
            }
        }
    }

    /** Configurability for accessing legacy marketplace functionality  */
    private static class LegacyMarketplaceConfig extends ServerConfigBase {
        /**
         * Defaults to true, so the JP mismatch check runs unless server configuration turns it
         * off.
         */
        private final ConfigurationValue<Boolean> mIsJpMismatchCheckEnabled
                = newBooleanConfigValue("isJpMismatchCheckEnabled", true);

        public boolean isJpMismatchCheckEnabled() {
            return mIsJpMismatchCheckEnabled.getValue();
        }
    }
}
