// Stands in for the Sye engine (the native library "syendk") at NativeSyePlayer's JNI members, in Robolectric runs
// (robolectric.properties names this shadow): each call goes to the engine stand-in's player of the handle
// (SyeStandInPlayer). Kotlin's internal members carry the module's suffix ("$positano") in the class file.
package standin.sye;

import com.valvovik.sye.syeClient.IBazPlayerCallbackWrapper;
import com.valvovik.sye.syeClient.IBazPlayerQueryWrapper;
import com.valvovik.sye.syeClient.JNISyeSystem;
import com.valvovik.sye.syeClient.NativeSyePlayer;
import com.valvovik.sye.syeClient.audio.SyeAudioSettings;
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeSyePlayer.class, isInAndroidSdk = false)
public class ShadowNativeSyePlayer {
    private static SyeStandInPlayer player(long ref) {
        return SyeEngineStandIn.player(ref);
    }

    @Implementation
    protected long create(JNISyeSystem syeSystem, IBazPlayerCallbackWrapper callback, IBazPlayerQueryWrapper query,
            long nativeConfigRef) {
        return SyeEngineStandIn.createPlayer(syeSystem, callback, nativeConfigRef);
    }

    @Implementation
    protected long poll(long ref) {
        return player(ref).poll();
    }

    @Implementation
    protected void playFromLive$positano(long ref, String channelId) {
        player(ref).playFromLive(channelId);
    }

    @Implementation
    protected void playResume$positano(long ref) {
        player(ref).playResume();
    }

    @Implementation
    protected void stop$positano(long ref) {
        player(ref).stop();
    }

    @Implementation
    protected void teardown$positano(long ref) {
        player(ref).teardown();
    }

    @Implementation
    protected int getPlayerState$positano(long ref) {
        return player(ref).getPlayerState();
    }

    @Implementation
    protected String getCurrentChannelId$positano(long ref) {
        return player(ref).getCurrentChannelId();
    }

    @Implementation
    protected String getStatistics$positano(long ref) {
        return player(ref).getStatistics();
    }

    @Implementation
    protected SyeAudioSettings getAudioSettings(long ref) {
        return player(ref).audioSettings();
    }

    @Implementation
    protected void setAudioSettings$positano(long ref, SyeAudioSettings settings) {
        player(ref).setAudioSettings(settings);
    }

    @Implementation
    protected SyeDTVCCSettings getDTVCCSettings$positano(long ref) {
        return player(ref).getDTVCCSettings();
    }

    @Implementation
    protected void setDTVCCSettings$positano(long ref, SyeDTVCCSettings settings) {
        player(ref).setDTVCCSettings(settings);
    }

    @Implementation
    protected void selectAudioLanguage$positano(long ref, String language) {
        player(ref).selectAudioLanguage(language);
    }

    @Implementation
    protected String getAudioTracks$positano(long ref) {
        return player(ref).getAudioTracks();
    }

    @Implementation
    protected String getAvailableClosedCaptionsChannels$positano(long ref) {
        return player(ref).getAvailableClosedCaptionsChannels();
    }

    @Implementation
    protected int getSelectedClosedCaptionsChannel$positano(long ref) {
        return player(ref).getSelectedClosedCaptionsChannel();
    }

    @Implementation
    protected void selectClosedCaptionsChannel$positano(long ref, int value) {
        player(ref).selectClosedCaptionsChannel(value);
    }

    @Implementation
    protected String getAvailableClosedCaptionsServices$positano(long ref) {
        return player(ref).getAvailableClosedCaptionsServices();
    }

    @Implementation
    protected int getSelectedClosedCaptionsService$positano(long ref) {
        return player(ref).getSelectedClosedCaptionsService();
    }

    @Implementation
    protected void selectClosedCaptionsService$positano(long ref, int value) {
        player(ref).selectClosedCaptionsService(value);
    }

    @Implementation
    protected int getSelectedClosedCaptionsType$positano(long ref) {
        return player(ref).getSelectedClosedCaptionsType();
    }

    @Implementation
    protected void selectClosedCaptionsType$positano(long ref, int value) {
        player(ref).selectClosedCaptionsType(value);
    }
}
