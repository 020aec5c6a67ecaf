package com.amazon.alta.h2shared.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.amazon.alta.h2shared.models.IDeepCloneable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Random;
import java.util.Set;

public final class Utils {

    private static final float IMAGE_ROUNDING_PERCENTAGE = 0.10f;
    private static final String CARRIAGE_RETURN = "\n";
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    private Utils() {
        // This should never be called since Utils is just used as a repository
        // of related functions.
    }

    /**
     * Convert an object that is a buffered stream to a string.
     * @param buffer Object to convert to string.
     * @return String representation of the buffered stream, each line followed by a line break.
     * @throws IOException If there is an issue using or writing to the stream an IOException will
     *                     be thrown.
     */
    public static String convertInputStreamToString(BufferedInputStream buffer) throws IOException {
        // Uses the platform default charset. Every line, the last included, is followed by a line
        // feed, so CRLF endings collapse and a trailing newline is always added. For example, "a"
        // CRLF "b" returns "a\nb\n".
        final BufferedReader reader = new BufferedReader(new InputStreamReader(buffer));
        final StringBuilder stringBuilder = new StringBuilder();

        String line;
        line = reader.readLine();
        while (line != null) {
            stringBuilder.append(line).append(CARRIAGE_RETURN);
            line = reader.readLine();
        }

        return stringBuilder.toString();
    }

    /**
     * Deep clones the provided object.
     * @param object An instance that the model can decide the best way to deep clone.
     * @param <ObjectType> The type of instance that's being cloned.
     * @return A clone of the provided object. If null was provided then null is returned.
     */
    public static <ObjectType> ObjectType deepClone(final IDeepCloneable<ObjectType> object)
    {
        ObjectType clonedObject = null;
        if (object != null) {
            // Null in, null out. Otherwise the object itself decides how deep the copy goes.
            clonedObject = object.deepClone();
        }

        return clonedObject;
    }

    /**
     * Get the file extension of the provided file path.
     * @param filePath File path to extract the extension from.
     * @return File extension of the provided file path or empty string if the extension couldn't
     *         be determined.
     */
    public static String getFileExtension(final String filePath) {
        // The last dot is used, so "photo.tar.gz" gives "gz". A dot at index 0 is ignored, so
        // ".profile" gives "", and "file." also gives "". A null path throws.
        final int extensionIndex = filePath.lastIndexOf('.');
        final String extension;

        if (extensionIndex > 0) {
            extension = filePath.substring(extensionIndex + 1);
        }
        else {
            extension = "";
        }

        return extension;
    }

    /**
     * Get a random string with the number of characters provided. This random string will only
     * contain lowercase letters and digits.
     * @param numCharacters Number of characters in the random string.
     * @return Random string with the number of characters provided.
     */
    public static String getRandomString(final int numCharacters) {
        // Each of the 36 allowed characters is equally likely, so 16 characters give 36^16
        // possible strings. A count of zero or less returns an empty string.
        final Random random = new SecureRandom();
        final StringBuilder stringBuilder = new StringBuilder();

        for (int index = 0; index < numCharacters; index++) {
            final int randomIndex = random.nextInt(ALLOWED_CHARACTERS.length());
            final char randomChar = ALLOWED_CHARACTERS.charAt(randomIndex);
            stringBuilder.append(randomChar);
        }

        return stringBuilder.toString();
    }

