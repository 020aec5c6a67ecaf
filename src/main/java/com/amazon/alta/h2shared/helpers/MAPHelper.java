package com.amazon.alta.h2shared.helpers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.amazon.alta.h2shared.models.AmazonUser;
import com.amazon.alta.h2shared.models.HouseholdRole;
import com.amazon.alta.h2shared.models.ServiceEndpoint;
import com.amazon.alta.h2shared.models.ServiceMarketplace;
import com.amazon.alta.h2shared.models.ServiceStage;
import com.amazon.alta.h2shared.models.TokenType;
import com.amazon.alta.h2shared.utils.Utils;
import com.amazon.identity.auth.device.api.CustomerAttributeKeys;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.DefaultCallback;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MultipleAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.identity.auth.device.api.SigninOption;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Model class for managing interactions with the MAP frameworks
 */
public class MAPHelper {
    /**
     * Class TAG for logging
     */
    private static final String TAG = Utils.getTag(MAPHelper.class);

    /**
     * A timeout for .gets on MAP Futures
     */
    private static final long MAP_TIMEOUT = 5;

    /**
     * Timeout Units for MAP_TIMEOUT
     */
    private static final TimeUnit MAP_TIMEOUT_UNIT = TimeUnit.SECONDS;

    /**
     * A timeout for .gets on MAP registration Futures
     */
    private static final long MAP_REGISTRATION_TIMEOUT = 100;

    /**
     * A reference to the MAPAccountManager instance.
     */
    private final MAPAccountManager mMAPAccountManager;

    /**
     * A reference to the MultipleAccountManager instance.
     */
    private final MultipleAccountManager mMultipleAccountManager;

    /**
     * A reference to the CustomerAttributeStore instance.
     */
    private final CustomerAttributeStore mCustomerAttributeStore;

    /**
     * Takes the three MAP components from the caller instead of creating them, so every call in
     * this class goes through the supplied instances.
     */
    public MAPHelper(final MAPAccountManager mapAccountManager,
                     final MultipleAccountManager multipleAccountManager,
                     final CustomerAttributeStore customerAttributeStore) {
        this.mMAPAccountManager = mapAccountManager;
        this.mMultipleAccountManager = multipleAccountManager;
        this.mCustomerAttributeStore = customerAttributeStore;
    }

    /**
     * Retrieves an error code from a given mapErrorBundle
     *
     * @param mapCallbackErrorException Exception containing an error bundle
     * @return error code, which is null if no error code was specified
     */
    private Integer getMAPErrorCode(final MAPCallbackErrorException mapCallbackErrorException) {
        final Bundle mapErrorBundle = mapCallbackErrorException.getErrorBundle();
        final String mapErrorCodeKey = "com.amazon.dcp.sso.ErrorCode";
        Integer errorCode = null;
        // Checked first because Bundle.getInt returns 0 for a missing key, which could not be told
        // apart from a real code 0; absence is reported as null instead.
        if (mapErrorBundle.containsKey(mapErrorCodeKey)) {
            errorCode = mapErrorBundle.getInt(mapErrorCodeKey);
        }
        return errorCode;
    }

