// Part of the stand-in for the video web service (VideoServiceStandIn): GetPlaybackResources, what a title's
// playback needs, for each desiredResources value, from the catalog.
package standin.webservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Answers {@code /cdp/catalog/GetPlaybackResources}: for the title and material type (Feature, Trailer,
 * LiveStreaming) of the call, each resource in {@code desiredResources} that the catalog holds for it, with the
 * returned title rendition. URLs name files of this service ({@code /media/...}).
 * <ul>
 * <li>A title the catalog lacks, or a material it lacks for the title, gets the error document
 * (PRSInvalidRequestException); a call with no signed-in account (no access token the sign-in service minted)
 * gets it as PRSOwnershipException "PRS.NoRights.NotOwned": nothing is owned without a customer.</li>
 * <li>Entitlement is what the material grants without purchase (free, or ad supported); the service sells
 * nothing.</li>
 * <li>Widevine2License and PlayReadyLicense: the license service here always refuses the posted challenge
 * (errorsByResource: PRSWidevine2LicenseDeniedException, PRSRightsAndPoliciesException); the catalog's media are
 * clear.</li>
 * <li>LiveSchedule: the channel's programs laid end to end in a loop from the catalog's epoch, the entries from
 * the one on air now; SyeUrlsV2: the channel's stream on this service.</li>
 * <li>CuepointPlaylist: a VMAP (base64) built from the material's ad breaks, each an inline VAST linear ad; a
 * material without ads gets a VMAP with no breaks.</li>
 * </ul>
 */
final class PlaybackResourcesService {
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    private static final ImmutableSet<String> LICENSES = ImmutableSet.of("Widevine2License", "PlayReadyLicense");

    private final Catalog mCatalog;
    private final String mBaseUrl;

    PlaybackResourcesService(@Nonnull final Catalog catalog, @Nonnull final String baseUrl) {
        mCatalog = Preconditions.checkNotNull(catalog, "catalog");
        mBaseUrl = Preconditions.checkNotNull(baseUrl, "baseUrl");
    }

    @Nonnull
    VideoServiceStandIn.Reply getPlaybackResources(@Nonnull final VideoServiceStandIn.Call call) {
        final String titleId = Strings.nullToEmpty(call.param("titleId"));
        final String materialType = Strings.nullToEmpty(call.param("videoMaterialType"));
        final Optional<JsonNode> title = mCatalog.title(titleId);
        if (call.mAccount == null) {
            return VideoServiceStandIn.Reply.json(200, VideoServiceStandIn.error("PRSOwnershipException",
                    "PRS.NoRights.NotOwned", "No customer: sign in to play " + titleId));
        } else if (!title.isPresent()) {
            return VideoServiceStandIn.Reply.json(200, VideoServiceStandIn.error("PRSInvalidRequestException",
                    "PRS.InvalidRequest.TitleNotFound", "No title " + titleId + " in the catalog"));
        }
        final JsonNode material = title.get().path("materials").path(materialType);
        if (!material.isObject()) {
            return VideoServiceStandIn.Reply.json(200, VideoServiceStandIn.error("PRSInvalidRequestException",
                    "PRS.InvalidRequest.VideoMaterialType", "Title " + titleId + " has no " + materialType));
        }

        final ObjectNode document = JSON.objectNode();
        final ObjectNode errors = JSON.objectNode();
        document.set("returnedTitleRendition", titleRendition(titleId, materialType, title.get(), material));
        for (final String resource : Splitter.on(',').trimResults().omitEmptyStrings()
                .split(Strings.nullToEmpty(call.param("desiredResources")))) {
            if (LICENSES.contains(resource)) {
                errors.set(resource, exception("Widevine2License".equals(resource) ? "PRSWidevine2LicenseDeniedException"
                        : "PRSRightsAndPoliciesException", "PRS.NoRights.LicenseDenied", "The license service refuses every challenge"));
            } else {
                addResource(document, resource, titleId, title.get(), material);
            }
        }
        if (errors.size() > 0) {
            document.set("errorsByResource", errors);
        }
        return VideoServiceStandIn.Reply.json(200, document);
    }

