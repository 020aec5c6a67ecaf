package com.amazon.alta.h2shared.helpers;

import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

import com.amazon.alta.h2shared.models.AmazonUser;
import com.amazon.alta.h2shared.models.TokenType;
import com.amazon.alta.h2shared.utils.Utils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Facade over MAPHelper, AndroidUserHelper and ConfigHelper. Most methods pass straight through;
 * the ones below add argument checks or turn failures into null, false or a log entry.
 */
public class UserHelper {

    /**
     * AndroidId value referencing all users in AndroidUserManager calls.
     */
    public static final int ALL_USERS_HANDLE = -1;

	/**
	 * Current AndroidId value, to allow specific referencing current user in
	 * AndroidUserManager calls.
	 */
	public static final int CURRENT_USER_HANDLE = -2;

    /**
     * User zero AndroidId value, to allow specific referencing user zero in
     * AndroidUserManager calls.
     */
    public static final int USER_ZERO_ANDROID_ID = 0;

    /**
     * User zero default name value.
     */
    public static final String USER_ZERO_DEFAULT_NAME = "Owner";

	private static final String TAG = Utils.getTag(UserHelper.class);

	private final MAPHelper mMAPHelper;
    private final AndroidUserHelper mAndroidUserHelper;
    private final ConfigHelper mConfigHelper;

	public UserHelper(final MAPHelper mapHelper, final AndroidUserHelper androidUserHelper, final ConfigHelper config) {
	    this.mMAPHelper = mapHelper;
	    this.mAndroidUserHelper = androidUserHelper;
	    this.mConfigHelper = config;
	}

	/**
	 * Authenticate user with provided username and password.
	 *
	 * @param username
	 * @param password
	 * @return MAP token used for subsequent calls where authentication is required.
	 */
	public String authenticateUser(final String username, final String password) {
		return this.mMAPHelper.authenticateUser(username, password);
	}

	/**
	 * Adds an Android user based on the specified {@value AmazonUser}.
	 * 
	 * @param amazonUser User to create a new Android user based on.
	 * @return Newly created Android user ID, or <code>null</code> if an error
	 * occurred.
     * @throws IllegalArgumentException Exception thrown if the specified user is null.
	 */
	public Integer createAndroidUser(final AmazonUser amazonUser) {
	    // A null user is a caller error and throws, so a null return only ever means the Android
	    // user could not be added.
	    if (amazonUser == null) {
	        throw new IllegalArgumentException("Null user argument.");
	    }

		Integer androidId = null;
		// Any exception from adding the user is logged and becomes a null return. This includes
		// the one raised when addAndroidUser itself returns null.
		try {
			final AndroidUserHelper.AndroidUserInfo newAndroidUser =
			        this.mAndroidUserHelper.addAndroidUser(amazonUser);
			androidId = newAndroidUser.getAndroidId();
		} catch (final Exception e) {
			Log.e(TAG, "Exception while trying to createAndroidUser.", e);
		}
		return androidId;
	}

	/**
	 * Deregister the account.
	 * 
	 * @param directedId User directed ID of the account to deregister.
	 * @return <code>true</code> if we were able to deregister the account, 
	 * <code>false</code> otherwise or if <code>directedId</code> is null or empty.
	 */
	public boolean deregisterMAPAccount(final String directedId) {
        boolean success = false;
        // A null or empty id returns false without calling MAPHelper.
        if (Utils.isNotEmpty(directedId)) {
            success = this.mMAPHelper.deregisterAccount(directedId);
        }
		return success;
	}

	/**
	 * Gets the current Android user.
	 * 
	 * @return Android ID of the active user.
	 */
	public Integer getAndroidUser() {
	    return this.mAndroidUserHelper.getActiveUserId();
	}

	/**
	 * Gets a user by an {@value AmazonUser} user ID. Not supported.
	 * 
	 * @param userId User ID of the user to retrieve.
	 * @throws UnsupportedOperationException Always thrown.
	 */
	public Integer getAndroidUser(final String userId) {
	    // Always throws, whatever the argument.
	    throw new UnsupportedOperationException("Not yet available.");
	}

