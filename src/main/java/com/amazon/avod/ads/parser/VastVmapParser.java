package com.amazon.avod.ads.parser;

import android.util.Xml;

import com.amazon.avod.ads.parser.parsers.VastDocumentParser;
import com.amazon.avod.ads.parser.parsers.VmapDocumentParser;
import com.amazon.avod.ads.parser.vast.VastDocument;
import com.amazon.avod.ads.parser.vmap.VmapDocument;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses VAST and VMAP documents with a namespace aware pull parser.
 */
public class VastVmapParser {
    /**
     * Throws FileNotFoundException when the file cannot be opened. A null file throws
     * NullPointerException with the name "file".
     */
    private static InputStream createInputStreamFromFile(@Nonnull final File file) throws FileNotFoundException {
        Preconditions.checkNotNull(file, "file");

        final InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
        return inputStream;
    }

    private static InputStream createInputStreamFromText(@Nonnull final String documentText) {
        Preconditions.checkNotNull(documentText, "documentText");

        // The text is encoded as UTF-8 bytes, and the parser's encoding detection then reads those
        // bytes.
        final InputStream inputStream =
            new BufferedInputStream(new ByteArrayInputStream(documentText.getBytes(Charsets.UTF_8)));
        return inputStream;
    }

    @Nonnull
    private static XmlPullParser createParser(@Nonnull final InputStream inputStream)
        throws XmlPullParserException, IOException {
        // The stream is not closed here. Callers own it and close it.
        Preconditions.checkNotNull(inputStream, "inputStream");

        // Create an Android pull parser for the XML stream.
        final XmlPullParser parser = Xml.newPullParser();

        // Turn on namespace awareness.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

        // A null encoding lets the parser detect the encoding itself.
        parser.setInput(inputStream, null);
        // This skips the prolog and whitespace, so the document parsers receive the parser on the
        // root start tag. A document whose first significant event is not a tag throws
        // XmlPullParserException here.
        parser.nextTag();
        return parser;
    }

    /**
     * Loads a VAST document from the given file.
     * @param file The file to load the VAST document from.
     * @return The VAST document loaded.
     * @throws XmlPullParserException Thrown if parsing of the XML document fails.
     * @throws IOException Thrown if the file cannot be read.
     */
    @Nonnull
    public static VastDocument loadVastDocument(@Nonnull final File file)
        throws XmlPullParserException, IOException {
        // The stream is opened before try. If opening throws, there is nothing to close.
        final InputStream inputStream = createInputStreamFromFile(file);

        try {
            final XmlPullParser parser = createParser(inputStream);
            return VastDocumentParser.parse(parser);
        } finally {
            if (inputStream != null) {
                // Closing in finally releases the file handle even when parsing throws.
                inputStream.close();
            }
        }
    }

    /**
     * Loads a VAST document from the given text.
     * @param documentText The text representation of the VAST document.
     * @return The VAST document loaded.
     * @throws XmlPullParserException Thrown if parsing of the XML document fails.
     * @throws IOException Thrown if text cannot be read.
     */
    @Nonnull
    public static VastDocument loadVastDocument(@Nonnull final String documentText)
        throws XmlPullParserException, IOException {
        final InputStream inputStream = createInputStreamFromText(documentText);

        try {
            final XmlPullParser parser = createParser(inputStream);
            return VastDocumentParser.parse(parser);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Loads a VMAP document from the given file.
     * @param file The file to load the VMAP document from.
     * @return The VMAP document loaded.
     * @throws XmlPullParserException Thrown if parsing of the XML document fails.
     * @throws IOException Thrown if the file cannot be read.
     */
    @Nonnull
    public static VmapDocument loadVmapDocument(@Nonnull final File file)
        throws XmlPullParserException, IOException {
        // The stream is opened before try. If opening throws, there is nothing to close.
        final InputStream inputStream = createInputStreamFromFile(file);

        try {
            final XmlPullParser parser = createParser(inputStream);
            return VmapDocumentParser.parse(parser);
        } finally {
            if (inputStream != null) {
                // Closing in finally releases the file handle even when parsing throws.
                inputStream.close();
            }
        }
    }

    /**
     * Loads a VMAP document from the given text.
     * @param documentText The text representation of the VMAP document.
     * @return The VMAP document loaded.
     * @throws XmlPullParserException Thrown if parsing of the XML document fails.
     * @throws IOException Thrown if text cannot be read.
     */
    @Nonnull
    public static VmapDocument loadVmapDocument(@Nonnull final String documentText)
        throws XmlPullParserException, IOException {
        final InputStream inputStream = createInputStreamFromText(documentText);

        try {
            final XmlPullParser parser = createParser(inputStream);
            return VmapDocumentParser.parse(parser);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
