// Stand-in for android.support.v4.content.LocalBroadcastManager of the Android support library
// (localbroadcastmanager), which comes only as an AAR. Written from the callers in this project:
// intents are delivered within the process only, on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends intents to receivers registered in this process.
 */
public final class LocalBroadcastManager {
    private static final Object LOCK = new Object();
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver mReceiver;
        final IntentFilter mFilter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            mReceiver = receiver;
            mFilter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mRegistrations) {
            mRegistrations.add(new Registration(receiver, filter));
        }
    }

    /**
     * Posts the intent to every receiver whose filter matches it.
     *
     * @return whether any receiver matched
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matching = new ArrayList<>();
        synchronized (mRegistrations) {
            for (Registration registration : mRegistrations) {
                if (registration.mFilter.match(intent.getAction(), intent.getType(), intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matching.add(registration.mReceiver);
                }
            }
        }
        for (final BroadcastReceiver receiver : matching) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onReceive(mAppContext, intent);
                }
            });
        }
        return !matching.isEmpty();
    }
}
