/*
 * Holds one hero-image entry for a title as an immutable value and reads it from JSON. Callers
 * fill the public fields of Builder and call build. The constructor rejects a null titleId or
 * heroImage with a NullPointerException and wraps the other reference fields in Optional. Parser
 * accepts either a streaming JsonParser or a JsonNode tree. Both routes copy recognised keys into
 * a fresh Builder, log and skip any field that breaks its contract, then check titleId, type,
 * version and heroImage before building. equals and hashCode cover the superclass state plus all
 * eight fields declared here.
 */
package com.amazon.atv.discovery;

import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

import com.amazon.atv.title.Title;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A hero image to be presented on the title.
 */
public class HeroTitle extends Item {

	/**
	 * The ID of the title represented.
	 */
	public final String titleId;

	/**
	 * Iff the title is locale specific, then this contains the locale-specific information on the
	 * title.
	 */
	public final Optional<Title> decoratedTitle;

	/**
	 * The type of ID described by the titleId field.  Knowing the ID type ensures the correct
	 * handling for locale-specific titles.
	 *
	 * @see IdType
	 */
	public final Optional<String> titleIdType;

	/**
	 * Absent when the builder's imageSize was null, which covers both a missing key and a JSON
	 * null.
	 */
	public final Optional<ImageSize> imageSize;

	/**
	 * Whether or not a gradient over the image is needed
	 */
	public final boolean gradientRequired;

	/**
	 * Absent when the builder left alternateText null.
	 */
	public final Optional<String> alternateText;

	/**
	 * Absent when the builder left text null; for example parsing {"text": null} stores null in
	 * the builder, so this becomes Optional.absent().
	 */
	public final Optional<String> text;

	/**
	 * A URL to an image to be used on the title represented.
	 */
	public final String heroImage;

	/**
	 * Private constructor to initialize from the builder
	 */
	private HeroTitle(@Nonnull @SuppressWarnings("checkstyle:redundantmodifier") final Builder builder) {
		// The superclass constructor copies the shared Item fields from the same builder before
		// the fields below are set.
		super(builder);
		// Only titleId and heroImage are checked here; a builder missing either fails with
		// NullPointerException instead of producing an object.
		this.titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
		// fromNullable turns each null builder field into an absent Optional, so the Optional
		// fields themselves are never null.
		this.decoratedTitle = Optional.fromNullable(builder.decoratedTitle);
		this.titleIdType = Optional.fromNullable(builder.titleIdType);
		this.imageSize = Optional.fromNullable(builder.imageSize);
		// A primitive, so a builder that never set it gives false.
		this.gradientRequired = builder.gradientRequired;
		this.alternateText = Optional.fromNullable(builder.alternateText);
		this.text = Optional.fromNullable(builder.text);
		this.heroImage = Preconditions.checkNotNull(builder.heroImage, "Unexpected null field: heroImage");
	}

	/**
	 * Class to build an {@link HeroTitle}
	 */
	@NotThreadSafe
	@VisibleForTesting
	public static class Builder extends Item.Builder {

		/**
		 * Builder fields are public and unchecked until build, and null means not set; titleId and
		 * heroImage must be non-null by then.
		 */
		public String titleId;

		public Title decoratedTitle;

		public String titleIdType;

		public ImageSize imageSize;

		/**
		 * Defaults to false, which is also what a parse keeps when gradientRequired is null in the
		 * JSON, since that case is rejected and logged.
		 */
		public boolean gradientRequired;

		public String alternateText;

		public String text;

		public String heroImage;

		/**
		 * Builds a new <code>HeroTitle</code>.
		 */
		public HeroTitle build() {
			return new HeroTitle(this);
		}

	}

	/**
	 * Parser for {@link HeroTitle}.
	 */
	public static class Parser extends JacksonJsonParserBase<HeroTitle> {

		private final Analytics.Parser mAnalyticsParser;
		/**
		 * Maps the value of the type key to an ItemType constant.
		 */
		private final EnumParser<ItemType> mItemTypeParser = EnumParser.newParser(ItemType.class);
		/**
		 * Reads metadata as a map from string keys to string values.
		 */
		private final MapParser<String, String> mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
		private final Title.Parser mTitleParser;
		private final SimpleParsers.StringParser mStringParser;
		private final ImageSize.Parser mImageSizeParser;



