// Part of the stand-in for the video web service (VideoServiceStandIn): the catalog it ships, read from catalog.json.
package standin.webservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The service's data: territories (marketplace and site of each country), the languages and string bundles it
 * serves, the device configuration it hands out, and its titles with what each material (Feature, Trailer,
 * LiveStreaming) offers: media, timecodes, subtitles, trickplay, ads and live schedule.
 */
final class Catalog {
    private final JsonNode mRoot;

    private Catalog(@Nonnull final JsonNode root) {
        mRoot = Preconditions.checkNotNull(root, "root");
    }

    @Nonnull
    static Catalog load(@Nonnull final File file) throws IOException {
        return new Catalog(new ObjectMapper().readTree(file));
    }

    /** @return the named top-level section, or a missing node. */
    @Nonnull
    JsonNode section(@Nonnull final String name) {
        return mRoot.path(name);
    }

    /** @return the territory of a country code (e.g. "US"), if the service serves it. */
    @Nonnull
    Optional<JsonNode> territory(@Nullable final String countryCode) {
        final JsonNode territory = countryCode == null ? MissingNode.getInstance() : section("territories").path(countryCode);
        return territory.isObject() ? Optional.of(territory) : Optional.<JsonNode>absent();
    }

    /** @return the title of the id, if the catalog holds it. */
    @Nonnull
    Optional<JsonNode> title(@Nullable final String titleId) {
        final JsonNode title = titleId == null ? MissingNode.getInstance() : section("titles").path(titleId);
        return title.isObject() ? Optional.of(title) : Optional.<JsonNode>absent();
    }
}
