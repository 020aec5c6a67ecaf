// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), the engine that hosts the app. It is not the
// engine: it gives the activity a view with the surface the engine would draw on, and records the messages
// that the app sends to the engine's scripts, printing each one.
package com.unity3d.player;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    private static final List<String> sMessages = Collections.synchronizedList(new ArrayList<String>());

    private final FrameLayout mView;

    public UnityPlayer(Context context) {
        mView = new FrameLayout(context);
        mView.addView(new SurfaceView(context));
    }

    /** The engine's view: a layout holding the surface it renders to. */
    public View getView() {
        return mView;
    }

    /** Delivers a message to a script's method on a game object; here it is recorded and printed. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        sMessages.add(line);
        System.out.println("Unity <- " + line);
    }

    /** The messages sent so far, oldest first. */
    public static List<String> getSentMessages() {
        synchronized (sMessages) {
            return new ArrayList<>(sMessages);
        }
    }
}