    /**
     * Registers an account using {@link MAPAccountManager}'s registerAccount API. This
     * method enforces a synchronous flow around registration.
     * If the method's future doesn't return a registered Alta account within
     * {@link #MAP_REGISTRATION_TIMEOUT} {@link #MAP_TIMEOUT_UNIT}, the method will
     * timeout.
     *
     * @param user A user model object.
     * @param regType The type of registration to be performed.
     * @param extras A Bundle indicating extras to be used in registration. It must be
     *               populated correctly according to the regType parameter.
     * @return The directedId of the registered user. This may return a null value if the
     * registration was unsuccessful or if the directedId was not set for the user.
     * @throws TimeoutException In case the method's future doesn't complete in
     *                          {@link #MAP_REGISTRATION_TIMEOUT} {@link #MAP_TIMEOUT_UNIT}
     *                          time.
     */
    private String registerAccount(final AmazonUser user,
                                   final RegistrationType regType,
                                   final Bundle extras)
            throws TimeoutException {

        // Start time is taken before the marketplace lookup, so the logged duration covers the
        // whole method, not only the MAP call.
        long startTime = System.currentTimeMillis();
        Log.i(TAG, Thread.currentThread().getName() + " - registerAccount (user=" + user + ", regType=" + regType + ").");

        String directedId = null;
        // Read from the account mapped to Android profile 0. If there is none, MAP is never called
        // and the method returns null.
        String marketplace = getMarketplaceId();
        ServiceMarketplace serviceMarketplace = null;
        String amazonDomain = null;

        final String keyMAPErrorCode = "com.amazon.dcp.sso.ErrorCode";
        final String keyMAPDirectedId = "com.amazon.dcp.sso.property.account.acctId";

        if (marketplace != null) {
            serviceMarketplace = ServiceMarketplace.getMarketplace(marketplace);
            if (serviceMarketplace != ServiceMarketplace.NA) {
                amazonDomain = "www." + ServiceEndpoint.getEndpoint(ServiceStage.PROD, serviceMarketplace).getDomain();
                String keyAddAccountAmazonDomain = "com.amazon.identity.ap.domain";
                extras.putString(keyAddAccountAmazonDomain, amazonDomain);
                Log.i(TAG, "Adding KEY_ADD_ACCOUNT_AMAZON_DOMAIN extra to registration request: " + amazonDomain);
            }

            try {
                // Blocks the calling thread for up to MAP_REGISTRATION_TIMEOUT units, which is 100
                // seconds.
                Bundle mapResponseBundle = mMAPAccountManager.registerAccount(regType, extras, null)
                        .get(MAP_REGISTRATION_TIMEOUT, MAP_TIMEOUT_UNIT);
                long endTime = System.currentTimeMillis();
                Log.i(TAG, Thread.currentThread().getName() + " - registerAccount finished in "
                        + (endTime - startTime) + "ms.");
                // An error code in a normal result takes precedence over any directedId present,
                // and either case yields null.
                if (mapResponseBundle.containsKey(keyMAPErrorCode)) {
                    Log.e(TAG, "MAP returned an error code: " + mapResponseBundle.get(keyMAPErrorCode));
                } else if (!mapResponseBundle.containsKey(keyMAPDirectedId)) {
                    Log.e(TAG, "MAP returned without a directedId.");
                } else {
                    directedId = mapResponseBundle.getString(keyMAPDirectedId);

                    // An empty id is turned into null, so callers only need to test for null.
                    if (Utils.isNullOrEmpty(directedId)) {
                        Log.e(TAG, "MAP returned with a null or empty directedId.");
                        directedId = null;
                    } else {
                        // The role is stored as ADULT or CHILD. If it cannot be written, the call
                        // reports failure with null even though MAP has already registered the
                        // account.
                        final String role = user.getRole().isAdult() ? HouseholdRole.ADULT.toString() : HouseholdRole.CHILD.toString();
                        if (!setAttribute(directedId, MAPAttribute.ROLE, role)) {
                            Log.e(TAG, "Failed to set MAP attribute.");
                            directedId = null;
                        }
                    }
                }
                return directedId;
            } catch (MAPCallbackErrorException ex) {
                // handle a case where the account is already registered
                final Integer errorCode = getMAPErrorCode(ex);
                if (errorCode != null) {
                    final MAPAccountManager.RegistrationError error = MAPAccountManager.RegistrationError.fromValue(errorCode);
                    if (error == MAPAccountManager.RegistrationError.ACCOUNT_ALREADY_EXISTS) {
                        final Bundle mapErrorBundle = ex.getErrorBundle();
                        if (mapErrorBundle.containsKey(keyMAPDirectedId)) {
                            directedId = mapErrorBundle.getString(keyMAPDirectedId);

                            if (Utils.isNullOrEmpty(directedId)) {
                                Log.e(TAG, "MAP said account already registered but returned with a null or empty directedId.");
                                return null;
                            }

                            final String role = user.getRole().isAdult() ? HouseholdRole.ADULT.toString() : HouseholdRole.CHILD.toString();
                            if (!setAttribute(directedId, MAPAttribute.ROLE, role)) {
                                Log.e(TAG, "Failed to set MAP attribute.");
                                return null;
                            } else {
                                long endTime = System.currentTimeMillis();
                                Log.i(TAG, Thread.currentThread().getName() + " - registerAccount finished in "
                                        + (endTime - startTime) + "ms.");
                                return directedId;
                            }
                        }
                    }
                    // Reached when the error is anything other than ACCOUNT_ALREADY_EXISTS, or
                    // when that error arrives without a directedId.
                    Log.e(TAG, "MAPCallbackErrorException occurred while calling registerAccount: " +
                            "RegistrationError=" + error.toString(), ex);
                } else {
                    Log.e(TAG, "MAPCallbackErrorException occurred while calling registerAccount: " +
                            "errorCode=UNKNOWN", ex);
                }
            } catch (TimeoutException ex) {
                // Must stay ahead of the catch for Exception, which would otherwise swallow it;
                // this is the only failure that reaches the caller instead of returning null.
                throw ex;
            } catch (Exception ex) {
                Log.e(TAG, "Exception occurred while calling registerAccount.", ex);
            }
            // Every failure path that does not return early ends here.
            directedId = null;
        }
        return directedId;
    }

