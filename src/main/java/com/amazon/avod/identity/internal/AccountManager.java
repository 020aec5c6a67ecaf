/*
 * Wraps the device account APIs behind one object whose `initialize` must run before the account
 * methods. `initialize` starts the latch, stores the application context and installs three
 * memoized suppliers, then completes the latch. Each supplier waits for `AVODMAPInit` to finish
 * and builds its `MAPAccountManager`, `MultipleAccountManager` or package mapping only on the
 * first `get()`. Most public methods call `checkInitialized` first and then go through these
 * suppliers. Getters turn empty account ids into null. The UI flows build an options `Bundle`,
 * sometimes adding third-party registration options, and hand it to `MAPAccountManager` with the
 * caller's callback.
 */
package com.amazon.avod.identity.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.amazon.avod.identity.AVODMAPInit;
import com.amazon.avod.identity.IdentityCallbacks;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.api.MultipleAccountManager;
import com.amazon.identity.auth.device.api.SigninOption;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AccountManager {

    /**
     * Assigned in `initialize` and null before it, so every `get()` on it depends on `initialize`
     * having run.
     */
    private Supplier<MAPAccountManager> mMAPAccountManager;

    /**
     * Guards the account methods, which call `checkInitialized` before they use any supplier.
     */
    private final InitializationLatch mInitializationLatch;

    private Supplier<MultipleAccountManager> mMultipleAccountManager;

    /**
     * The mapping for the current package, used both to look up the package's primary account and
     * to set account mappings.
     */
    private Supplier<MultipleAccountManager.PackageMappingType> mPackageMappingType;

    /**
     * Assigned in `initialize`; the suppliers and `getCustomerName` read it later.
     */
    private Context mAppContext;

    /**
     * Profile id passed to `createPrimaryMappingForProfile` when looking up the device primary
     * account.
     */
    private static final int DEVICE_OWNER_ANDROID_ID = 0;

    /**
     * Drops null and empty strings from the registered account set.
     */
    private static final Predicate<String> NON_EMPTY = new Predicate<String>() {

        @Override
        public boolean apply(@Nullable final String input) {
            return !Strings.isNullOrEmpty(input);
        }

    };

    private ThirdPartyAccountManager mThirdPartyAccountManager;

    /**
     * Default constructor
     */
    public AccountManager() {
        // Production wiring: the latch is named after this class and gets a fresh
        // `ThirdPartyAccountManager`.
        this(new InitializationLatch(AccountManager.class.getSimpleName()),
             new ThirdPartyAccountManager());
    }

    /**
     * This method is visible for testing only and should not be used directly
     * 
     * @param initializationLatch
     *            Initialization latch
     * @param thirdPartyAccountManager
     *            ThirdPartyAccountManager
     */
    @VisibleForTesting
    AccountManager(@Nonnull final InitializationLatch initializationLatch,
                   @Nonnull final ThirdPartyAccountManager thirdPartyAccountManager) {
        mInitializationLatch = Preconditions.checkNotNull(initializationLatch, "initializationLatch");
        mThirdPartyAccountManager = Preconditions.checkNotNull(thirdPartyAccountManager, "thirdPartyAccountManager");
    }

    public void confirmCredentialsWithUI(@Nonnull final String accountId,
                                         @Nonnull final Activity activity,
                                         @Nullable final Callback callback) {
        Preconditions.checkNotNull(accountId, "directedId");
        Preconditions.checkNotNull(activity, "activity");
        mInitializationLatch.checkInitialized();

        final Bundle options = new Bundle();

        // The third-party options go in first, so the account id put after them replaces any value
        // under the same key.
        options.putAll(mThirdPartyAccountManager.createRegistrationOptionsBundleFor3P());

        options.putString("com.amazon.dcp.sso.property.account.acctId", accountId);
        mMAPAccountManager.get().authenticateAccountWithUI(activity, SigninOption.WebviewConfirmCredentials, options, callback);
    }

    public void deregisterAccountForID(@Nonnull final String accountDirectedId, @Nullable final Callback callback)
    {
        Preconditions.checkNotNull(accountDirectedId, "directedId");
        mInitializationLatch.checkInitialized();

        mMAPAccountManager.get().deregisterAccount(accountDirectedId, callback);
    }

    public void generatePreAuthorizedLinkCode(@Nonnull final Callback callback) {
        Preconditions.checkNotNull(callback, "callback");
        mInitializationLatch.checkInitialized();

        final Bundle options = new Bundle();

        // The link code is generated for whichever account `getAccount` reports at the moment of
        // the call.
        options.putString("com.amazon.dcp.sso.property.account.acctId", mMAPAccountManager.get().getAccount());
        mMAPAccountManager.get().generatePreAuthorizedLinkCode(options, callback);
    }

    /**
     * @return the cached account id from the MAP's MAPAccountManager.
     */
    @Nullable
    public String getAccountID() {
        mInitializationLatch.checkInitialized();
        final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "AccountManager:getAccountID");
        final String account = mMAPAccountManager.get().getAccount();
        Profiler.endTrace(key);
        // An empty id becomes null, so callers only need to test for null.
        return Strings.emptyToNull(account);
    }

    /**
     * @return {@link ImmutableSet} of all registered accounts.
     */
    @Nonnull
    public ImmutableSet<String> getAllRegisteredAccountIds() {
        mInitializationLatch.checkInitialized();
        final Set<String> allRegisteredAccounts = mMAPAccountManager.get().getAccounts();
        // A null set becomes an empty set, and blanks are removed; for example `{"a", "", "b"}`
        // yields `{"a", "b"}`.
        return allRegisteredAccounts == null ? ImmutableSet.<String> of()
                : ImmutableSet.copyOf(Sets.filter(allRegisteredAccounts, NON_EMPTY));
    }
    
    @Nullable
    public String getDevicePrimaryAccountId() {
        mInitializationLatch.checkInitialized();
        final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "AccountManager:getPrimaryAccountID");
        // Asks for the account mapped as primary for profile 0, then normalizes an empty result to
        // null.
        final String accountID = mMultipleAccountManager.get().getAccountForMapping(
                MultipleAccountManager.PrimaryUserMappingType.createPrimaryMappingForProfile(DEVICE_OWNER_ANDROID_ID));
        Profiler.endTrace(key);
        return Strings.emptyToNull(accountID);
    }

    @Nullable
    public String getPackagePrimaryAccountId() {
        mInitializationLatch.checkInitialized();
        final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "AccountManager:getPackagePrimaryAccountId");
        // Looks up the account mapped to this package, with the primary-user mapping passed as the
        // second argument.
        final String accountID = mMultipleAccountManager.get().getAccountForMapping(mPackageMappingType.get(),
                new MultipleAccountManager.PrimaryUserMappingType()); // use primary as fallback mapping
        Profiler.endTrace(key);
        return Strings.emptyToNull(accountID);
    }

    /**
     * Reads the username attribute synchronously and returns null for a null id or for any of the
     * caught failures. It does not check the latch and uses the context stored by `initialize`.
     */
    public String getCustomerName(@Nullable final String accountId) {
        if (accountId == null) {
            DLog.logf("Cached account id is null");
            return null;
        }

        final CustomerAttributeStore store = CustomerAttributeStore.getInstance(mAppContext);
        // A null callback is passed, so the result is read from the returned future instead.
        final MAPFuture<Bundle> future = store.getAttribute(accountId, "com.amazon.dcp.sso.property.username", (Callback) null);
        try {
            // `future.get()` blocks the calling thread until the attribute store answers.
            return CustomerAttributeStore.getValueOrAttributeDefault(future.get());
        } catch (final MAPCallbackErrorException | InterruptedException | ExecutionException e) {
            DLog.exceptionf(e, "Failed to get customer name.");
        }
        return null;
    }

    public void initialize(@Nonnull final Context context) {
        // The latch starts before any field is assigned, with a 120-second window.
        mInitializationLatch.start(120, TimeUnit.SECONDS);

        mAppContext = Preconditions.checkNotNull(context, "context");

        // `memoize` defers building the manager to the first `get()` and reuses that instance
        // afterwards. The first caller blocks until `AVODMAPInit` is initialized.
        mMAPAccountManager = Suppliers.memoize(new Supplier<MAPAccountManager>() {

            @Override
            public MAPAccountManager get() {
                AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
                final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.INFO, "AccountManager:MAPAccountManager");
                final MAPAccountManager accountManager = new MAPAccountManager(mAppContext);
                Profiler.endTrace(key);
                return accountManager;
            }

        });

        // Built the same way as the `MAPAccountManager` supplier: lazily, once, after
        // `AVODMAPInit` finishes.
        mMultipleAccountManager = Suppliers.memoize(new Supplier<MultipleAccountManager>() {

            @Override
            public MultipleAccountManager get() {
                AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
                final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.INFO,
                        "AccountManager:MultipleAccountManager");
                final MultipleAccountManager multipleAccountManager = new MultipleAccountManager(mAppContext);
                Profiler.endTrace(key);
                return multipleAccountManager;
            }

        });

        // The package mapping is also built lazily and cached, and is shared by
        // `getPackagePrimaryAccountId` and `setAccountMappings`.
        mPackageMappingType = Suppliers.memoize(new Supplier<MultipleAccountManager.PackageMappingType>() {

            @Override
            public MultipleAccountManager.PackageMappingType get() {
                AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
                final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.INFO,
                        "AccountManager:MultipleAccountManager");
                final MultipleAccountManager.PackageMappingType packageMappingType =
                        MultipleAccountManager.PackageMappingType.createCurrentPackageMapping(mAppContext);
                Profiler.endTrace(key);
                return packageMappingType;
            }

        });

        // The latch completes only after all three suppliers are assigned, so code that passes
        // `checkInitialized` sees them non-null.
        mInitializationLatch.complete();
    }

    public void recoverAccountWithUI(@Nonnull final Bundle recoverAccountContext,
                                     @Nonnull final Activity activity,
                                     @Nullable final Callback callback) {
        Preconditions.checkNotNull(recoverAccountContext, "recoverAccountContext");
        Preconditions.checkNotNull(activity, "activity");
        mInitializationLatch.checkInitialized();

        final Bundle options = new Bundle();

        // Recovery always carries the third-party registration options, unlike
        // `registerAccountWithUI`, which adds them only for 3P.
        options.putAll(mThirdPartyAccountManager.createRegistrationOptionsBundleFor3P());

        try {
            // Errors from recovery reach the caller only through the callback. With a null
            // callback, the unsupported case below is silently dropped.
            mMAPAccountManager.get().recoverAccount(activity, recoverAccountContext, options, callback);
        } catch (final NoSuchMethodError e) {
            // The installed MAP lacks recoverAccount; report it as unsupported.
            if (callback != null) {
                callback.onError(
                        IdentityCallbacks.createErrorResult("RecoverAccountNotSupported")
                                .getBundle());
            }
        }
    }

    public void registerAccountWithUI(@Nonnull final Activity activity,
                                      final boolean is3P,
                                      @Nullable final Callback callback) {
        Preconditions.checkNotNull(activity, "activity");
        mInitializationLatch.checkInitialized();

        final Bundle options = new Bundle();
        SigninOption signinOption;
        // 3P sign-in uses the webview option with the third-party options; otherwise
        // `MyAccountSignin` is used without them.
        if (is3P) {
            options.putAll(mThirdPartyAccountManager.createRegistrationOptionsBundleFor3P());
            signinOption = SigninOption.WebviewSignin;
        } else {
            signinOption = SigninOption.MyAccountSignin;
        }

        // Set for both branches, so every account registered here is added as secondary.
        options.putBoolean("com.amazon.dcp.sso.AddAccount.options.AddAsSecondary", true);

        mMAPAccountManager.get().registerAccountWithUI(activity, signinOption, options, callback);
    }

    public boolean setAccountMappings(@Nonnull final String accountId) {
        Preconditions.checkNotNull(accountId, "newAccountId");
        // Maps the account to this package's mapping type and returns the boolean reported by
        // `MultipleAccountManager`.
        return mMultipleAccountManager.get().setAccountMappings(accountId, mPackageMappingType.get());
    }

}
