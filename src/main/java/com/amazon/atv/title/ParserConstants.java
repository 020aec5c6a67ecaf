package com.amazon.atv.title;

import com.amazon.atv.title.v1.TitleV1;
import com.amazon.avod.util.json.ParserMapFunction;

/**
 * Parser map functions that pick the parser for a title by its version field.
 */
public class ParserConstants {
    //@formatter:off
    public static final ParserMapFunction<Title> TITLE_TYPE_PARSER_MAP_FUNCTION = ParserMapFunction.Builder.<Title>newBuilder()
            .addMatch(TitleV1.Parser.class, "version", "1")
            .build();
    //@formatter:on
}