    /**
     * Authenticate a user based on a username and password
     * @param username username credential to validate against
     * @param password password credential to validate against
     * @return the directedId if authentication succeeds, null if not
     */
    public String authenticateUser(final String username, final String password) {
        /* Authenticate the account */
        final Bundle mapAuthentication = new Bundle();
        // These key strings match Android AccountManager's account-name and password keys.
        mapAuthentication.putString("authAccount", username);
        mapAuthentication.putString("password", password);

        // The MAP call runs on a background task, but the caller then waits on get() without a
        // timeout. The method is therefore synchronous and waits as long as MAP does.
        final AsyncTask<Void, Void, String> authenticateUserTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(final Void... params) {
                    try {
                        final Bundle resultBundle = mMAPAccountManager.authenticateAccount(mapAuthentication, null).get();
                        // A result without the id key gives null here, which is reported as a
                        // failure below.
                        final String directedId = resultBundle.getString("com.amazon.dcp.sso.property.account.acctId");
                        return directedId;
                    } catch (MAPCallbackErrorException ex) {
                        Integer errorCode = getMAPErrorCode(ex);
                        if (errorCode != null) {
                            Log.e(TAG, "MAPCallbackErrorException occurred while calling authenticateUser: " +
                                    "errorCode=" + errorCode, ex);
                        } else {
                            Log.e(TAG, "MAPCallbackErrorException occurred while calling authenticateUser: " +
                                    "errorCode=UNKNOWN", ex);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception occurred while calling authenticateUser.", ex);
                    }

                    return null;
                }
            };

        // The thread-pool executor keeps this task from queuing behind other AsyncTasks on the
        // default serial executor.
        authenticateUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String directedId = null;

        try {
            directedId = authenticateUserTask.get();
            // An empty directedId is handled the same way as a failed authentication.
            if (Utils.isNotEmpty(directedId)) {
                return directedId;
            }
        } catch (final InterruptedException e) {
            Log.e(TAG, "InterruptedException occurred while calling authenticateUser.");
        } catch (final ExecutionException e) {
            Log.e(TAG, "ExecutionException occurred while calling authenticateUser.");
        }

        Log.e(TAG, "Could not retrieve directedId from authenticateUser.");
        return null;
    }