    /** Adds one resource the catalog holds for the material; one it lacks is left out of the answer. */
    private void addResource(@Nonnull final ObjectNode document, @Nonnull final String resource, @Nonnull final String titleId,
                             @Nonnull final JsonNode title, @Nonnull final JsonNode material) {
        switch (resource) {
            case "PlaybackUrls":
                document.set("playbackUrls", playbackUrls(titleId, material));
                break;
            case "PlaybackSettings":
                document.set("playbackSettings", playbackSettings());
                break;
            case "CatalogMetadata":
                document.set("catalogMetadata", catalogMetadata(titleId, title));
                break;
            case "TransitionTimecodes":
                if (material.has("transitionTimecodes")) {
                    document.set("transitionTimecodes", material.path("transitionTimecodes"));
                }
                break;
            case "SubtitleUrls":
                document.set("subtitleUrls", subtitles(material.path("subtitles")));
                break;
            case "ForcedNarratives":
                document.set("forcedNarratives", subtitles(material.path("forcedNarratives")));
                break;
            case "SubtitlePresets":
                document.set("subtitlePresets", subtitlePresets());
                break;
            case "TrickplayUrls":
                if (material.has("trickplay")) {
                    document.set("trickplayUrls", trickplayUrls(material.path("trickplay")));
                }
                break;
            case "CuepointPlaylist":
                document.set("cuepointPlaylist", cuepointPlaylist(titleId, material.path("adBreaks")));
                break;
            case "LiveSchedule":
                if (material.has("schedule")) {
                    document.set("liveSchedule", liveSchedule(titleId, title, material.path("schedule")));
                }
                break;
            case "SyeUrlsV2":
                if (material.has("sye")) {
                    document.set("syeUrlsV2", syeUrls(titleId, material.path("sye")));
                }
                break;
            default:
                // XRayMetadata, WhisperSyncBookmark, DevicePlaybackConfiguration, ...: the catalog holds none.
                break;
        }
    }

    @Nonnull
    private static ObjectNode titleRendition(@Nonnull final String titleId, @Nonnull final String materialType,
                                             @Nonnull final JsonNode title, @Nonnull final JsonNode material) {
        final ObjectNode rendition = JSON.objectNode();
        rendition.put("titleId", titleId);
        rendition.put("asin", titleId);
        rendition.put("contentId", material.path("contentId").asText());
        rendition.put("videoMaterialType", materialType);
        rendition.put("videoQuality", material.path("videoQuality").asText("SD"));
        rendition.put("audioQuality", material.path("audioQuality").asText("Stereo"));
        if (material.has("defaultAudioTrackId")) {
            rendition.put("audioTrackId", material.path("defaultAudioTrackId").asText());
        }
        if (material.has("schedule")) {
            rendition.put("liveLookbackSec", material.path("schedule").path("lookbackSeconds").asLong());
        }
        rendition.putObject("selectedEntitlement").put("entitlementType", material.path("entitlementType").asText());
        return rendition;
    }

    @Nonnull
    private ObjectNode playbackUrls(@Nonnull final String titleId, @Nonnull final JsonNode material) {
        final ObjectNode playbackUrls = JSON.objectNode();
        final String urlSetId = material.path("contentId").asText() + "-local";
        playbackUrls.put("cacheKey", titleId + "-" + material.path("contentId").asText());
        playbackUrls.put("defaultUrlSetId", urlSetId);
        if (material.has("defaultAudioTrackId")) {
            playbackUrls.put("defaultAudioTrackId", material.path("defaultAudioTrackId").asText());
        }
        final ObjectNode urlSet = playbackUrls.putObject("urlSets").putObject(urlSetId);
        urlSet.put("urlSetId", urlSetId);
        urlSet.putObject("failover");
        final ObjectNode manifest = urlSet.putObject("urls").putObject("manifest");
        manifest.put("url", url(material.path("manifest").asText()));
        manifest.put("cdn", "local");
        manifest.put("origin", "local");
        manifest.put("drm", material.path("drm").asText("NONE"));
        manifest.put("streamingTechnology", "DASH");
        manifest.put("duration", material.path("durationSeconds").asLong());
        manifest.put("contiguityType", "Contiguous");
        manifest.put("fragmentRepresentation", "SeparateFile");
        manifest.put("subtitleRepresentation", "NotInManifestNorStream");
        if (material.has("schedule")) {
            manifest.put("livePlaybackStreamId", material.path("contentId").asText());
            manifest.put("startTime", isoTime(scheduleStart(material.path("schedule"), System.currentTimeMillis())));
        }
        playbackUrls.set("audioTracks", material.path("audioTracks").deepCopy());
        return playbackUrls;
    }

