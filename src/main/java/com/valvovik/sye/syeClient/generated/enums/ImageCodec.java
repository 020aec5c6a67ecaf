/*
 * Maps image codec codes 0, 1 and 2 to constants; parseValue throws IllegalArgumentException
 * naming the number for any other code, such as 3 or -1.
 */
package com.valvovik.sye.syeClient.generated.enums;

public enum ImageCodec {
    Undefined(0),
    JPEG(1),
    PNG(2);

    private final int value;

    ImageCodec(int value) {
        this.value = value;
    }

    public static ImageCodec parseValue(int value) {
        switch (value) {
            case 0:
                return Undefined;
            case 1:
                return JPEG;
            case 2:
                return PNG;
            default:
                throw new IllegalArgumentException("No ImageCodec with value " + value);
        }
    }
}