		/**
		 * Child parsers are built once here with the given ObjectMapper; each parse call creates
		 * its own Builder, so these fields hold no per-call result.
		 */
		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);
			mAnalyticsParser = new Analytics.Parser(objectMapper);
			mTitleParser = new Title.Parser(objectMapper);
			mStringParser = SimpleParsers.StringParser.INSTANCE;
			mImageSizeParser = new ImageSize.Parser(objectMapper);
		}


		@Nonnull
		private HeroTitle parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			final Builder theBuilder = new Builder();

			// The caller must leave the parser on the object's opening brace; any other token
			// fails this check before any field is read.
			JsonValidator.checkEqual(START_OBJECT, jp.getCurrentToken(), jp);

			JsonToken token = jp.nextToken();
			while (JsonValidator.isInsideObject(token)) {
				if (token == JsonToken.FIELD_NAME) {
					final String jsonName = jp.getCurrentName();
					// Moves from the key to its value so the branch below starts on the value's
					// first token.
					jp.nextToken();
					final JsonToken currentToken = jp.getCurrentToken();

					// Each field is parsed inside its own try, so one bad value drops only that
					// field and parsing goes on with the next key.
					try {
						//switch on field name
						switch(jsonName) {
							case "titleId":
								theBuilder.titleId = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							case "decoratedTitle":
								theBuilder.decoratedTitle = currentToken == VALUE_NULL ? null : mTitleParser.parse(jp);
								break;
							case "imageSize":
								theBuilder.imageSize = currentToken == VALUE_NULL ? null : mImageSizeParser.parse(jp);
								break;
							case "gradientRequired":
								// A null cannot be stored in the primitive, so it is thrown,
								// caught below and logged, and gradientRequired keeps its default
								// of false.
								if (currentToken == VALUE_NULL) { throw new JsonContractException("primitive field gradientRequired can't be null"); }
								theBuilder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(jp);
								break;
							case "alternateText":
								theBuilder.alternateText = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							case "titleIdType":
								theBuilder.titleIdType = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							case "type":
								theBuilder.type = currentToken == VALUE_NULL ? null : mItemTypeParser.parse(jp);
								break;
							case "version":
								// Same rule as gradientRequired: a null version is logged and the
								// builder's version is left as it was, to be checked again after
								// the loop.
								if (currentToken == VALUE_NULL) { throw new JsonContractException("primitive field version can't be null"); }
								theBuilder.version = SimpleParsers.parsePrimitiveInt(jp);
								break;
							case "text":
								theBuilder.text = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							case "metadata":
								theBuilder.metadata = currentToken == VALUE_NULL ? null : mStringMapParser.parse(jp);
								break;
							case "heroImage":
								theBuilder.heroImage = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							case "analytics":
								theBuilder.analytics = currentToken == VALUE_NULL ? null : mAnalyticsParser.parse(jp);
								break;
							case "debugAttributes":
								theBuilder.debugAttributes = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							default:
								// Unrecognised keys are skipped whole, including nested objects
								// and arrays, so they do not stop the loop.
								jp.skipChildren();
						}
					} catch (final JsonContractException e) {
						// skipChildren moves only if the parser is still on an opening brace or
						// bracket, jumping to its match so the next nextToken can reach the
						// following key.
						jp.skipChildren();
						ServiceTypesProxy.getInstance().exception(e, jsonName + " failed to parse when parsing HeroTitle so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}

				// For this to land on the next key, each branch must leave the parser on the last
				// token of its value.
				token = jp.nextToken();
			}

			// Required fields are checked after the loop so their order in the JSON does not
			// matter; optional fields left null become absent Optionals in build.
			JsonParsingUtils.checkNotNull(theBuilder.titleId, this, "titleId");
			JsonParsingUtils.checkNotNull(theBuilder.type, this, "type");
			JsonParsingUtils.checkNotNull(theBuilder.version, this, "version");
			JsonParsingUtils.checkNotNull(theBuilder.heroImage, this, "heroImage");

			return theBuilder.build();
		}

		@Nonnull
		private HeroTitle parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			// Tree parsing needs an object node; other node types are rejected before a Builder is
			// made.
			JsonParsingUtils.throwIfNotObject(node, "HeroTitle");

			final Builder theBuilder = new Builder();


			// Keys come in the node's own order, and each value is a complete subtree, so no token
			// skipping is needed on this path.
			Iterator<String> it = node.fieldNames();
			while (it.hasNext()) {
				final String fieldName = it.next();
				final JsonNode fieldValue = node.get(fieldName);

				try {
					switch (fieldName) {
						case "titleId":
							theBuilder.titleId = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
							break;
						case "decoratedTitle":
							theBuilder.decoratedTitle = fieldValue.isNull() ? null : mTitleParser.parse(fieldValue);
							break;
						case "imageSize":
							theBuilder.imageSize = fieldValue.isNull() ? null : mImageSizeParser.parse(fieldValue);
							break;
						case "gradientRequired":
							if (fieldValue.isNull()) { throw new JsonContractException("primitive field gradientRequired can't be null"); }
							theBuilder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(fieldValue);
							break;
						case "alternateText":
							theBuilder.alternateText = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
							break;
						case "titleIdType":
							theBuilder.titleIdType = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
							break;
						case "type":
							theBuilder.type = fieldValue.isNull() ? null : mItemTypeParser.parse(fieldValue);
							break;
						case "version":
							if (fieldValue.isNull()) { throw new JsonContractException("primitive field version can't be null"); }
							theBuilder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
							break;
						case "text":
							theBuilder.text = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
							break;
						case "metadata":
							theBuilder.metadata = fieldValue.isNull() ? null : mStringMapParser.parse(fieldValue);
							break;
						case "heroImage":
							theBuilder.heroImage = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
							break;
						case "analytics":
							theBuilder.analytics = fieldValue.isNull() ? null : mAnalyticsParser.parse(fieldValue);
							break;
						case "debugAttributes":
							theBuilder.debugAttributes = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
							break;
						// Unknown keys are ignored; with a tree there is nothing to skip.
						default:
					}
				} catch (final JsonContractException e) {
					// No skipChildren here, because the key iterator moves to the next field by
					// itself.
					ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing HeroTitle so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// The same required-field checks as the streaming path.
			JsonParsingUtils.checkNotNull(theBuilder.titleId, this, "titleId");
			JsonParsingUtils.checkNotNull(theBuilder.type, this, "type");
			JsonParsingUtils.checkNotNull(theBuilder.version, this, "version");
			JsonParsingUtils.checkNotNull(theBuilder.heroImage, this, "heroImage");

			return theBuilder.build();
		}

		@Override
		@Nonnull
		public HeroTitle parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// The trace scope is ended in finally, so it closes even when parsing throws.
			final Object scope = proxy.beginTrace("HeroTitle:Parse");
			try {
				return parseInternal(jp);
			} finally {
				proxy.endTrace(scope);
			}
		}

		@Override
		@Nonnull
		public HeroTitle parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// A separate trace name keeps tree parses apart from streaming ones.
			final Object scope = proxy.beginTrace("HeroTitle:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				proxy.endTrace(scope);
			}
		}

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if ( !(obj instanceof HeroTitle) ) {
			return false;
		}

		final HeroTitle rhs = (HeroTitle)obj;

		// Compares the superclass state first, then all eight fields declared here; Optional
		// fields compare by content, so two absent values are equal.
		@SuppressWarnings("checkstyle:virtualmethodcheck")
		boolean theResult = super.equals(obj)
		    && Objects.equal(titleId, rhs.titleId)
		    && Objects.equal(decoratedTitle, rhs.decoratedTitle)
		    && Objects.equal(titleIdType, rhs.titleIdType)
		    && Objects.equal(imageSize, rhs.imageSize)
		    && Objects.equal(gradientRequired, rhs.gradientRequired)
		    && Objects.equal(alternateText, rhs.alternateText)
		    && Objects.equal(text, rhs.text)
		    && Objects.equal(heroImage, rhs.heroImage);

		return theResult;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal objects get equal hash codes.
		@SuppressWarnings("checkstyle:virtualmethodcheck")
		int theResult = Objects.hashCode(super.hashCode(), titleId, decoratedTitle, titleIdType, imageSize, gradientRequired, alternateText, text, heroImage);
		return theResult;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Lists only the fields declared in this class; the superclass fields are left out.
		return MoreObjects.toStringHelper(this)
		    .add("titleId", titleId)
		    .add("decoratedTitle", decoratedTitle)
		    .add("titleIdType", titleIdType)
		    .add("imageSize", imageSize)
		    .add("gradientRequired", gradientRequired)
		    .add("alternateText", alternateText)
		    .add("text", text)
		    .add("heroImage", heroImage)
		    .toString();
	}
}
