// Stand-in for Unity's launcher activity (com.unity3d.player.UnityPlayerActivity): it creates the player and
// shows its view, as the engine's activity does; no engine runs behind it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer.getView());
    }
}