    /**
     * Get a rounded bitmap from the provided bitmap.
     * @param bitmap Bitmap to round.
     * @return Rounded bitmap.
     */
    public static Bitmap getRoundedBitmap(final Bitmap bitmap) {
        Bitmap roundedBitmap;

        if (bitmap == null) {
            roundedBitmap = null;
        }
        else {
            // The corner radius is 10% of the width and is used for both axes. For example, a 200
            // px wide bitmap gets a 20 px radius.
            final int round = (int) (bitmap.getWidth()  * IMAGE_ROUNDING_PERCENTAGE);
            // The new bitmap starts with all pixels zero, so the corners outside the rounded
            // rectangle stay cleared.
            roundedBitmap = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight(),
                bitmap.getConfig());

            final Canvas canvas = new Canvas(roundedBitmap);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The rectangle matches the source size, so source pixels map one to one and CLAMP
            // never extends an edge.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(
                new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), round, round, paint);
        }

        return roundedBitmap;
    }

    /**
     * Get a scaled bitmap from the provided bitmap.
     * @param bitmap Bitmap to scale.
     * @param maxBitmapWidth Max allowed width of the scaled bitmap. This must be greater than zero
     *                       or an IllegalArgumentException will be thrown.
     * @param maxBitmapHeight Max allowed height of the scaled bitmap. This must be greater than
     *                        zero or an IllegalArgumentException will be thrown.
     * @return Scaled bitmap of the provided bitmap.
     */
    public static Bitmap getScaledBitmap(
        final Bitmap bitmap,
        final int maxBitmapWidth,
        final int maxBitmapHeight)
    {
        final Bitmap scaledBitmap;

        // A null bitmap returns null before the limits are checked, so invalid limits do not throw
        // in that case.
        if (bitmap == null) {
            scaledBitmap = null;
        }
        else if ((maxBitmapWidth <= 0) || (maxBitmapHeight <= 0)) {
            throw new IllegalArgumentException("maxWidth and maxHeight must be greater than 0.");
        }
        else if ((bitmap.getWidth() <= maxBitmapWidth) && (bitmap.getHeight() <= maxBitmapHeight)) {
            // Don't up-scale
            scaledBitmap = bitmap;
        }
        else {
            // Need to resize so calculate the new height and width appropriately.
            // Only resize based on height or width so that there is no cropping and warping
            // the whole image continues to show up.
            final float widthScale = (bitmap.getWidth() * 1.0f) / maxBitmapWidth;
            final float heightScale = (bitmap.getHeight() * 1.0f) / maxBitmapHeight;
            final int scaledHeight;
            final int scaledWidth;
            // The axis with the larger ratio is pinned to its limit, and the other follows the
            // aspect ratio, truncated. For example, 400x200 into 100x100 gives scales 4 and 2 and
            // a 100x50 result.
            if (widthScale >= heightScale) {
                scaledWidth = maxBitmapWidth;
                scaledHeight = (int) (bitmap.getHeight() / widthScale);
            }
            else {
                scaledHeight = maxBitmapHeight;
                scaledWidth = (int) (bitmap.getWidth() / heightScale);
            }

            // The true argument enables bilinear filtering for a smoother result.
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        }

        return scaledBitmap;
    }

    /**
     * Get a bitmap that is cropped to the provided bitmap. That is, it will create a square based
     * on the smallest dimension of the provided bitmap and then use that square to create the
     * bitmap.
     * @param bitmap Bitmap to crop to a square.
     * @return Square cropped bitmap. This will be in image centric ordinates with the smallest
     *         dimension clipped at the mid point.
     */
    public static Bitmap getSquareCroppedBitmap(final Bitmap bitmap) {
        final Bitmap squareCrop;

        int squareEdge;
        int offsetX = 0;
        int offsetY = 0;

        // If the width and height are the same we don't need to worry about anything
        // since we'll always just send back the original image
        if (bitmap.getWidth() != bitmap.getHeight()) {
            // Default the square side to the width
            squareEdge = bitmap.getWidth();

            // The crop is centred on the longer axis. For example, 300x200 gives a 200 edge with
            // offsetX 150 - 100 = 50. Integer halving leaves any odd extra pixel on the far side,
            // so 301x200 also gives offset 50. A null bitmap throws.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                squareEdge = bitmap.getHeight();
                offsetX = (bitmap.getWidth() / 2) - (bitmap.getHeight() / 2);
            } else if (bitmap.getHeight() > bitmap.getWidth()) {
                squareEdge = bitmap.getWidth();
                offsetY = (bitmap.getHeight() / 2) - (bitmap.getWidth() / 2);
            }

            squareCrop = Bitmap.createBitmap(bitmap, offsetX, offsetY, squareEdge, squareEdge);
        }
        else {
            // Already square: the same instance is returned, not a copy.
            squareCrop = bitmap;
        }
        return squareCrop;
    }

    /**
     * Generates a tag meant for use with {@link android.util.Log} that will make filtering in
     * LogCat easier. All tags will be prefixed with "alta.".
     * @param forClass Required name of the class where the tag is being used. This will be used to
     *                 append to the prefix to create the tag.
     * @return String tag value for use with the {@link android.util.Log} class.
     */
    public static String getTag(final Class<?> forClass) {
        // For example, JSONUtils gives "alta.JSONUtils".
        return "alta." + forClass.getSimpleName();
    }

    /**
     * Determine if the provided string is not empty.
     * @param string String to check.
     * @return true if the string is not empty; false otherwise (i.e. the String is null or empty)
     */
    public static boolean isNotEmpty(final String string) {
        return !isNullOrEmpty(string);
    }

    /**
     * Determine if the provided collection is not empty.
     * @param collection Collection to check.
     * @return true if the collection is not empty; false otherwise (i.e. the collection is null
     *         or empty)
     */
    public static boolean isNotEmpty(final Collection<?> collection) {
        return !isNullOrEmpty(collection);
    }

    /**
     * Determine if the provided string is null or empty.
     * @param string String to check.
     * @return true if the string is null or empty; false otherwise
     */
    public static boolean isNullOrEmpty(final String string) {
        return (string == null) || string.isEmpty();
    }

    /**
     * Determine if the provided collection is null or empty.
     * @param collection Collection to check.
     * @return true if the collection is null or empty; false otherwise
     */
    public static boolean isNullOrEmpty(final Collection<?> collection) {
        return (collection  == null) || collection.isEmpty();
    }

    /**
     *  Test if a string is supported by a specific character set.
     *
     * @param set - set to test
     * @param string - string to test
     * @return - true if the string is valid under the set; false otherwise.
     */
    public static boolean isValidForCharacterSet(final Charset set,
        final String string) {

        return set.newEncoder().canEncode(string);
    }

    /**
     *  Test if a string is supported by at least one character set.
     *
     * @param sets - the set(s) to test
     * @param string - the string to test
     * @return - true is the string is support by at least one set; otherwise false.
     */
    public static boolean isValidForCharacterSets(final Set<Charset> sets,
        final String string) {

        // Stops at the first charset that can encode the string. An empty set returns false.
        for (final Charset set : sets) {
            if ( isValidForCharacterSet(set, string) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins all strings in a given collection separated by the given separator.
     * @param strings - Collection of strings to be joined
     * @param separator - String separator
     * @return String of all items joined by separator
     */
    public static String join(final Collection<String> strings, final String separator){
        StringBuilder sb = new StringBuilder();
        // The separator is written before every item except the first. For example, "a" and "b"
        // with ", " give "a, b". An empty collection gives "", and a null item appears as "null".
        String separatorString = "";
        for(String item : strings){
            sb.append(separatorString);
            sb.append(item);
            separatorString = separator;
        }
        return sb.toString();
    }

    public static boolean stringsEqual(String one, String two){
        // Two nulls are equal. A null and a non-null string are not.
        return (one == null ? two == null : one.equals(two));
    }
}
