package com.amazon.avod.experiments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.metrics.internal.MetricReportingUtils;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.weblab.mobile.IMobileWeblab;
import com.amazon.weblab.mobile.IMobileWeblabClient;
import com.amazon.weblab.mobile.MobileWeblabClientFactory;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabOS;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * This class is responsible for maintaining the connection to WeblabOS for the current device and the current customer.
 * The functions of the class are:
 *     Initialize the WeblabOS client for the current device.
 *     Update the client when the customer or marketplace changes.
 *     Provide the IMobileWeblab objects used for getTreatmentAssignment and recordTrigger.
 */
public class MobileWeblabManager {

    //Client id under which the WeblabOS client is registered
    private static String CLIENT_ID = "DEFAULT";

    private final MobileWeblabConfig mMobileWeblabConfig;
    private final Identity mIdentity;
    private final DeviceProperties mDeviceProperties;
    /**
     * Initialized once; getWeblab and reinitialize check it before touching the client.
     */
    private final InitializationLatch mInitLatch = new InitializationLatch(this);

    private MobileWeblabClientAttributes mClientAttributes;
    private volatile IMobileWeblabClient mIMobileWeblabClient;
    private MobileWeblabRuntimeConfiguration mRuntimeConfiguration;
    private Context mContext;

    private final ProfiledLock mMobileWeblabChangeLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);

    /**
     * Assigned only in initialize, so a later change to the config flag has no effect in this
     * process.
     */
    private volatile boolean mWasSupportedAtInit = false;

    @VisibleForTesting
    /*package*/ MobileWeblabManager(@Nonnull final MobileWeblabConfig mobileWeblabConfig, @Nonnull final Identity identity,
                                  @Nonnull final DeviceProperties deviceProperties) {
        mMobileWeblabConfig = Preconditions.checkNotNull(mobileWeblabConfig, "config");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
    }

    /**
     * Registers each map key with the matching Weblab's name. This must run before the client is
     * created from mClientAttributes.
     */
    private void addWeblabs(@Nonnull final ImmutableMap<String, MobileWeblab> weblabs) {
        for (final String weblabKey: weblabs.keySet()) {
            mClientAttributes.addWeblab(weblabKey, weblabs.get(weblabKey).getName());
        }
    }

    /**
     * Builds a 19-character id shaped like "000-0000000-0000000" from the account id. For example,
     * "a.b" becomes "ab", which is 371 in base 10, giving "000-0000000-0000371". If there are more
     * than 17 digits, only the last 17 are kept.
     */
    private String generateSessionId(String customerId) {
        String sessionID;

        try {
            //Remove the "." from the Id, parse it as base 36 and render it in base 10
            BigInteger customerIdLong = new BigInteger(customerId.replaceAll("\\.", ""), 36);

            //Take the 17 least significant digits
            String sessionIdString = customerIdLong.toString(10);
            String longStr = sessionIdString.substring(Math.max(0, sessionIdString.length() - 17));

            //Left pad with 0s up to 17 chars
            StringBuilder id = new StringBuilder("00000000000000000");
            id.replace(Math.max(0, 17 - longStr.length()), 17, longStr);
            
            //insert dashes to make the format work
            id.insert(3, '-');
            id.insert(11, '-');
           
            sessionID = id.substring(0, 19);
        } catch (Exception e) {
            // Reached for a null id, an id that is empty once dots are removed, or characters
            // outside base 36. Every such customer then shares one fixed session id.
            DLog.errorf("Error while generating the unique sessionID, using a default one.");
            sessionID = "123-1234567-1234567";
        }

        return sessionID;
    }

    /**
     * @return the singleton instance of this class.
     */
    public static MobileWeblabManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Gets a Weblab that has been initialized with a treatment as appropriate for the device/marketplace.
     * @param experiment a valid experimentId
     * @return an Optional.  If the Optional is present, .get() will return the IMobileWeblab client object.  This will be called by com.amazon.avod.experiments.MobileWeblab#getCurrentTreatment
     *         and com.amazon.avod.experiments.MobileWeblab#trigger on behalf of callers
     */
    @Nonnull
    Optional<IMobileWeblab> getWeblab(@Nonnull final String experiment) {
        Preconditions.checkNotNull(experiment, "experiment");

        // Callers read an absent result as "use the default", so no client calls happen when
        // Weblabs are disabled or no user is signed in.
        if (!isSupportedAndInitialized()) {
            return Optional.absent();
        } else {
            mInitLatch.checkInitialized();
            return Optional.of(mIMobileWeblabClient.getWeblab(experiment));
        }
    }

    /**
     * Initializes the MobileWeblabs system and creates the WeblabOS client.
     * @param context the application context
     * @param weblabs list of Weblabs with tokens to set up in the WeblabOS client
     */
    public void initialize(@Nonnull final Context context, @Nonnull final ImmutableMap<String, MobileWeblab> weblabs) {
        // Starts the latch with a 120 second limit on initialization.
        mInitLatch.start(120, TimeUnit.SECONDS);

        //Get the config flag to see if Weblabs is run at all.
        mWasSupportedAtInit = mMobileWeblabConfig.getEnableMobileWeblab();
        
        // Disabled: the latch completes at once with no client, so isSupportedAndInitialized stays
        // false.
        if (!mWasSupportedAtInit) {
            mInitLatch.complete();
        } else {

            //MobileWeblab needs to be initialized after the identity system has initialized.
            mIdentity.waitOnInitializationUninterruptibly();

            //Set the directory where the device stores the Weblab data.
            final String weblabDirectory = context.getDir("weblab", Context.MODE_PRIVATE).getAbsolutePath();
            // WeblabOS data is kept in the app-private "weblab" directory.
            mRuntimeConfiguration = new MobileWeblabRuntimeConfiguration(weblabDirectory);

            //Set up attributes for the device
            final String applicationVersion = MetricReportingUtils.getAvodBuildName(context);
            final String versionNumber = Integer.toString(mDeviceProperties.getAppVersion());
            final String SDKversion = Integer.toString(Build.VERSION.SDK_INT);
            mClientAttributes = new MobileWeblabClientAttributes(CLIENT_ID, applicationVersion, versionNumber,
                                                         MobileWeblabOS.ANDROID, SDKversion);

            //Fetch the user or marketplace information from the Identity system
            final HouseholdInfo householdInfo = mIdentity.getHouseholdInfo();

            //Register the Weblabs with the client attributes
            addWeblabs(weblabs);


            //Only create the client if there is a marketplace and a currently logged in user
            if (householdInfo.getAvMarketplace().isPresent() && householdInfo.getCurrentUser().isPresent()) {
                //Get the customer and marketplace to send to the OS
                String marketplace = householdInfo.getAvMarketplace().get();
                String customerId = householdInfo.getCurrentUser().get().getAccountId();

                //Don't update all Weblabs when the client is created
                mRuntimeConfiguration.setUpdateAtInitEnabled(false);

                // When there is no marketplace or no signed-in user, no client is created here.
                // The latch still completes, and getWeblab returns absent until reinitialize
                // creates one.
                mIMobileWeblabClient = MobileWeblabClientFactory.createMobileWeblabClient(mClientAttributes, mRuntimeConfiguration, generateSessionId(customerId), marketplace, customerId, context);
            }

            mInitLatch.complete();
        }
    }

    /**
     * @return true if the MobileWeblabManager has initialized.
     */
    public boolean isInitialized() {
        return mInitLatch.isInitialized();
    }

    /**
     * @return true if MobileWeblabs is supported and initialized
     */
    public boolean isSupportedAndInitialized() {
        // The client check covers an init that ran while no user or marketplace was known.
        return mWasSupportedAtInit && mInitLatch.isInitialized() && mIMobileWeblabClient != null;
    }

    /**
     * Updates the customer and marketplace in the WeblabOS client on a background thread.  This should be called
     * whenever a customer signs in or out.  Nothing is done if Weblabs was disabled at initialization.
     * @param context the application context
     */
    public void reinitialize(@Nonnull final Context context) {
        // Stored for ReinitializeRunnable, which needs a Context if it has to create a new client.
        mContext = Preconditions.checkNotNull(context, "context");

        // Meant to follow initialize; the latch is checked before any background work starts.
        mInitLatch.checkInitialized();

        if (mWasSupportedAtInit) {
            // Here the lock covers starting the thread; the thread takes it again for its work.
            final ProfiledLock.Key lockKey = mMobileWeblabChangeLock.lock("reinitialize");
            ProfiledThread.startFor(new ReinitializeRunnable(), "ReinitializeRunnable");
            mMobileWeblabChangeLock.unlock(lockKey);
        }
    }

    /**
     * Block the caller until the mobile weblabs manager is initialized.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * The singleton keeps the Context passed to reinitialize, which is documented as the
     * application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static final class Holder {
        static final MobileWeblabManager INSTANCE = new MobileWeblabManager(
                MobileWeblabConfig.getInstance(),
                Identity.getInstance(),
                DeviceProperties.getInstance());
    }

    /**
     * Runs off the caller's thread. If no marketplace or user is available, it changes nothing and
     * the previous client stays in place.
     */
    private class ReinitializeRunnable implements Runnable {

        @Override
        public void run() {
            final ProfiledLock.Key lockKey = mMobileWeblabChangeLock.lock("ReinitializeRunnable");
            try {
            //Fetch the user or marketplace information from the Identity system
            final HouseholdInfo householdInfo = mIdentity.getHouseholdInfo();

            if (householdInfo.getAvMarketplace().isPresent() && householdInfo.getCurrentUser().isPresent()) {

                //Get the customer and marketplace to send to the OS
                String marketplace = householdInfo.getAvMarketplace().get();
                String customerId = householdInfo.getCurrentUser().get().getAccountId();

                //Retrieve ref to the client for the session, if it currently exists
                final WeakReference<IMobileWeblabClient> client = MobileWeblabClientFactory.getClients().get(CLIENT_ID);
                final Optional<IMobileWeblabClient> clientOption;

                if (client != null) {
                    clientOption = Optional.fromNullable(client.get());
                } else {
                    clientOption = Optional.absent();
                }

                if (clientOption.isPresent()) {
                    mIMobileWeblabClient = clientOption.get();
                    
                    // An existing client is moved to the new customer and marketplace instead of
                    // being replaced.
                    mIMobileWeblabClient.setSessionAndMarketplaceId(generateSessionId(customerId), marketplace);
                    mIMobileWeblabClient.setDirectedId(customerId);
                } else {
                    // Uses the attributes and runtime configuration from initialize. These are set
                    // whenever mWasSupportedAtInit is true, which is the only case that starts
                    // this runnable.
                    mIMobileWeblabClient = MobileWeblabClientFactory.createMobileWeblabClient(mClientAttributes, mRuntimeConfiguration, generateSessionId(customerId), marketplace, customerId, mContext);
                }
            }
            } finally {
                mMobileWeblabChangeLock.unlock(lockKey);
            }
        }
    }
}