    @Nonnull
    private ObjectNode playbackSettings() {
        final JsonNode settings = mCatalog.section("playbackSettings");
        final ObjectNode playbackSettings = JSON.objectNode();
        playbackSettings.put("settingsId", settings.path("settingsId").asText());
        playbackSettings.put("formatVersion", "1");
        playbackSettings.putObject("caching").put("timeToLiveMillis", settings.path("timeToLiveMillis").asLong());
        playbackSettings.putObject("callback").put("delayMillis", settings.path("callbackDelayMillis").asLong())
                .put("url", url("/cdp/playback/GetDefaultSettings"));
        final ObjectNode blob = JSON.objectNode();
        blob.set("base", settings.path("base"));
        playbackSettings.put("playbackSettings",
                Base64.getEncoder().encodeToString(blob.toString().getBytes(StandardCharsets.UTF_8)));
        return playbackSettings;
    }

    /**
     * Answers {@code /cdp/playback/GetDefaultSettings}: the same playback settings as the PlaybackSettings
     * resource, flattened to one map (settingsId, caching_timeToLiveMillis, callback_delayMillis, callback_url,
     * and group_key for each value of the base groups).
     */
    @Nonnull
    VideoServiceStandIn.Reply getDefaultSettings(@Nonnull final VideoServiceStandIn.Call call) {
        final JsonNode settings = mCatalog.section("playbackSettings");
        final ObjectNode flat = JSON.objectNode();
        flat.put("settingsId", settings.path("settingsId").asText());
        flat.put("caching_timeToLiveMillis", settings.path("timeToLiveMillis").asText());
        flat.put("callback_delayMillis", settings.path("callbackDelayMillis").asText());
        flat.put("callback_url", url("/cdp/playback/GetDefaultSettings"));
        for (final Iterator<Map.Entry<String, JsonNode>> groups = settings.path("base").fields(); groups.hasNext();) {
            final Map.Entry<String, JsonNode> group = groups.next();
            for (final Iterator<Map.Entry<String, JsonNode>> values = group.getValue().fields(); values.hasNext();) {
                final Map.Entry<String, JsonNode> value = values.next();
                flat.put(group.getKey() + "_" + value.getKey(), value.getValue().asText());
            }
        }
        return VideoServiceStandIn.Reply.json(200, flat);
    }

    @Nonnull
    private static ObjectNode catalogMetadata(@Nonnull final String titleId, @Nonnull final JsonNode title) {
        final ObjectNode metadata = JSON.objectNode();
        metadata.put("version", "1");
        final ObjectNode catalog = metadata.putObject("catalog");
        catalog.put("version", "1");
        catalog.put("id", titleId);
        catalog.put("title", title.path("name").asText());
        catalog.put("synopsis", title.path("synopsis").asText());
        catalog.put("type", title.path("type").asText());
        catalog.put("entityType", title.path("entityType").asText());
        catalog.put("runtimeSeconds", title.path("runtimeSeconds").asInt());
        catalog.put("language", title.path("language").asText());
        catalog.put("regulatoryRating", title.path("regulatoryRating").asText());
        return metadata;
    }

    @Nonnull
    private ArrayNode subtitles(@Nonnull final JsonNode tracks) {
        final ArrayNode subtitles = JSON.arrayNode();
        for (final JsonNode track : tracks) {
            final ObjectNode subtitle = track.deepCopy();
            subtitle.put("url", url(track.path("url").asText()));
            subtitles.add(subtitle);
        }
        return subtitles;
    }

    @Nonnull
    private ObjectNode subtitlePresets() {
        final ObjectNode presets = JSON.objectNode();
        presets.put("succeeded", true);
        presets.set("presets", mCatalog.section("subtitlePresets").deepCopy());
        return presets;
    }