    /**
     * Return all the information we have for an Android user.
     *
     * @param androidUserId Android ID of the user to get this
     * information for.
     * @return An AndroidUserInfo instance containing all the information we have
     * for an Android user.
     */
    public AndroidUserHelper.AndroidUserInfo getAndroidUserInfo(final Integer androidUserId) {
        return this.mAndroidUserHelper.getAndroidUser(androidUserId);
    }

    /**
     * Get a list of all Android users that exist on the device.
     * 
     * @return List of all Android users that exist on the device.
     * @see {@link #getAndroidUserInfo(Integer)} for getting the {@value AndroidUserInfo}
     * metadata associated with a user.
     */
    public List<Integer> getAndroidUsers() {
        return this.mAndroidUserHelper.getAndroidIds();
    }

    /**
     * Return the default user in our household.
     * 
     * @param directedId User directed ID of the desired account.
     * @return The given directed ID, or the MAP account of the active Android
     * user if it is null or empty.
     */
    public String getDefaultUser(final String directedId) {
        // A null or empty id falls back to the MAP account mapped to the active Android user.
        // getAndroidUser() is unboxed to int here, so a null active id throws
        // NullPointerException.
        return !Utils.isNotEmpty(directedId) ? this.getMAPAccount(this.getAndroidUser()) : directedId;
    }

	/**
	 * Return the registered MAP account.
	 * 
	 * @return The registered MAP account.
	 */
	public String getMAPAccount() {
	    return this.mMAPHelper.getAccount();
	}

    /**
     * Return the MAP account associated with an Android ID.
     *
     * @return MAP account of the specified user.
     */
    public String getMAPAccount(final int androidUserId) {
        return this.mMAPHelper.getAndroidAccountMapping(androidUserId);
    }

	/**
	 * Return all of the possible user accounts.
	 * 
	 * @return All of the MAP accounts.
	 */
	public Set<String> getMAPAccounts() {
	    return this.mMAPHelper.getAccounts();
	}

	/**
	 * Get the current country of residence.
	 * 
	 * @return Our country of residence.
	 */
	public String getMAPCountryOfResidence() {
	    return this.mMAPHelper.getCountryOfResidence();
	}

	/**
	 * Return information for the device type.
	 * 
	 * @return The device type.
	 */
	public String getMAPDeviceType() {
	    return this.mMAPHelper.getDeviceType();
	}

	/**
	 * Get the current marketplace ID.
	 * 
	 * @return Our current marketplace ID.
	 */
	public String getMAPMarketplaceId() {
	    return this.mMAPHelper.getMarketplaceId();
	}

	/**
	 * Return a user name.
	 * 
	 * @param directedId User directed ID.
	 * @return Name for a particular user (if one exists).
	 */
	public String getMAPName(final String directedId) {
	    return this.mMAPHelper.getName(directedId);
	}

    /**
     * Return user ID of the user for which this process is running under.
     * 
     * @return User ID of the process user.
     */
    public Integer getProcessUser() {
        return this.mAndroidUserHelper.getProcessUserId();
    }

	/**
	 * Check and see is the account is already registered or not.
	 * 
	 * @param amazonId Amazon ID of the account to look for.
	 * @return <code>true</code> if the account is already registered,
	 * <code>false</code> otherwise or if <code>amazonId</code> is null or empty.
	 */
	public boolean isMAPAccountRegistered(final String amazonId) {
        boolean isRegistered = false;
        // A null or empty id returns false without calling MAPHelper.
        if (Utils.isNotEmpty(amazonId)) {
            isRegistered = this.mMAPHelper.isAccountRegistered(amazonId);
        }
		return isRegistered;
	}