    /**
     * De-register a user against MAP
     * @param directedId the ID of the user to be deregistered
     * @return true if successful, false if an exception occurred
     */
    public boolean deregisterAccount(final String directedId) {
        long startTime = System.currentTimeMillis();
        Log.i(TAG, Thread.currentThread().getName() + " - deregisterAccount (" + "directedId=" + directedId + ")");

        try {
            // The result bundle is ignored, and any completion without an exception counts as
            // success. Unlike registration, a timeout is caught below and returns false rather
            // than propagating.
            mMAPAccountManager.deregisterAccount(directedId, null).get(MAP_REGISTRATION_TIMEOUT, MAP_TIMEOUT_UNIT);
            long endTime = System.currentTimeMillis();
            Log.i(TAG, Thread.currentThread().getName() + " - deregisterAccount finished in "
                    + (endTime - startTime) + "ms.");
            return true;
        } catch (MAPCallbackErrorException ex) {
            Integer errorCode = getMAPErrorCode(ex);
            Log.e(TAG, "MAPCallbackErrorException occurred while calling deregisterAccount: " +
                    "directedId=" + directedId + ", errorCode=" + errorCode, ex);
        } catch (Exception ex) {
            Log.e(TAG, "Exception occurred while calling deregisterAccount: " +
                      "directedId=" + directedId, ex);
        }

        return false;
    }

    /**
     * If the device is not registered with Amazon, a signin panel will be shown on the
     * provided Activity and the provided DefaultCallback will receive the result of the
     * registration.
     *
     * If the device is already registered, nothing is done.
     *
     * @param activity The Activity from which the sign in panel will be displayed.
     * @param callback The DefaultCallback, which will notify the caller as to the status of the
     *                 operation.
     */
    public void ensureDeviceRegistration(final Activity activity,
                                         final DefaultCallback callback) {
        // When the device is already registered, the callback is never invoked.
        if (!mMAPAccountManager.isDeviceRegistered()) {
            Log.i(TAG, "Using MAPAccountManager to invoke registration with UI.");
            // Does not block; the outcome arrives only through the callback.
            mMAPAccountManager.registerAccountWithUI(activity,
                    SigninOption.MyAccountSignin,
                    null,
                    callback);
        }
    }

    /**
     * @return directedId of the primary user's user account.
     */
    public String getAccount() {
        return mMAPAccountManager.getAccount();
    }

    /**
     * @return Set of directedIds of all MAP accounts.
     */
    public Set<String> getAccounts() {
        return mMAPAccountManager.getAccounts();
    }

    /**
     * Obtain the directedId of the account associated with a given Android profile.
     *
     * @param androidId The target Android profile's identifier.
     * @return The resulting directedId, which can be null.
     */
    public String getAndroidAccountMapping(Integer androidId) {
        // Returns the account mapped to the given Android profile, which may be null when no
        // mapping exists.
        final MultipleAccountManager.PrimaryUserMappingType mapping =
                MultipleAccountManager.PrimaryUserMappingType.createPrimaryMappingForProfile(androidId);
        return mMultipleAccountManager.getAccountForMapping(mapping);
    }

    /**
     * @return the current MAP user's country of residence.
     */
    public String getCountryOfResidence() {
        // Profile 0 is Android's primary user. This lookup, along with device type and
        // marketplace, reads that account no matter which profile is calling.
        final String account = getAndroidAccountMapping(0);

        if (Utils.isNullOrEmpty(account)) {
            return null;
        }

        // Applies the attribute default, unlike getDeviceType and getName, which read "value_key"
        // directly.
        return CustomerAttributeStore.getValueOrAttributeDefault(mCustomerAttributeStore.peekAttribute(
                account, "COR"));
    }

    /**
     * @return the current MAP user's device type.
     */
    public String getDeviceType() {
        final String account = getAndroidAccountMapping(0);

        if (Utils.isNullOrEmpty(account)) {
            return null;
        }

        // Reads the raw value, so no attribute default is applied.
        Bundle attributeBundle = mCustomerAttributeStore.peekAttribute(account, "com.amazon.dcp.sso.token.devicedevicetype");
        return attributeBundle.getString("value_key");
    }

