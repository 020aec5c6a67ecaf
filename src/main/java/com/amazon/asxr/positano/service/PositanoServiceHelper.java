/*
 * Decodes commands sent to the service and acts on them. onHandleMessage reads the command name as
 * a char array from the message data and maps it to the Command enum. It then either starts the
 * player activity in a new task or answers an entitlement check with a RETURN_CODE Bundle. Missing
 * or unknown commands and launches produce a null reply, so the service sends nothing back.
 * Entitlement depends only on whether the account manager reports a registered account.
 */
package com.amazon.asxr.positano.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.amazon.asxr.positano.PositanoUnityPlayerActivity;
import com.amazon.asxr.positano.identity.MAPAccountManagerWrapper;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * A helper class that handles the commands received by {@link PositanoService}.
 */
public class PositanoServiceHelper {
    protected static final String INTENT_COMMAND = "com.amazon.asxr.positano.sdk.COMMAND";
    protected static final String RETURN_CODE = "com.amazon.asxr.positano.sdk.RETURN_CODE";
    protected static final String APPLICATION_ID = "com.amazon.asxr.positano.sdk.APPLICATION_ID";
    private final MAPAccountManagerWrapper mAccountManager;
    private Context mContext;

    protected enum Command {
        LAUNCH_POSITANO_CLIENT,
        ENTITLEMENT_CHECK
    }

    protected enum PositanoServiceCode {
        SUCCESS,
        NOT_AUTHENTICATED,
        NO_CONNECTION
    }

    public PositanoServiceHelper(@Nonnull Context context) {
        this(context, new MAPAccountManagerWrapper(context));
    }

    @VisibleForTesting
    PositanoServiceHelper(@Nonnull Context context, @Nonnull MAPAccountManagerWrapper accountManager) {
        mContext = context;
        mAccountManager = accountManager;
    }

    private Intent startPositanoIntent() {
        Intent intent = new Intent(mContext, PositanoUnityPlayerActivity.class);
        // Needed because the context may be a Service rather than an Activity, and starting an
        // activity from a non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    boolean checkCustomerEntitlement(String marketplaceId) {
        // Entitlement currently only requires a registered account.
        boolean entitlementCheck = mAccountManager.isAccountRegistered();
        DLog.logf("[PositanoService] checkCustomerEntitlement: %b", entitlementCheck);
        return entitlementCheck;
    }

    public Bundle onHandleMessage(final Message msg) {
        Bundle reply = null;
        Bundle request = msg.getData();
        // Values travel as char arrays, so clients must put the command with putCharArray. A
        // String stored under the same key reads as null here.
        char[] cmdChars = request.getCharArray(INTENT_COMMAND);
        if (cmdChars == null) {
            DLog.errorf("[PositanoService] missing command");
            return reply;
        }
        String cmd = new String(cmdChars);
        DLog.logf("[PositanoService] Command received: %s ", cmd);
        Command command;
        try {
            // valueOf is case-sensitive and must match a constant name exactly, such as
            // "ENTITLEMENT_CHECK". Anything else ends with a null reply.
            command = Command.valueOf(cmd);
        } catch (IllegalArgumentException e) {
            DLog.errorf("[PositanoService] unrecognized command %s", cmd);
            return reply;
        }

        switch (command) {
            case LAUNCH_POSITANO_CLIENT:
                Intent intent = startPositanoIntent();
                mContext.startActivity(intent);
                break;
            case ENTITLEMENT_CHECK:
                reply = new Bundle();
                String appId = new String(request.getCharArray(APPLICATION_ID));
                if (!checkCustomerEntitlement(appId)) {
                    // The reply value is the enum constant's name as chars, for example
                    // "NOT_AUTHENTICATED".
                    reply.putCharArray(RETURN_CODE, PositanoServiceCode.NOT_AUTHENTICATED.toString().toCharArray());
                } else {
                    reply.putCharArray(RETURN_CODE, PositanoServiceCode.SUCCESS.toString().toCharArray());
                }
                break;
            default: break;
        }
        return reply;
    }
}
