package com.amazon.alta.h2contracts.api;

import android.content.Context;
import android.os.RemoteException;

import com.amazon.alta.h2contracts.AbstractServiceCallHelper;
import com.amazon.alta.h2contracts.ConnectionManager;
import com.amazon.alta.h2shared.aidl.IH2ClientService;
import com.amazon.alta.h2shared.aidl.genericaidl.IStatusIPCCallback;
import com.amazon.alta.h2shared.aidl.getsharedbenefits.GetSharedBenefitsResponse;
import com.amazon.alta.h2shared.aidl.getsharedbenefits.IGetSharedBenefitsIPCCallback;
import com.amazon.alta.h2shared.aidl.getuser.IUserIPCCallback;
import com.amazon.alta.h2shared.aidl.getuser.UserResponse;
import com.amazon.alta.h2shared.aidl.getusers.GetUsersResponse;
import com.amazon.alta.h2shared.aidl.getusers.IGetUsersIPCCallback;
import com.amazon.alta.h2shared.helpers.AndroidUserHelper;
import com.amazon.alta.h2shared.helpers.ConfigHelper;
import com.amazon.alta.h2shared.helpers.MAPHelper;
import com.amazon.alta.h2shared.helpers.ReflectionHelper;
import com.amazon.alta.h2shared.helpers.UserHelper;
import com.amazon.alta.h2shared.models.AmazonUser;
import com.amazon.alta.h2shared.models.Beneficiary;
import com.amazon.alta.h2shared.models.H2Response;
import com.amazon.alta.h2shared.models.HouseholdRole;
import com.amazon.alta.h2shared.models.IH2Callback.IGetSharedBenefitsCallback;
import com.amazon.alta.h2shared.models.IH2Callback.IGetUsersCallback;
import com.amazon.alta.h2shared.models.IH2Callback.IH2StatusCallback;
import com.amazon.alta.h2shared.models.IH2Callback.IUserCallback;
import com.amazon.alta.h2shared.models.ServiceEndpoint;
import com.amazon.alta.h2shared.models.TokenType;
import com.amazon.alta.h2shared.models.UserMetadata;
import com.amazon.alta.h2shared.models.UserState;
import com.amazon.alta.h2shared.utils.Utils;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MultipleAccountManager;

import java.util.List;

/**
 * Client-side entry point for household operations. Most methods pass one request to
 * IH2ClientService through the ConnectionManager and report the outcome through a callback. A few
 * methods are answered from the local helpers without the service and return their value directly:
 * the household ID, the process user's ID and role, the service endpoint getter and setter,
 * authentication and the user switch.
 */
public class AmazonHouseholdAPI {
    /**
     * Debugging tag for this class.
     */
    private static final String TAG = Utils.getTag(AmazonHouseholdAPI.class);

    /**
     * Connection to the household service.
     */
    private final ConnectionManager mConnectionManager;

    /**
     * Store the config helper.
     */
    private final ConfigHelper mConfigHelper;

    /**
     * Store the user helper.
     */
    private final UserHelper mUserHelper;

    /**
     * Creates an instance of {@link AmazonHouseholdAPI}.
     *
     * @param context The context this class was invoked in.
     */
    public AmazonHouseholdAPI(final Context context) {
        // Everything below is built from the application context, so none of the helpers or the
        // connection manager holds on to the caller's Activity or Service context.
        final Context applicationContext = context.getApplicationContext();

        // Wraps the MAP account managers and the customer attribute store. Only UserHelper
        // receives it.
        final MAPHelper mapHelper =  new MAPHelper(new MAPAccountManager(applicationContext),
                                                   new MultipleAccountManager(applicationContext),
                                                   CustomerAttributeStore.getInstance(applicationContext));
        // One instance is shared by ConfigHelper and UserHelper below.
        final AndroidUserHelper androidUserHelper = new AndroidUserHelper(applicationContext, new ReflectionHelper());

        mConfigHelper = new ConfigHelper(applicationContext, androidUserHelper);

        // UserHelper takes mConfigHelper, so the config helper must be assigned above this line.
        // mConfigHelper is a blank final field, so reading it before it is assigned would not
        // compile.
        mUserHelper = new UserHelper(mapHelper, androidUserHelper, mConfigHelper);

        mConnectionManager = ConnectionManager.getInstance(applicationContext);
    }

