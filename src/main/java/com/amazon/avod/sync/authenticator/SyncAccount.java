package com.amazon.avod.sync.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.framework.R;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides basic retrieval, creation, and deletion of the singleton sync account.
 * Only ever need to create and query the single instance.
 *
 * This class is thread-safe.
 */
public class SyncAccount {
    private static final String ACCOUNT_NAME = "Amazon Video Sync";
    /**
     * Name suffixes run from none up to 9, so at most ten creation attempts are made.
     */
    private static final int MAX_ACCOUNT_NUMBER = 10;
    /**
     * Accounts in this older naming form are deleted before lookup and on removeAllAccounts. They
     * are never reused.
     */
    private static final String PREVIOUS_ACCOUNT_NAME_REGEX = "^InstantVideoSync:[0-9]{1,2}$";
    /**
     * Matches the bare name or the name plus a space and one or two digits, e.g. "Amazon Video
     * Sync" or "Amazon Video Sync 3".
     */
    private static final String ACCOUNT_NAME_REGEX = String.format("^%s( [0-9]{1,2})?$",
            ACCOUNT_NAME);
    private static final Pattern ACCOUNT_NAME_PATTERN = Pattern.compile(ACCOUNT_NAME_REGEX);
    private static final Pattern PREVIOUS_ACCOUNT_NAME_PATTERN = Pattern.
            compile(PREVIOUS_ACCOUNT_NAME_REGEX);

    /**
     * mAccount is read and written only while holding this lock.
     */
    private final Object mAccountLock = new Object();

    private Account mAccount;
    private final Identity mIdentity;
    private final DeviceProperties mDeviceProperties;
    private final SyncServiceConfig mSyncServiceConfig;

    private static final int ACCOUNT_TYPE_ID = R.string.account_type;

    private SyncAccount() {
        this(Identity.getInstance(), DeviceProperties.getInstance(), SyncServiceConfig.getInstance());
    }

    @VisibleForTesting
    SyncAccount(@Nonnull final Identity identity,
                @Nonnull final DeviceProperties deviceProperties,
                @Nonnull final SyncServiceConfig syncServiceConfig) {

        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mSyncServiceConfig = Preconditions.checkNotNull(syncServiceConfig, "syncServiceConfig");
    }

    /**
     * Callers must hold mAccountLock, since this reads the cached mAccount without locking.
     */
    @Nonnull
    private Account createAccountIfNeededInternal(@Nonnull final Context context,
                        @Nonnull final String accountType) throws InitializationException {
        Account account = null;
        // A cached account is returned without checking AccountManager. One removed elsewhere
        // stays cached until removeAllAccounts clears it.
        if (null != mAccount) {
            account = mAccount;
            // Account already created so just return it.
        } else {
            final AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            // Older-format accounts are cleared first, so only current-format names can be found
            // or collide below.
            removeAccounts(accountManager, accountType, PREVIOUS_ACCOUNT_NAME_PATTERN);
            final Optional<Account> existingAccount = this.getAccountInternal(accountManager, accountType);
            if (!existingAccount.isPresent()) {
                // Tries "Amazon Video Sync", then "Amazon Video Sync 1" through "Amazon Video Sync
                // 9".
                for (int accountNumber = 0; accountNumber < MAX_ACCOUNT_NUMBER; accountNumber++) {
                    final String accountName;
                    if (0 == accountNumber) {
                        accountName = ACCOUNT_NAME;
                    } else {
                        accountName = ACCOUNT_NAME + " " + accountNumber;
                    }
                    account = new Account(accountName, accountType);
                    // Attempt to create the account; if it is not allowed we likely ran into an
                    // account with the same name. Step up to the next number and try again (up to some
                    // finite limit). If we can't create an account after that, throw an exception.
                    if (accountManager.addAccountExplicitly(account, null, null)) {
                        DLog.logf("Sync Framework: Created a sync account %s", accountName);
                        break;
                    }
                    // A failure on the last attempt throws. The loop therefore ends only by break
                    // or throw, and account is never null afterwards.
                    if (accountNumber >= MAX_ACCOUNT_NUMBER - 1) {
                        throw new InitializationException(
                                InitializationErrorCode.COULD_NOT_CREATE_SYNC_ACCOUNT,
                                "Failed to get or create Sync Account");
                    }
                }
            } else {
                DLog.logf("Sync Framework: Found sync account %s", existingAccount.get().name);
                account = existingAccount.get();
            }
        }
        return account;
    }