	/**
	 * Registers an account with username and password.
	 * 
	 * @param user User for whom we're trying to acquire credentials
     * on behalf of.
	 * @param username Username to login to MAP with.
	 * @param password Password to login to MAP with.
	 * @return Result of the registration, or <code>null</code> if user zero
	 * has no MAP account.
	 * @throws TimeoutException Exception thrown if the registration timed out.
	 */
	public String registerMAPAccountWithCredentials(final AmazonUser user,
	        final String username, final String password) throws TimeoutException {
		String result = null;
		//get user zero if possible
		final String userZeroDirectedId = this.getMAPAccount(USER_ZERO_ANDROID_ID);
		// User zero must have a MAP account before any registration runs. If it has none, the call
		// is skipped, the failure is logged and null is returned. The id is only checked here; it
		// is not passed on.
		if (Utils.isNullOrEmpty(userZeroDirectedId)) {
		    Log.e(TAG, "Could not get user 0 directedId to register account with credentials.");
		}
		else {
		    result = this.mMAPHelper.registerAccountWithCredentials(
		            user, username, password);
		}
		return result;
	}
	
	/**
     * Registers an account with a token.
     * 
     * @param user User for whom we're trying to acquire credentials
     * on behalf of.
     * @param token Token to register with.
     * @param type Token type.
     * @return Result of the registration, or <code>null</code> if user zero
     * has no MAP account.
     * @throws TimeoutException Exception thrown if the registration timed out.
     */
	public String registerMAPAccountWithToken(final AmazonUser user,
            final String token, final TokenType type) throws TimeoutException {
	    String result = null;
        //get user zero if possible
        final String userZeroDirectedId = this.getMAPAccount(USER_ZERO_ANDROID_ID);
        // Same user-zero precondition as the credentials path; the id is checked but not passed
        // on.
        if (Utils.isNullOrEmpty(userZeroDirectedId)) {
            Log.e(TAG, "Could not get user 0 directedId to register account with token.");
        }
        else {
            result = this.mMAPHelper.registerAccountWithToken(user, token, type);
        }
        return result;
	}

	/**
	 * Registers a delegated account.
	 * 
	 * @param user User for whom we're trying to acquire credentials
     * on behalf of.
	 * @return Result of the registration, or <code>null</code> if user zero
	 * has no MAP account.
     * @throws TimeoutException Exception thrown if the registration timed out.
	 */
	public String registerMAPDelegatedAccount(final AmazonUser user) throws TimeoutException {
	    String result = null;
        //get user zero if possible
        final String userZeroDirectedId = this.getMAPAccount(USER_ZERO_ANDROID_ID);
        // Same user-zero precondition. Unlike the other two registration paths, the id is passed
        // on as the account that delegates.
        if (Utils.isNullOrEmpty(userZeroDirectedId)) {
            Log.e(TAG, "Could not get user 0 directedId to register delegated account.");
        }
        else {
            // A TimeoutException from here reaches the caller; it is not caught.
            result = this.mMAPHelper.registerDelegatedAccount(userZeroDirectedId, user);
        }
        return result;
	}

    /**
     * Remove an Android user.
     *
     * @param androidId ID of the Android user to remove.
     * @throws IllegalArgumentException Exception thrown if the provided androidId is null
     * or less than 0.
     */
    public void removeAndroidUser(final Integer androidId) {
        // Negative ids throw. Ids 0 to 9 are only logged and skipped, so user zero is never
        // removed here. For example, androidId=5 returns after the warning, while androidId=10
        // goes on to removal.
        if (androidId == null || androidId < 0) {
            throw new IllegalArgumentException("Null or invalid androidId argument "
                    + "(androidId=" + androidId + ").");
        }
        else if (androidId < 10) {
            Log.w(TAG, "Tried to remove a protected androidId, skipping "
                    + "(androidId=" + androidId + ").");
            return;
        }

        // A removal failure is logged and swallowed, so the caller cannot tell whether the user
        // was removed.
        try {
            this.mAndroidUserHelper.removeAndroidUser(androidId);
        } catch (final Exception e) {
            Log.e(TAG, "Exception while trying to removeAndroidUser.", e);
        }
    }

    /**
     * Send broadcast as specific Android user.
     *
     * @param intent Intent to broadcast.
     * @param androidId Android ID of the user to broadcast to.
     */
    public void sendBroadcastAsUser(final Intent intent, final int androidId) {
        // Unlike the other methods taking an Android id, this one does no range check. The value
        // goes straight to createUserHandle.
        final UserHandle targetUserHandle =
                this.mAndroidUserHelper.createUserHandle(androidId);
        this.mAndroidUserHelper.sendBroadcastAsUser(intent, targetUserHandle);
    }

