/*
 * Sets up three shared ParserMapFunction tables. Each table links required field/value pairs in a
 * JSON object to the concrete parser class for one subtype of a base type. The values come from
 * the enums' getValue strings, so each match follows the same JSON spelling those enums use.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.ParserMapFunction;

import javax.annotation.Nonnull;

/**
 * The fragment table keys on "version" alone. For example, an object whose version is "LiveSwift"
 * is linked to XRayLiveSwiftFragment.Parser. The action-target and action tables each pair a
 * "type" value with "version" "1". A new FragmentVersion constant, or a new action type, has no
 * parser listed until its own addMatch is added here.
 */
public class ParserConstants {
    /**
     * Maps combinations of field values to Parser objects
     */
    @Nonnull
    public static final ParserMapFunction<XRayFragmentBase> XRAYFRAGMENTBASE_TYPE_PARSER_MAP_FUNCTION =
        ParserMapFunction.Builder.<XRayFragmentBase>newBuilder()
            
            .addMatch(XRayLegacyFragment.Parser.class,
                "version", FragmentVersion.LEGACY.getValue()
            )
            
            .addMatch(XRaySwiftFragment.Parser.class,
                "version", FragmentVersion.SWIFT.getValue()
            )
            
            .addMatch(XRayLiveSwiftFragment.Parser.class,
                "version", FragmentVersion.LIVE_SWIFT.getValue()
            )

            .build();

    /**
     * Maps combinations of field values to Parser objects
     */
    @Nonnull
    public static final ParserMapFunction<XRayActionTargetBase> XRAYACTIONTARGETBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<XRayActionTargetBase>newBuilder()
                    
                    .addMatch(XRayWidgetActionTarget.Parser.class,
                            "type", XRayActionTargetType.WIDGET.getValue(),
                            "version", "1"
                    )
                    
                    .addMatch(XRayItemActionTarget.Parser.class,
                            "type", XRayActionTargetType.ITEM.getValue(),
                            "version", "1"
                    )

                    .build();

    /**
     * Maps combinations of field values to Parser objects
     */
    @Nonnull
    public static final ParserMapFunction<XRayBaseAction> XRAYBASEACTION_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<XRayBaseAction>newBuilder()
                    
                    .addMatch(XRayRemoveAction.Parser.class,
                            "type", XRayActionType.REMOVE.getValue(),
                            "version", "1"
                    )
                    
                    .addMatch(XRayAddAction.Parser.class,
                            "type", XRayActionType.ADD.getValue(),
                            "version", "1"
                    )
                    
                    .addMatch(XRayUpdateAction.Parser.class,
                            "type", XRayActionType.UPDATE.getValue(),
                            "version", "1"
                    )

                    .build();

}