    /**
     * Prefers the exact bare name. Otherwise it returns the first suffixed match in AccountManager
     * order, or absent when none match.
     */
    private Optional<Account> getAccountInternal(@Nonnull final AccountManager accountManager,
                            @Nonnull final String accountType) {
        Account account = null;
        for (final Account currentAccount : accountManager.getAccountsByType(accountType)) {
            // If we find the exact home account name, return it right away.
            if (currentAccount.name.equals(ACCOUNT_NAME)) {
                return Optional.of(currentAccount);
            }

            // Otherwise remember ONE of the secondary accounts we find, but keep looking in case
            // we find the main account.
            if (null == account && ACCOUNT_NAME_PATTERN.matcher(currentAccount.name).find()) {
                account = currentAccount;
            }
        }

        // return account is guaranteed to be the "home" account if it exists or the first secondary account we saw.
        return Optional.fromNullable(account);
    }

    /**
     * @return the singleton {@link SyncAccount} instance.
     */
    public static SyncAccount getInstance() {
        return Holder.INSTANCE;
    }

    private void removeAccounts(@Nonnull final AccountManager accountManager,
                                @Nonnull final String accountType,
                                @Nonnull final Pattern accountNamePattern) {
        for (final Account account : accountManager.getAccountsByType(accountType)) {
            // Only remove accounts whose names match the given pattern.
            if (accountNamePattern.matcher(account.name).find()) {
                DLog.logf("Sync Framework: Attempting to remove account %s", account.name);
                // Passing no callback means the removal result is not awaited. The account may
                // still be listed right after this returns.
                accountManager.removeAccount(account, null, null);
            }
        }
    }

    /**
     * Gets the sync account if it exists for this device. The method will return null until the
     * account has been created using refreshAccount(), which also needs to be called
     * to refresh the sync account if a change in identity is suspected.
     *
     * @return The sync account or null if it hasn't been created or we are waiting for identity/accounts to change.
     */
    @Nullable
    public Account getAccount() {
        synchronized (mAccountLock) {
            return mAccount;
        }
    }

    /**
     * Creates the sync account for the device if it does not already exist. If there is no current user,
     * all sync accounts are removed and this method returns null.
     *
     * @param context The context to use when creating the sync account.
     * @return The sync account or null if unable to create account.
     * @throws InitializationException if account cannot be created
     */
    @Nullable
    public Account refreshAccount(@Nonnull final Context context)
            throws InitializationException {
        Preconditions.checkNotNull(context, "context");

        synchronized (mAccountLock) {
            // With no current user, every sync account is removed and mAccount ends up null.
            if (!mIdentity.getHouseholdInfo().getCurrentUser().isPresent()) {
                // There is no user logged in. So remove whatever we have.
                removeAllAccounts(context);
            } else if (mDeviceProperties.isThirdParty()) {
                // For an inactive third-party user mAccount is left unchanged, so it may still
                // hold an earlier account.
                if (mSyncServiceConfig.isActiveUser()) {
                    mAccount = createAccountIfNeededInternal(context, context.getString(ACCOUNT_TYPE_ID));
                } else {
                    DLog.logf("Sync Framework: inactive user, skip sync account creation");
                }
            } else {
                mAccount = createAccountIfNeededInternal(context, context.getString(ACCOUNT_TYPE_ID));
            }

            // Returned under the lock so the value matches the state just set.
            return mAccount;
        }
    }

    /**
     * Removes ALL sync accounts for the device.
     *
     * @param context The context we are running in.
     */
    public void removeAllAccounts(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");

        synchronized (mAccountLock) {
            final AccountManager accountManager =
                    (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            // Both naming forms are removed, and the cache is cleared so the next refresh looks up
            // or creates again.
            removeAccounts(accountManager, context.getString(ACCOUNT_TYPE_ID), ACCOUNT_NAME_PATTERN);
            removeAccounts(accountManager, context.getString(ACCOUNT_TYPE_ID),
                    PREVIOUS_ACCOUNT_NAME_PATTERN);

            mAccount = null;
        }
    }

    /**
     * Ensures we only construct a single instance of this class
     */
    private static class Holder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, with class
         * initialization guaranteeing a single construction.
         */
        private static final SyncAccount INSTANCE = new SyncAccount();
    }

}