    /**
     * @return the current MAP user's marketplace.
     */
    public String getMarketplaceId() {
        final String account = getAndroidAccountMapping(0);

        if (Utils.isNullOrEmpty(account)) {
            return null;
        }

        // registerAccount depends on this value. When there is no profile 0 account or no value,
        // registration is skipped.
        return CustomerAttributeStore.getValueOrAttributeDefault(mCustomerAttributeStore.peekAttribute(
                account, "PFM"));
    }

    /**
     * Returns the name associated with the directedId.
     *
     * @param directedId associated with the name desired.
     * @return String name of the user (any), mapped to directedId, or null.
     */
    public String getName(String directedId) {
        // Null or empty ids return null without querying the attribute store.
        if (Utils.isNullOrEmpty(directedId)) {
            return null;
        }

        Bundle attributeBundle = mCustomerAttributeStore.peekAttribute(directedId, "com.amazon.dcp.sso.property.username");

        return attributeBundle.getString("value_key");
    }

    /**
     * Queries MAPAccountManager for registration state of the given directedId.
     *
     * @param directedId
     * @return true if the directedId registered with MAP, false otherwise.
     */
    public boolean isAccountRegistered(final String directedId) {
        // Null or empty ids are reported as unregistered without asking MAP.
        if (Utils.isNullOrEmpty(directedId)) {
            return false;
        }

        return mMAPAccountManager.isAccountRegistered(directedId);
    }

    /**
     * Registers a user with the map with a username and password combination.
     *
     * @param user AmazonUser object for the user being registered.
     * @return directedId of the registered user, if successful, null if not.
     * @throws TimeoutException If the registration doesn't finish in {@link #MAP_REGISTRATION_TIMEOUT}
     * {@link #MAP_TIMEOUT_UNIT} time.
     */
    public String registerAccountWithCredentials(final AmazonUser user,
                                                             final String username,
                                                             final String password)
            throws TimeoutException {
        String directedId = null;

        final Bundle loginDetails = new Bundle();
        // Every registration path in this class sets the secondary-account option and maps the
        // account to the user's Android profile through "profile_mapping".
        loginDetails.putBoolean("com.amazon.dcp.sso.AddAccount.options.AddAsSecondary", true);
        loginDetails.putString("authAccount", username);
        loginDetails.putString("password", password);
        loginDetails.putInt("profile_mapping", user.getAndroidId());
        directedId = registerAccount(user, RegistrationType.WITH_LOGIN_CREDENTIALS, loginDetails);

        return directedId;
    }

    /**
     * Registers a user with the MAP using a token.
     *
     * @param user AmazonUser object for the user being registered.
     * @param token String token.
     * @param tokenType The type of the token being passed.
     * @return directedId of the registered user, if successful, null if not.
     * @throws TimeoutException If the registration doesn't finish in {@link #MAP_REGISTRATION_TIMEOUT}
     * {@link #MAP_TIMEOUT_UNIT} time.
     */
    public String registerAccountWithToken(final AmazonUser user,
                                                             final String token,
                                                             final TokenType tokenType)
            throws TimeoutException {
        String directedId = null;
        final Bundle loginDetails = new Bundle();
        loginDetails.putBoolean("com.amazon.dcp.sso.AddAccount.options.AddAsSecondary", true);
        loginDetails.putInt("profile_mapping", user.getAndroidId());

        // Only AT_MAIN and ACCESS are handled. Any other value, including null, logs an error and
        // returns null without contacting MAP, and no TimeoutException is possible on that path.
        if (tokenType == TokenType.AT_MAIN) {
            loginDetails.putString("com.amazon.dcp.sso.AddAccount.options.ATMain", token);
            directedId = registerAccount(user, RegistrationType.FROM_ATMAIN, loginDetails);
        } else if (tokenType == TokenType.ACCESS) {
            loginDetails.putString("com.amazon.dcp.sso.AddAccount.options.AccessToken", token);
            directedId = registerAccount(user, RegistrationType.FROM_ACCESS_TOKEN, loginDetails);
        } else {
            Log.e(TAG, "Unrecognized token type.");
        }

        return directedId;
    }

