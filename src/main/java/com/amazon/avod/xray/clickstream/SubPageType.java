/*
 * Ties each constant to the string used on the wire; these strings do not match the constant
 * names, for example FACT_LIST is "Trivia". forValue scans the constants for an exact match.
 */
package com.amazon.avod.xray.clickstream;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum SubPageType implements NamedEnum {
	CAST_DETAIL("CastBio"),
	MUSIC_LIST("Music"),
	FACT_LIST("Trivia"),
	CHARACTER_LIST("CharacterList"),
	ACTOR_PHOTO_GALLERY("ActorPhotoGallery"),
	GALLERY("Gallery"),
	IN_SCENE("Scene"),
	FDUE_FACT("FdueFact"),
	SCENE_LIST("SceneList"),
	CAST_LIST("Cast"),
	CHARACTER_DETAIL("Character"),
	;

	SubPageType(final String strValue) {
		this.strValue = strValue;
	}

	/**
	 * Factory method
	 */
	public static SubPageType forValue(final String value) {
		Preconditions.checkNotNull(value);
		for (final SubPageType e : SubPageType.values()) {
			if (e.strValue.equals(value)) {
				return e;
			}
		}
		// An unmatched or differently cased string returns null, so "trivia" yields null while
		// "Trivia" yields FACT_LIST.
		return null;
	}

	private final String strValue;

	@Override
	public String getValue() {
		return strValue;
	}
}