    @Nonnull
    private ObjectNode trickplayUrls(@Nonnull final JsonNode trickplay) {
        final ObjectNode trickplayUrls = JSON.objectNode();
        final ObjectNode cdnSet = trickplayUrls.putArray("trickplayUrlsCdnSets").addObject();
        cdnSet.put("cdnWeightsRank", "1");
        final ArrayNode infos = cdnSet.putArray("trickplayUrlInfoList");
        for (final Iterator<Map.Entry<String, JsonNode>> it = trickplay.fields(); it.hasNext();) {
            final Map.Entry<String, JsonNode> resolution = it.next();
            infos.addObject().put("resolution", resolution.getKey()).put("url", url(resolution.getValue().asText()));
        }
        return trickplayUrls;
    }

    /** The VMAP of the material's ad breaks, each break one inline VAST linear ad. */
    @Nonnull
    private ObjectNode cuepointPlaylist(@Nonnull final String titleId, @Nonnull final JsonNode adBreaks) {
        final StringBuilder vmap = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n");
        int index = 0;
        for (final JsonNode adBreak : adBreaks) {
            index++;
            final String id = titleId + "-break-" + index;
            final String clip = url(adBreak.path("clip").asText());
            vmap.append(String.format(Locale.US,
                    "  <vmap:AdBreak timeOffset=\"%s\" breakType=\"linear\" breakId=\"%s\">\n"
                    + "    <vmap:AdSource id=\"%s-source\" allowMultipleAds=\"false\" followRedirects=\"false\">\n"
                    + "      <vmap:VASTAdData>\n"
                    + "        <VAST version=\"3.0\">\n"
                    + "          <Ad id=\"%s-ad\" sequence=\"1\">\n"
                    + "            <InLine>\n"
                    + "              <AdSystem>standin</AdSystem>\n"
                    + "              <AdTitle>%s</AdTitle>\n"
                    + "              <Impression id=\"%s-impression\"><![CDATA[%s]]></Impression>\n"
                    + "              <Creatives>\n"
                    + "                <Creative id=\"%s-creative\" sequence=\"1\">\n"
                    + "                  <Linear>\n"
                    + "                    <Duration>%s</Duration>\n"
                    + "                    <TrackingEvents>\n"
                    + "                      <Tracking event=\"start\"><![CDATA[%s]]></Tracking>\n"
                    + "                      <Tracking event=\"complete\"><![CDATA[%s]]></Tracking>\n"
                    + "                    </TrackingEvents>\n"
                    + "                    <MediaFiles>\n"
                    + "                      <MediaFile id=\"%s-file\" delivery=\"progressive\" type=\"%s\" bitrate=\"%d\""
                    + " width=\"%d\" height=\"%d\"><![CDATA[%s]]></MediaFile>\n"
                    + "                    </MediaFiles>\n"
                    + "                  </Linear>\n"
                    + "                </Creative>\n"
                    + "              </Creatives>\n"
                    + "            </InLine>\n"
                    + "          </Ad>\n"
                    + "        </VAST>\n"
                    + "      </vmap:VASTAdData>\n"
                    + "    </vmap:AdSource>\n"
                    + "  </vmap:AdBreak>\n",
                    adBreak.path("timeOffset").asText(), id, id, id, adBreak.path("name").asText(), id,
                    url("/ads/track?event=impression&ad=" + id), id, clock(adBreak.path("durationSeconds").asDouble()),
                    url("/ads/track?event=start&ad=" + id), url("/ads/track?event=complete&ad=" + id), id,
                    adBreak.path("type").asText("video/mp4"), adBreak.path("bitrateKbps").asInt(),
                    adBreak.path("width").asInt(), adBreak.path("height").asInt(), clip));
        }
        vmap.append("</vmap:VMAP>\n");
        final ObjectNode playlist = JSON.objectNode();
        playlist.put("format", "VMAP_VAST");
        playlist.put("encodedManifest", Base64.getEncoder().encodeToString(vmap.toString().getBytes(StandardCharsets.UTF_8)));
        playlist.putObject("additionalMetadata").put("showCountdownTimer", adBreaks.size() > 0);
        return playlist;
    }

