package com.amazon.alta.h2shared.helpers;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.amazon.alta.h2shared.models.UserMetadata;
import com.amazon.alta.h2shared.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SystemAPI Introspection, using reflection to access the Android multi-user APIs.
 * Liberal application of Log messages. Log.e() -> Exception or logic error which should be investigated further. Log.w() -> possibly problematic but
 * not directly. Log.d() -> informational.
 *
 */
public final class AndroidUserHelper {

    /**
     * SystemApi Strings to avoid compile-time dependencies. Not found in the SDK.
     */
    private enum RefConsts {
        /**
         * Each string must match the platform member name exactly, because a mismatch only shows
         * up when the reflected call runs, never at build time.
         */
        GET_USERS("getUsers"),
        GET_USER_HANDLE("getUserHandle"),
        ID("id"),
        ICON_PATH("iconPath"),
        NAME("name"),
        SWITCH_USER("switchUser"),
        ADD_USER("createUser"),
        REMOVE_USER("removeUser"),
        FLAGS("flags"),
        GET_USER("getUserInfo"),
        GET_CURRENT_USER("getCurrentUser"),
        SET_USER_NAME("setUserName"),
        SET_USER_ICON("setUserIcon"),
        GET_STRING("getStringForUser"),
        PUT_STRING("putStringForUser"),
        GET_LONG("getLongForUser"),
        PUT_LONG("putLongForUser"),
        SEND_BROADCAST_AS_USER("sendBroadcastAsUser");

        private String mConstName;

        RefConsts(final String constName) {
            mConstName = constName;
        }

        /**
         * Directly access the string value of the enumeration.
         *
         * @return The string of the enum
         */
        public String getStr() {
            return mConstName;
        }
    }

    private static final String TAG = Utils.getTag(AndroidUserHelper.class);

    /**
     * Android gives each user a block of this many UIDs, so uid / 100000 is the user id. For
     * example, uid 1010045 belongs to user 10.
     */
    public static final int ANDROID_PER_USER_RANGE = 100000;

    /**
     * @hide UserInfo.FLAG_PRIMARY
     */
    private static final int FLAG_PRIMARY    = 0x00000001;
    /**
     * @hide UserInfo.FLAG_ADMIN
     */
    private static final int FLAG_ADMIN      = 0x00000002;
    /**
     * @hide UserInfo.FLAG_RESTRICTED
     */
    private static final int FLAG_RESTRICTED = 0x00000008;

    private final Context mAppContext;
    private final UserManager mUserManager;
    private final ActivityManager mActivityManager;

    private final ReflectionHelper mReflectionHelper;

    public AndroidUserHelper(Context context, ReflectionHelper reflectionHelper) {
        // Keeps the application context rather than the one passed in, and both system services
        // are fetched from it.
        mAppContext = context.getApplicationContext();
        mUserManager = (UserManager) mAppContext.getSystemService(Context.USER_SERVICE);
        mActivityManager = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        mReflectionHelper = reflectionHelper;
    }

    /**
     * Convert the mostly reflection APIs to our version of the Android user object so we can access easily.
     *
     * @param o android.content.pm.UserInfo object
     * @return AndroidUserInfo object
     */
    private AndroidUserInfo convertFromUserInfo(final Object o) {
        AndroidUserInfo androidUserInfo = new AndroidUserInfo();

        androidUserInfo.mAndroidId = (Integer) mReflectionHelper.getField(o, RefConsts.ID.getStr());
        androidUserInfo.mName = (String) mReflectionHelper.getField(o, RefConsts.NAME.getStr());
        androidUserInfo.mIconPath = (String) mReflectionHelper.getField(o, RefConsts.ICON_PATH.getStr());
        androidUserInfo.mFlags = (Integer) mReflectionHelper.getField(o, RefConsts.FLAGS.getStr());
        // The user handle comes from a method call rather than a field, so it is invoked on the
        // object instead of read.
        androidUserInfo.mUserHandle = (UserHandle) mReflectionHelper.invoke(RefConsts.GET_USER_HANDLE.getStr(), o);

        return androidUserInfo;
    }

    public AndroidUserInfo addAndroidUser(final UserMetadata initialUser) {

        // The icon file is checked before the user is created but applied only afterwards, because
        // setUserIcon needs the new user's id.
        boolean iconExists = false;

        if (Utils.isNotEmpty(initialUser.getIconPath())) {
            final File f = new File(initialUser.getIconPath());
            iconExists = f.exists();
        }

        /**
         * 1. Adult users are created as "admin" users
         * 2. All other users are created as "restricted" users
         */

        int flag;
        // FLAG_PRIMARY is never set here, so a created adult counts as admin only through the
        // admin bit.
        if (initialUser.getRole().isAdult()) {
            flag = FLAG_ADMIN;
        } else {
            flag = FLAG_RESTRICTED;
        }

        // The explicit parameter types select createUser(String, int). The flag is boxed into the
        // argument list and has to fit int.class.
        final Object createdUserInfo =
                mReflectionHelper.invoke(RefConsts.ADD_USER.getStr(), mUserManager, new Class[] {String.class, int.class}, initialUser.getName(), flag);

        // A null result means no user was created. No icon is set, and callers must handle the
        // null.
        if (createdUserInfo == null) {
            Log.e(TAG, "Failed to create android user: " + initialUser);
            return null;
        }

        final AndroidUserInfo androidUserInfo = convertFromUserInfo(createdUserInfo);

        if (iconExists) {
            setUserIcon(androidUserInfo.getAndroidId(), initialUser.getIconPath());
        }

        Log.d(TAG, "New android user created: " + androidUserInfo);

        return androidUserInfo;
    }

