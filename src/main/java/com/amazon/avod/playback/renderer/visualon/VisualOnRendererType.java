package com.amazon.avod.playback.renderer.visualon;

/**
 * How the VisualOn renderer decodes: in software, or with the device's hardware decoders. The int is what the
 * native library expects.
 */
public enum VisualOnRendererType {
    SOFTWARE(0),
    HARDWARE(1);

    private final int mType;

    VisualOnRendererType(final int type) {
        mType = type;
    }

    /**
     * @return the decoder type as the native library takes it.
     */
    public int getTypeAsInt() {
        return mType;
    }
}