    /**
     * Registers an account using a delegate user account. An 'account' here refers to the
     * specific user acting as the delegate for the delegatee account.
     * @param delegateeAccountid The MAP directed id of the primary account.
     * @param user The AmazonUser model representing the profile that will be linked to delegateeAccountid.
     * @return The directed id of the user registered.
     * @throws TimeoutException If the registration doesn't finish in {@link #MAP_REGISTRATION_TIMEOUT}
     * {@link #MAP_TIMEOUT_UNIT} time.
     */
    public String registerDelegatedAccount(final String delegateeAccountid, final AmazonUser user)
            throws TimeoutException {
        // Returns the directedId if success (non-null)
        final Bundle bundleToReturn = new Bundle();

        bundleToReturn.putBoolean("com.amazon.dcp.sso.AddAccount.options.AddAsSecondary", true);
        // The primary account is passed as the delegatee, and the user's own directedId goes under
        // the account-id key.
        bundleToReturn.putString("com.amazon.dcp.sso.property.account.delegateeaccount", delegateeAccountid);
        bundleToReturn.putString("com.amazon.dcp.sso.property.account.acctId", user.getDirectedId());
        bundleToReturn.putInt("profile_mapping", user.getAndroidId());

        // Shares registerAccount's handling, so an existing account with a returned id is also
        // treated as success here.
        final String result = registerAccount(user, RegistrationType.REGISTER_DELEGATED_ACCOUNT, bundleToReturn);
        return result;
    }

    /**
     * Sets a MAP attribute for the user account.
     *
     * @param directedId the id of the user who's attribute we're interested in changing.
     * @param attribute the MAPAttribute to modify.
     * @param value the new value for the attribute.
     * @return true if succeeded, false if failed.
     */
    public boolean setAttribute(final String directedId,
                                final MAPAttribute attribute,
                                final String value) {

        long startTime = System.currentTimeMillis();
        Log.i(TAG, Thread.currentThread().getName() + " - setAttribute (" + "directedId=" + directedId +
                ", attribute=" + attribute + ", value=" + value + ")");
        boolean success = true;
        // The key is customized for a fixed package name rather than the caller's package, so
        // every user of this class reads and writes the same key.
        String packageKey = attribute.getPackageKey("com.amazon.alta.h2clientservice");

        try {
            // Waits up to MAP_TIMEOUT units, which is 5 seconds. Any exception, including a
            // timeout, is caught and reported as false rather than rethrown.
            mCustomerAttributeStore.setAttribute(directedId,
                    packageKey,
                    value, null)
                    .get(MAP_TIMEOUT, MAP_TIMEOUT_UNIT);
            long endTime = System.currentTimeMillis();
            Log.i(TAG, Thread.currentThread().getName() + " - setAttribute finished in "
                    + (endTime - startTime) + "ms.");
        } catch (Exception ex) {
            success = false;

            Log.e(TAG, "Exception occurred while trying to set attribute for "
                    + directedId + ": " + "key=" + packageKey, ex);
        }

        return success;
    }


    /**
     * An enumeration of all of the MAP attributes that can be set by this library.
     */
    public enum MAPAttribute {
        /**
         * The stored key is "ROLE" customized per package through getPackageKey, not the bare
         * name.
         */
        ROLE("ROLE");

        private final String mAttributeKey;

        MAPAttribute(final String attrKey) {
            mAttributeKey = attrKey;
        }

        /**
         * Returns a package-specific, customized key for the MAP attribute.
         *
         * @param packageName the name of the package which is accessing this attribute.
         * @return a customized key for the attribute.
         */
        public String getPackageKey(final String packageName) {
            return CustomerAttributeKeys.getCustomizedKeyForPackage(packageName, mAttributeKey);
        }
    }
}
