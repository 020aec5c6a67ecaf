package com.amazon.avod.playbackclient.subtitle.internal;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * Test set-up only. The device looks charset names up loosely (ICU ignores '-' and '_'), so the
 * parser's "UTF_8" (the name of {@code android.util.Xml.Encoding.UTF_8}) means UTF-8 there; the JVM
 * running the tests knows no such name. This provider gives the JVM the same reading.
 */
public class DeviceCharsetNames extends CharsetProvider {
    private static final Charset UTF_8_UNDERSCORE = new Charset("UTF_8", null) {
        @Override
        public boolean contains(final Charset cs) {
            return StandardCharsets.UTF_8.contains(cs);
        }

        @Override
        public CharsetDecoder newDecoder() {
            return StandardCharsets.UTF_8.newDecoder();
        }

        @Override
        public CharsetEncoder newEncoder() {
            return StandardCharsets.UTF_8.newEncoder();
        }
    };

    @Override
    public Iterator<Charset> charsets() {
        return Collections.singleton(UTF_8_UNDERSCORE).iterator();
    }

    @Override
    public Charset charsetForName(final String charsetName) {
        return UTF_8_UNDERSCORE.name().equalsIgnoreCase(charsetName) ? UTF_8_UNDERSCORE : null;
    }
}