    /**
     * Utility to create android user handles
     * @param id the android user id
     * @return the user handle for the id
     */
    public UserHandle createUserHandle(final int id) {
        // The id is an Android user id, not a uid. Reflection is used because this UserHandle
        // constructor is not public in the SDK.
        final Object uHandle = mReflectionHelper.createInstance(UserHandle.class, new Class[] {int.class}, id);

        return (UserHandle) uHandle;
    }

    /**
     * The active user is the current user
     *
     * @return the current android user
     */
    public AndroidUserInfo getActiveUser() {
        return getAndroidUser(getActiveUserId());
    }

    /**
     * Get the active user id.
     *
     * @return the current android user id
     */
    public Integer getActiveUserId() {
        // A null response stays null through the cast, and getActiveUser then returns null through
        // getAndroidUser.
        final Object androidAPIResponse = mReflectionHelper.invoke(RefConsts.GET_CURRENT_USER.getStr(), mActivityManager);

        return (Integer) androidAPIResponse;
    }

    /**
     * Get all android ids on the device
     *
     * @return the android ids, or null on failure
     */
    public List<Integer> getAndroidIds() {
        List<Integer> androidIds = null;

        // Any exception, including a null list failing at size(), becomes a null return. Callers
        // must tell null (failure) apart from an empty list.
        try {
            final Object androidAPIResponse = mReflectionHelper.invoke(RefConsts.GET_USERS.getStr(), mUserManager);
            final List<?> rawUserList = (List<?>) androidAPIResponse;

            androidIds = new ArrayList<Integer>(rawUserList.size());

            for (final Object rawUserInfo : rawUserList) {
                final Integer androidId = (Integer) mReflectionHelper.getField(rawUserInfo, RefConsts.ID.getStr());
                androidIds.add(androidId);
            }

            Log.d(TAG, "Android Ids:" + androidIds.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            androidIds = null;
        }
        return androidIds;
    }

    /**
     * Convenience method to get AndroidUser from id.
     * Returns null if the Id is null.
     *
     * @param id android id to get user for. May be null.
     * @return AndroidUser or null.
     */
    public AndroidUserInfo getAndroidUser(final Integer id) {
        if (id == null) {
            return null;
        }

        // The explicit int parameter type selects getUserInfo(int).
        final Object androidAPIResponse = mReflectionHelper.invoke(RefConsts.GET_USER.getStr(), mUserManager, new Class[] { int.class }, id);

        if (androidAPIResponse == null) {
            return null;
        }

        return convertFromUserInfo(androidAPIResponse);
    }

    /**
     * Get all android users known to the device.
     * These are not necessarily our users, so in order to drive application level logic
     * we need to map between them.
     *
     * @return list of the androids, or null on failure
     */
    public List<AndroidUserInfo> getAndroidUsers() {
        List<AndroidUserInfo> androidUsers = null;

        // Failure handling matches getAndroidIds: any exception returns null, not an empty list.
        try {
            final Object androidAPIResponse = mReflectionHelper.invoke(RefConsts.GET_USERS.getStr(), mUserManager);
            final List<?> rawUserList = (List<?>) androidAPIResponse;

            androidUsers = new ArrayList<AndroidUserInfo>(rawUserList.size());

            for (final Object rawUserInfo : rawUserList) {
                androidUsers.add(convertFromUserInfo(rawUserInfo));
            }

            Log.d(TAG, "Android Users:" + androidUsers.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            androidUsers = null;
        }
        return androidUsers;

    }

    public int getProcessUserId(){
        // This is integer division. For example, uid 1010045 gives user 10, and any uid below
        // 100000 gives user 0.
        return android.os.Process.myUid() / ANDROID_PER_USER_RANGE;
    }

    public long getSecureLong(final ContentResolver cr, final String key, final int userId) {
        // A stored 0 and a failed read both return 0, so the two cannot be told apart.
        long ret = 0;
        try {
            final Object androidAPIResponse = mReflectionHelper.invokeStatic(RefConsts.GET_LONG.getStr(), "android.provider.Settings$Secure",
                    new Class[] { ContentResolver.class, String.class, int.class }, cr, key, userId);
            ret = (Long)androidAPIResponse;
        }catch (Exception e) {
            // Any failure falls back to 0.
        }
        return ret;
    }

    public String getSecureString(final ContentResolver cr, final String key, final int userId) {
        // Unlike getSecureLong, exceptions from this call are not caught here. A null response
        // returns null.
        final Object androidAPIResponse = mReflectionHelper.invokeStatic(RefConsts.GET_STRING.getStr(), "android.provider.Settings$Secure",
                new Class[] { ContentResolver.class, String.class, int.class }, cr, key, userId);
        String ret = null;
        if(androidAPIResponse != null) {
            ret = (String)androidAPIResponse;
        }
        return ret;
    }

    /**
     * Convenience method for removing android users.
     *
     * - Will not remove user 0 or lower ids; an error is logged instead.
     *
     * - Can be passed a null, which is a no-op.
     *
     * @param androidUserId android userId. Can be null.
     */
    public void removeAndroidUser(final Integer androidUserId) {
        if (androidUserId != null) {
            // Negative ids are also refused and log the same message, so ids 0 and below are never
            // removed through this method.
            if (androidUserId <= 0) {
                Log.e(TAG, "Tried to remove user 0.");
                return;
            }

            mReflectionHelper.invoke(RefConsts.REMOVE_USER.getStr(), mUserManager, new Class[] {int.class}, androidUserId);
        }
    }

    public void sendBroadcastAsUser(final Intent i, final UserHandle userHandle) {
        // The broadcast is sent as the given user rather than as the process's own user.
        mReflectionHelper.invoke(RefConsts.SEND_BROADCAST_AS_USER.getStr(), mAppContext, new Class[] {Intent.class, UserHandle.class}, i, userHandle);
    }

    public void setSecureLong(final ContentResolver cr, final String key, final long value, final int userId) {
        // The long.class entry selects the long overload, so value must stay a primitive long.
        mReflectionHelper.invokeStatic(RefConsts.PUT_LONG.getStr(), "android.provider.Settings$Secure",
                new Class[] { ContentResolver.class, String.class, long.class, int.class }, cr, key, value, userId);
    }

    public void setSecureString(final ContentResolver cr, final String key, final String value, final int userId) {
        mReflectionHelper.invokeStatic(RefConsts.PUT_STRING.getStr(), "android.provider.Settings$Secure",
                new Class[] { ContentResolver.class, String.class, String.class, int.class }, cr, key, value, userId);
    }

    /**
     * A null id or an empty path returns quietly without changing anything.
     */
    public void setUserIcon(final Integer androidUserId, final String iconPath) {
        if (androidUserId == null) {
            return;
        }
        if (Utils.isNullOrEmpty(iconPath)) {
            return;
        }

        final Bitmap icon = BitmapFactory.decodeFile(iconPath);

        mReflectionHelper.invoke(RefConsts.SET_USER_ICON.getStr(), mUserManager, new Class[] { int.class, Bitmap.class }, androidUserId, icon);
    }

    public void setUserName(final Integer androidUserId, final String userName) {
        if (androidUserId == null) {
            return;
        }
        if (Utils.isNullOrEmpty(userName)) {
            return;
        }

        mReflectionHelper.invoke(RefConsts.SET_USER_NAME.getStr(), mUserManager, new Class[] { int.class, String.class }, androidUserId, userName);
    }

    /**
     * Convenience method for switching to a certain Android user.
     *
     * - Can be passed a null, so switchUser(null) is valid, but a no-op.
     *
     * @param androidUserId android userId. Can be null.
     */
    public void switchUser(final Integer androidUserId) {
        // Logged before the null check, so a switchUser(null) call still leaves a log line.
        Log.i(TAG, "Switching to another Android user (androidId=" + androidUserId + ").");
        if (androidUserId != null) {
            mReflectionHelper.invoke(RefConsts.SWITCH_USER.getStr(), mActivityManager, new Class[] { int.class }, androidUserId);
        }
    }

    /**
     * Android user VO.
     * We extract the values we care about and convert classes we care about with reflection, and then store in this object.
     * This allows us to avoid having to do hackery with getters and setters on very odd Java objects.
     *
     */
    public class AndroidUserInfo {

        /**
         * The id is boxed and may be null. The flags are primitive and default to 0.
         */
        private Integer mAndroidId;
        private String mIconPath;
        private int mFlags;
        private String mName;
        private UserHandle mUserHandle;

        public Integer getAndroidId() {
            return mAndroidId;
        }

        public String getIconPath() {
            return mIconPath;
        }

        public String getName() {
            return mName;
        }

        public UserHandle getUserHandle() {
            return mUserHandle;
        }

        /**
         * Primary users count as admin even without the admin bit. For example, flags 0x1 or 0x3
         * give true, and 0x8 gives false.
         */
        public boolean isAdmin() {
            return (mFlags & FLAG_ADMIN) == FLAG_ADMIN || (mFlags & FLAG_PRIMARY) == FLAG_PRIMARY;
        }

        @Override
        public String toString() {
            // Locale.US keeps the output the same on every device locale. The user handle must be
            // non-null for this to format.
            return String.format(Locale.US, "Name: %s, Id: %d, Icon: %s, IsAdmin: %s, UserHandle: %s",
                    mName,
                    mAndroidId,
                    mIconPath,
                    isAdmin() ? "yes" : "no",
                    mUserHandle.toString());
        }
    }
}