    /** The channel's programs laid end to end in a loop from the schedule's epoch; entries from the one on air. */
    @Nonnull
    private static ObjectNode liveSchedule(@Nonnull final String channelId, @Nonnull final JsonNode title,
                                           @Nonnull final JsonNode schedule) {
        final ObjectNode liveSchedule = JSON.objectNode();
        liveSchedule.put("channelID", channelId);
        liveSchedule.put("channelName", title.path("name").asText());
        final ArrayNode scheduled = liveSchedule.putArray("scheduled");
        final JsonNode programs = schedule.path("programs");
        long loopMillis = 0;
        for (final JsonNode program : programs) {
            loopMillis += TimeUnit.SECONDS.toMillis(program.path("durationSeconds").asLong());
        }
        if (loopMillis <= 0) {
            return liveSchedule;
        }
        final long now = System.currentTimeMillis();
        long start = scheduleStart(schedule, now);
        int index = 0;
        // The first program of the loop that ends after now, then as many as the schedule shows.
        while (start + TimeUnit.SECONDS.toMillis(programs.get(index).path("durationSeconds").asLong()) <= now) {
            start += TimeUnit.SECONDS.toMillis(programs.get(index).path("durationSeconds").asLong());
            index = (index + 1) % programs.size();
        }
        for (int shown = 0; shown < schedule.path("entriesShown").asInt(programs.size()); shown++) {
            final JsonNode program = programs.get(index);
            final long end = start + TimeUnit.SECONDS.toMillis(program.path("durationSeconds").asLong());
            final ObjectNode entry = scheduled.addObject();
            entry.put("titleId", program.path("titleId").asText());
            entry.putObject("time").put("startTime", start / 1000.0).put("endTime", end / 1000.0);
            final ObjectNode programTitle = entry.putObject("title");
            programTitle.put("version", "1");
            programTitle.putObject("catalog").put("version", "1").put("id", program.path("titleId").asText())
                    .put("title", program.path("name").asText()).put("type", "EPISODE")
                    .put("runtimeSeconds", program.path("durationSeconds").asInt());
            start = end;
            index = (index + 1) % programs.size();
        }
        return liveSchedule;
    }

    @Nonnull
    private ObjectNode syeUrls(@Nonnull final String channelId, @Nonnull final JsonNode sye) {
        final ObjectNode syeUrls = JSON.objectNode();
        final long now = System.currentTimeMillis();
        syeUrls.put("startTime", isoTime(now));
        syeUrls.put("duration", sye.path("tokenSeconds").asLong());
        final ObjectNode cdn = syeUrls.putArray("listOfCdns").addObject();
        cdn.put("cdnName", "local");
        cdn.put("urlSetId", channelId + "-sye");
        cdn.put("channelId", sye.path("channelId").asText());
        cdn.put("frontendUrl", url(sye.path("frontend").asText()));
        cdn.put("token", Base64.getEncoder().encodeToString((channelId + ":" + now).getBytes(StandardCharsets.UTF_8)));
        return syeUrls;
    }

    @Nonnull
    private static ObjectNode exception(@Nonnull final String type, @Nonnull final String errorCode, @Nonnull final String message) {
        final ObjectNode exception = JSON.objectNode();
        exception.put("type", type);
        exception.put("errorCode", errorCode);
        exception.put("message", message);
        return exception;
    }

    /** @return the start of the loop cycle that holds now: the schedule's epoch moved on by whole loops. */
    private static long scheduleStart(@Nonnull final JsonNode schedule, final long now) {
        long loopMillis = 0;
        for (final JsonNode program : schedule.path("programs")) {
            loopMillis += TimeUnit.SECONDS.toMillis(program.path("durationSeconds").asLong());
        }
        final long epoch = TimeUnit.SECONDS.toMillis(schedule.path("epochSeconds").asLong());
        return loopMillis <= 0 || now < epoch ? epoch : now - (now - epoch) % loopMillis;
    }

    @Nonnull
    private static String isoTime(final long millis) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** @return HH:MM:SS.mmm, the VAST duration of the given seconds. */
    @Nonnull
    private static String clock(final double seconds) {
        final long millis = Math.round(seconds * 1000);
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
    }

    /** @return the URL of a path of this service. */
    @Nonnull
    private String url(@Nonnull final String path) {
        return path.startsWith("/") ? mBaseUrl + path : path;
    }
}