    /**
     * Adds an android account to the given user.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param user The user to add an android account to.
     * @param callback A callback that receives the result.
     */
    public void addAndroidAccount(final String commsAgentId, final AmazonUser user,
                                       final IUserCallback callback) {
        // Each request supplies three hooks to the helper. The first is the AIDL call itself. The
        // second is the failure response used when the binder dies. The third is the IPC stub that
        // receives the service's answer. The caller's callback is handed to the helper's
        // constructor, not used directly here.
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                service.addAndroidAccount(commsAgentId, user, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                // Each death message names its own method, so failures from different calls can be
                // told apart.
                return UserResponse.failure(TAG, "Binder died in call to addAndroidAcccount.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                // The stub never touches callback itself; it only passes the response to
                // postOnMainThread. AIDL results from another process arrive on a binder thread,
                // not the caller's thread.
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Adds an adult user from the cloud to this device.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param directedId The ID of the user to add.
     * @param token The token for the request.
     * @param callback A callback that receives the result.
     */
    protected void addCloudAdultToDevice(final String commsAgentId, final String directedId, final String token, final IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                service.addCloudAdultToDevice(commsAgentId, directedId, token, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to addCloudAdultToDevice.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Adds a user from the cloud to this device.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param directedId The ID of the user to add.
     * @param callback A callback that receives the result.
     */
    protected void addCloudUserToDevice(final String commsAgentId, final String directedId, final IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                service.addCloudUserToDevice(commsAgentId, directedId, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to addCloudUserToDevice.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Adds a new user described by the given metadata.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param userMetadata The metadata of the user to add.
     * @param callback A callback that receives the result.
     */
    protected void addUser(final String commsAgentId, final UserMetadata userMetadata, final IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                service.addUser(commsAgentId, userMetadata, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to addUser.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Adds a user by directed ID.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param directedId The directed ID of the user to add.
     * @param token The token for the request.
     * @param callback A callback that receives the result.
     */
    protected void addWarmUser(final String commsAgentId, final String directedId,
                                       final String token, final IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                service.addWarmUser(commsAgentId, directedId, token, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to addWarmUser.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Authenticates a user through the user helper. The callback is not used.
     *
     * @return The result of the authentication from the user helper.
     */
    public String authenticateUser(String email, String password, IUserCallback callback) {
        // No service connection is used here. The helper's result comes back directly on the
        // calling thread. Email and password go to the helper without the null or empty checks
        // that registerPendingUser applies.
        return mUserHelper.authenticateUser(email, password);
    }

    /**
     * Asks the service to download avatars.
     */
    public void downloadAvatars(final IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                service.downloadAvatars(ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to downloadAvatars.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Gets the user bound to the current android user.
     *
     * @param callback A callback that receives the result.
     */
    public void getActiveUser(final IUserCallback callback) {
        // Looks up the user bound to the current android user by that user's android ID.
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                // The android user is read when the helper runs performServiceCall, not when
                // getActiveUser is called. If the user changes in between, the lookup uses the
                // newer android user.
                service.getUserByAndroidId(mUserHelper.getAndroidUser(), ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to getActiveUser.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Method to access the connection manager.
     *
     * @return The connection manager.
     */
    protected ConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    /**
     * Get the household ID for this device.
     * @return String household ID
     */
    public String getHouseholdId() {
        // Read from local config on each call; no service call is made.
        return mConfigHelper.getHouseholdId();
    }

    /**
     * Gets a {@link GetUsersResponse} of peek results based on the passed in {@link UserState} and
     * {@link HouseholdRole}.
     *
     * @param state The {@link UserState} of the users to be found.
     * @param role The {@link HouseholdRole} of the users to be found.
     * @param callback A callback that receives the result.
     */
    protected void getPeekResult(final UserState state, final HouseholdRole role,
                                 final IGetUsersCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IGetUsersIPCCallback, GetUsersResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IGetUsersIPCCallback ipcCallback) throws RemoteException {
                // Same arguments as getUsers, but this goes to the service's separate
                // getPeekResult method.
                service.getPeekResult(state, role, ipcCallback);
            }

            @Override
            public GetUsersResponse getDeathResponse() {
                // GetUsersResponse is built and then marked failed, unlike the user calls, which
                // use the UserResponse.failure factory together with TAG.
                final GetUsersResponse r = new GetUsersResponse();
                r.setFailed("Binder died in call to getPeekResult.");
                return r;
            }

            @Override
            public IGetUsersIPCCallback getIPCCallback() {
                return new IGetUsersIPCCallback.Stub() {
                    @Override
                    public void onResult(final GetUsersResponse getUsersResponse)
                            throws RemoteException {
                        postOnMainThread(getUsersResponse);
                    }
                };
            }
        });
    }

    /**
     * Gets the household role of the process user.
     *
     * @return the role of the process user.
     */
    public HouseholdRole getProcessUserHouseholdRole() {
        // The role is read from local config for the process user's ID. No service call is made.
        final int processId = mUserHelper.getProcessUser();
        return mConfigHelper.getHouseholdRole(processId);
    }

    /**
     * Returns the id of the process user.
     *
     * @return the process user id
     */
    public int getProcessUserId() {
        // Read from the user helper on each call. The value is not cached in this class.
        return mUserHelper.getProcessUser();
    }

    /**
     * Returns the configured service endpoint.
     *
     * @return the service endpoint
     */
    protected ServiceEndpoint getServiceEndpoint() {
        // Read from local config. The service is not contacted.
        return mConfigHelper.getServiceEndpoint();
    }

    /**
     * Gets the shared benefits for this device.
     *
     * @param callback A callback that receives the result.
     */
    protected void getSharedBenefits(final IGetSharedBenefitsCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IGetSharedBenefitsIPCCallback, GetSharedBenefitsResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IGetSharedBenefitsIPCCallback ipcCallback) throws RemoteException {
                service.getSharedBenefits(ipcCallback);
            }

            @Override
            public GetSharedBenefitsResponse getDeathResponse() {
                // Built and then marked failed, the same way as GetUsersResponse in the user-list
                // calls.
                final GetSharedBenefitsResponse response = new GetSharedBenefitsResponse();
                response.setFailed("Binder died in call to getSharedBenefits.");
                return response;
            }

            @Override
            public IGetSharedBenefitsIPCCallback getIPCCallback() {
                return new IGetSharedBenefitsIPCCallback.Stub() {
                    @Override
                    public void onResult(final GetSharedBenefitsResponse getSharedBenefitsResponse) throws RemoteException {
                        postOnMainThread(getSharedBenefitsResponse);
                    }
                };
            }
        });
    }

    /**
     * Looks up a user by Amazon ID.
     */
    public void getUser(final String userId, final IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                // userId is sent as an Amazon ID, unlike getActiveUser, which looks up by android
                // ID.
                service.getUserByAmazonId(userId, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to getUser.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Gets a {@link GetUsersResponse} based on the passed in {@link UserState} and {@link HouseholdRole}.
     *
     * @param state The {@link UserState} of the users to be found.
     * @param role The {@link HouseholdRole} of the users to be found.
     * @param callback A callback that receives the result.
     */
    public void getUsers(final UserState state, final HouseholdRole role, final IGetUsersCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IGetUsersIPCCallback, GetUsersResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IGetUsersIPCCallback ipcCallback) throws RemoteException {
                // The state and role filters are passed to the service unchanged.
                service.getUsers(state, role, ipcCallback);
            }

            @Override
            public GetUsersResponse getDeathResponse() {
                final GetUsersResponse r = new GetUsersResponse();
                r.setFailed("Binder died in call to getUsers.");
                return r;
            }

            @Override
            public IGetUsersIPCCallback getIPCCallback() {
                return new IGetUsersIPCCallback.Stub() {
                    @Override
                    public void onResult(final GetUsersResponse getUsersResponse) throws RemoteException {
                        postOnMainThread(getUsersResponse);
                    }
                };
            }
        });
    }

    /**
     * Removes this device from the household.
     *
     * @param callback A callback that receives the result.
     */
    protected void leaveHousehold(final IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                // No argument besides the IPC callback; the service decides what leaving involves.
                service.leaveHousehold(ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to leaveHousehold.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Peeks the household of the given user.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param directedId The directed ID of the user.
     * @param token The token for the request.
     * @param callback A callback that receives the result.
     */
    protected void peekHousehold(String commsAgentId, String directedId, String token, IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                // These parameters are not declared final, but the anonymous helper captures them,
                // so they must stay effectively final. Assigning to any of them in this method
                // would stop this line from compiling.
                service.peekHousehold(commsAgentId, directedId, token, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to peekHousehold.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Pre-registers a user in the household with a token.
     *
     * @param userId The user ID of the user to register.
     * @param token The token of the user to register.
     * @param tokenType The token type of the token.
     * @param callback A callback that receives the result.
     */
    protected void registerPendingUser(final String userId, final String token,
                                       final TokenType tokenType,
                                       final IUserCallback callback) {
        // Both checks run on the calling thread before any service call. A null or empty token, or
        // a null tokenType, throws IllegalArgumentException and the callback is never invoked.
        // userId is passed on without a check.
        if (Utils.isNullOrEmpty(token)) {
            throw new IllegalArgumentException("Cannot register a user with a null or empty token.");
        } if (tokenType == null) {
            throw new IllegalArgumentException("Cannot register a user with a null or tokenType.");
        }

        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                // The token overload goes to registerPendingUserWithToken, while the credentials
                // overload goes to registerPendingUser.
                service.registerPendingUserWithToken(userId, token, tokenType, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                // The suffix in parentheses tells this overload's binder death apart from the
                // credentials overload.
                return UserResponse.failure(TAG, "Binder died in call to registerPendingUser (token).");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Pre-registers a user in the household with credentials.
     *
     * @param userId The user ID of the user to register.
     * @param email The email of the user to register.
     * @param password The password of the user to register.
     * @param callback A callback that receives the result.
     */
    protected void registerPendingUser(final String userId, final String email,
                                       final String password, final IUserCallback callback) {
        // The email is checked before the password, so an empty email throws even when the
        // password is also empty. In either case the exception is thrown on the calling thread and
        // the callback is never invoked. userId is not checked.
        if (Utils.isNullOrEmpty(email)) {
            throw new IllegalArgumentException("Cannot register a user with a null or empty email.");
        } else if (Utils.isNullOrEmpty(password)) {
            throw new IllegalArgumentException("Cannot register a user with a null or empty password.");
        }

        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                service.registerPendingUser(userId, email, password, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                // The suffix in parentheses tells this overload's binder death apart from the
                // token overload.
                return UserResponse.failure(TAG, "Binder died in call to registerPendingUser (credentials).");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Registers a user that already has an android user.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param amazonUser The user you want to add.
     * @param password The user's password.
     * @param callback A callback that receives the result.
     */
    public void registerUserWithExistingAndroidId(final String commsAgentId,
                                                  final AmazonUser amazonUser,
                                                  final String password,
                                                  final IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                // The password is sent to the service as given; unlike registerPendingUser,
                // nothing is checked here.
                service.registerUserWithExistingAndroidId(commsAgentId, amazonUser, password, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to registerUserWithExistingAndroidId.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Removes the android account of the given user.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param amazonUser The AmazonUser to remove.
     * @param callback A callback that receives the result.
     */
    public void removeAndroidAccount(final String commsAgentId,
                                     final AmazonUser amazonUser,
                                     final IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                // The whole AmazonUser is sent, not only its ID.
                service.removeAndroidAccount(commsAgentId, amazonUser, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to removeAndroidAccount.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Removes the given beneficiaries from the shared benefits.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param parents The beneficiaries to remove from shared benefits.
     * @param callback A callback that receives the result.
     */
    protected void removeSharedBenefits(final String commsAgentId,
                                        final List<Beneficiary> parents,
                                        final IH2StatusCallback callback) {
        // Status-only calls report through H2Response instead of UserResponse.
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IStatusIPCCallback, H2Response>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IStatusIPCCallback ipcCallback) throws RemoteException {
                // The beneficiary list is passed to the service as given; an empty or null list is
                // not checked here.
                service.removeSharedBenefits(commsAgentId, parents, ipcCallback);
            }

            @Override
            public H2Response getDeathResponse() {
                return H2Response.failure(TAG, "Binder died in call to removeSharedBenefits.");
            }

            @Override
            public IStatusIPCCallback getIPCCallback() {
                return new IStatusIPCCallback.Stub() {
                    @Override
                    public void onResult(final H2Response h2Response)
                            throws RemoteException {
                        postOnMainThread(h2Response);
                    }
                };
            }
        });
    }

    /**
     * Removes the user with the given ID from the device.
     *
     * @param userId The ID of the user to remove.
     * @param keepData Passed on to the service with the request.
     * @param callback A callback that receives the result.
     */
    protected void removeUserFromDevice(final String userId, final boolean keepData,
                                        final IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                // keepData is forwarded unchanged; this class does not interpret it.
                service.removeUserFromDevice(userId, keepData, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to removeUserFromDevice.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse response) throws RemoteException {
                        postOnMainThread(response);
                    }
                };
            }
        });
    }

    /**
     * Removes the user with the given ID from the household.
     *
     * @param ownerId The ID of the comms agent making this request.
     * @param userId The ID of the user to remove.
     * @param callback A callback that receives the result.
     */
    protected void removeUserFromHousehold(final String ownerId, final String userId,
                                           IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                // ownerId goes first and userId second, in the service method's argument order.
                service.removeUserFromHousehold(ownerId, userId, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to removeUserFromHousehold.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }

    /**
     * Sets the service endpoint.
     *
     * @param endPoint The service endpoint to set.
     */
    protected void setServiceEndpoint(final ServiceEndpoint endPoint) {
        // Only the local config is written here. Nothing is sent to the service.
        mConfigHelper.setServiceEndpoint(endPoint);
    }

    /**
     * Sets the beneficiaries this household shares benefits with.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param sharedBenefits The shared benefits to set.
     * @param callback Invoked when the call is complete.
     */
    protected void setSharingBenefits(final String commsAgentId,
                                      final List<Beneficiary> sharedBenefits,
                                      final IH2StatusCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IStatusIPCCallback, H2Response>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IStatusIPCCallback ipcCallback) throws RemoteException {
                // The list is sent as given. Whether it replaces or adds to the current
                // beneficiaries is decided by the service.
                service.setSharingBenefits(commsAgentId, sharedBenefits, ipcCallback);
            }

            @Override
            public H2Response getDeathResponse() {
                return H2Response.failure(TAG, "Binder died in call to setSharingBenefits.");
            }

            @Override
            public IStatusIPCCallback getIPCCallback() {
                return new IStatusIPCCallback.Stub() {
                    @Override
                    public void onResult(final H2Response h2Response)
                            throws RemoteException {
                        postOnMainThread(h2Response);
                    }
                };
            }
        });
    }

    /**
     * Switches to the android user with the given ID.
     *
     * @param androidId The ID of the android user to switch to.
     * @return the result of the switch from the user helper.
     */
    protected boolean switchToUser(final int androidId) {
        // Returns the helper's result directly on the calling thread; no service call and no
        // callback are involved.
        return mUserHelper.switchUser(androidId);
    }

    /**
     * Sync the household from the cloud to the calling device.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param callback The callback to invoke on completion.
     */
    protected void syncHouseholdFromCloud(final String commsAgentId,
                                          final IH2StatusCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IStatusIPCCallback, H2Response>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IStatusIPCCallback ipcCallback) throws RemoteException {
                // Only the comms agent ID and the IPC callback are sent.
                service.syncHouseholdFromCloud(commsAgentId, ipcCallback);
            }

            @Override
            public H2Response getDeathResponse() {
                return H2Response.failure(TAG, "Binder died in call to syncHouseholdFromCloud.");
            }

            @Override
            public IStatusIPCCallback getIPCCallback() {
                return new IStatusIPCCallback.Stub() {
                    @Override
                    public void onResult(final H2Response h2Response)
                            throws RemoteException {
                        postOnMainThread(h2Response);
                    }
                };
            }
        });
    }

    /**
     * Syncs the shared benefits of this device.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param callback A callback that receives the result.
     */
    protected void syncSharedBenefits(final String commsAgentId,
                                      final IH2StatusCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IStatusIPCCallback, H2Response>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IStatusIPCCallback ipcCallback) throws RemoteException {
                // The outcome arrives as an H2Response with status only, not as updated benefit
                // data.
                service.syncSharedBenefits(commsAgentId, ipcCallback);
            }

            @Override
            public H2Response getDeathResponse() {
                return H2Response.failure(TAG, "Binder died in call to syncSharedBenefits.");
            }

            @Override
            public IStatusIPCCallback getIPCCallback() {
                return new IStatusIPCCallback.Stub() {
                    @Override
                    public void onResult(final H2Response h2Response)
                            throws RemoteException {
                        postOnMainThread(h2Response);
                    }
                };
            }
        });
    }

    /**
     * Updates the data of the given user.
     *
     * @param commsAgentId The ID of the comms agent making this request.
     * @param amazonUser The user to update.
     * @param callback A callback that receives the result.
     */
    protected void updateUser(final String commsAgentId,
                              final AmazonUser amazonUser,
                              final IUserCallback callback) {
        mConnectionManager.ensureAndCallService(new AbstractServiceCallHelper<IUserIPCCallback, UserResponse>(callback) {
            @Override
            public void performServiceCall(final IH2ClientService service, final IUserIPCCallback ipcCallback) throws RemoteException {
                // The whole AmazonUser is sent to the service.
                service.updateUser(commsAgentId, amazonUser, ipcCallback);
            }

            @Override
            public UserResponse getDeathResponse() {
                return UserResponse.failure(TAG, "Binder died in call to updateUser.");
            }

            @Override
            public IUserIPCCallback getIPCCallback() {
                return new IUserIPCCallback.Stub() {
                    @Override
                    public void onResult(final UserResponse userResponse) throws RemoteException {
                        postOnMainThread(userResponse);
                    }
                };
            }
        });
    }
}