    /**
     * Set custom icon for an Android user.
     *
     * @param androidId ID of the Android user to set custom icon to.
     * @param iconPath Path to image to set as user's icon.
     * @throws IllegalArgumentException Exception thrown if the provided androidId is null
     * or less than 0, or if the icon path is null or empty.
     */
    public void setAndroidUserIcon(final Integer androidId, final String iconPath) {
        // Both arguments are checked before any call, so an invalid call leaves the icon
        // untouched.
        if (androidId == null || androidId < 0) {
            throw new IllegalArgumentException("Null or invalid androidId argument "
                    + "(androidId=" + androidId + ").");
        }
        if (Utils.isNullOrEmpty(iconPath)) {
            throw new IllegalArgumentException("Null or empty iconPath argument.");
        }
        try {
            this.mAndroidUserHelper.setUserIcon(androidId, iconPath);
        } catch (final Exception e) {
            Log.e(TAG, "Exception while trying to setAndroidUserIcon.", e);
        }
    }

    /**
     * Set display name for an Android user.
     *
     * @param androidId ID of the Android user to set display name to.
     * @param name Name to display to use along with their Android user.
     * @throws IllegalArgumentException Exception thrown if the provided androidId is null
     * or less than 0.
     */
    public void setAndroidUserName(final Integer androidId, final String name) {
        // Only the id is checked. A null or empty name is passed on as is.
        if (androidId == null || androidId < 0) {
            throw new IllegalArgumentException("Null or invalid androidId argument "
                    + "(androidId=" + androidId + ").");
        }
        try {
            this.mAndroidUserHelper.setUserName(androidId, name);
        } catch (final Exception e) {
            Log.e(TAG, "Exception while trying to setAndroidUserName.", e);
        }
    }

	/**
	 * Set an attribute for this MAP account.
	 * 
	 * @param directedId Directed ID of the account attribute to be set on.
	 * @param key Attribute to set.
	 * @param value Value associated with this attribute.
	 * @return <code>true</code> if we were able to set the attribute, 
	 * <code>false</code> otherwise.
	 */
	public boolean setMAPAttribute(final String directedId, 
	        final MAPHelper.MAPAttribute key, final String value) {
	    return this.mMAPHelper.setAttribute(directedId, key, value);
	}

	/**
	 * Switches users if possible.
	 * 
	 * @param androidUserId User ID to switch to.
	 * @return <code>true</code> user was successfully switched,
	 * <code>false</code> otherwise.
	 * @throws IllegalArgumentException Exception thrown if androidUserId is null or
	 * less than 0.
	 */
	public boolean switchUser(final Integer androidUserId) {
	    // Negative ids throw, including the ALL_USERS_HANDLE and CURRENT_USER_HANDLE values.
	    if (androidUserId == null || androidUserId < 0) {
	        throw new IllegalArgumentException("Invalid androidId argument "
	                + "(androidId=" + androidUserId + ").");
	    }

        //record the target user before switching; restored if the switch fails
        final int activeUserId = getAndroidUser();
        // The target id is stored before switching, so it is already recorded when the switch
        // takes effect. The active id was read first; getAndroidUser() is unboxed, so a null
        // active id throws before the config is touched.
        this.mConfigHelper.setLastKnownUserId(androidUserId);

	    boolean success = false;
	    try {
	        this.mAndroidUserHelper.switchUser(androidUserId);
	        success = true;
	    }
	    catch (final Exception e) {
            // Put back the id read before the attempt, so the stored last-known user is never one
            // that did not become active.
            this.mConfigHelper.setLastKnownUserId(activeUserId);
	        Log.e(TAG, "Exception occurred while trying to switch user "
	                + "(androidId=" + androidUserId + ").", e);
	    }
		// false means the switch threw. An IllegalArgumentException for a bad id is thrown, not
		// returned as false.
		return success;
	}
}
