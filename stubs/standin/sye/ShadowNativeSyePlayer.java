// Stands in for the Sye engine (the native library "syendk") at NativeSyePlayer's JNI members, in Robolectric runs
// (robolectric.properties names this shadow): each call goes to the engine stand-in's player of the handle
// (SyeStandInPlayer). Kotlin's internal members carry the module's suffix ("$positano") in the class file.
package standin.sye;

import com.valvovik.sye.syeClient.IBazPlayerCallbackWrapper;
import com.valvovik.sye.syeClient.IBazPlayerQueryWrapper;
import com.valvovik.sye.syeClient.JNISyeDRMKeys;
import com.valvovik.sye.syeClient.JNISyeSystem;
import com.valvovik.sye.syeClient.NativeSyePlayer;
import com.valvovik.sye.syeClient.audio.SyeAudioSettings;
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings;
import com.valvovik.sye.syeClient.util.DatafulJsonString;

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
    protected void playFromUtcTime$positano(long ref, String channelId, long utcTimePosMillis) {
        player(ref).playFromUtcTime(channelId, utcTimePosMillis);
    }

    @Implementation
    protected void playWithOffset$positano(long ref, String channelId, long offset) {
        player(ref).playWithOffset(channelId, offset);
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
    protected void reportError$positano(long ref, int errorValue, String message) {
        player(ref).reportError(errorValue, message);
    }

    @Implementation
    protected void reportWarning(long ref, int errorValue, String message) {
        player(ref).reportWarning(errorValue, message);
    }

    @Implementation
    protected void stopInfluxReporting$positano(long ref) {
        player(ref).stopInfluxReporting();
    }

    @Implementation
    protected void startDiagnosticReporting$positano(long ref) {
        player(ref).startDiagnosticReporting();
    }

    @Implementation
    protected void stopDiagnosticReporting$positano(long ref) {
        player(ref).stopDiagnosticReporting();
    }

    @Implementation
    protected boolean isDiagnosticReportingStarted$positano(long ref) {
        return player(ref).isDiagnosticReportingStarted();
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
    protected String getAvailableAudioLanguages$positano(long ref) {
        return player(ref).getAvailableAudioLanguages();
    }

    @Implementation
    protected String getSelectedAudioLanguage$positano(long ref) {
        return player(ref).getSelectedAudioLanguage();
    }

    @Implementation
    protected void selectAudioLanguage$positano(long ref, String language) {
        player(ref).selectAudioLanguage(language);
    }

    @Implementation
    protected String getCurrentAudioTrack$positano(long ref) {
        return player(ref).getCurrentAudioTrack();
    }

    @Implementation
    protected String getAudioTracks$positano(long ref) {
        return player(ref).getAudioTracks();
    }

    @Implementation
    protected String getVideoTracks$positano(long ref) {
        return player(ref).getVideoTracks();
    }

    @Implementation
    protected String getCurrentVideoTrack$positano(long ref) {
        return player(ref).getCurrentVideoTrack();
    }

    @Implementation
    protected void setPreferredBitrateFiltering$positano(long ref, int minBitrate, int maxBitrate) {
        player(ref).setPreferredBitrateFiltering(minBitrate, maxBitrate);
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

    @Implementation
    protected void updateSyeSystem$positano(long ref, JNISyeSystem syeSystem) {
        player(ref).updateSyeSystem(SyeEngineStandIn.frontends(syeSystem));
    }

    @Implementation
    protected void addDecryptionKeys$positano(long ref, JNISyeDRMKeys keys) {
        player(ref).addDecryptionKeys((String[]) SyeEngineStandIn.read(keys, "identifiers"),
                (String[]) SyeEngineStandIn.read(keys, "keys"));
    }

    @Implementation
    protected DatafulJsonString getThumbnail$positano(long ref, long utcTimeMillis, int toleranceMillis,
            int searchPredicate) {
        return player(ref).getThumbnail();
    }
}
