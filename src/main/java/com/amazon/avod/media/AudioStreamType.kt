package com.amazon.avod.media

/**
 * The audio stream types the player knows, each with the FourCC that manifests give it.
 */
enum class AudioStreamType(val fourCC: String) {
    /**
     * AAC low complexity.
     */
    AACL("AACL"),

    /**
     * High efficiency AAC.
     */
    AACH("AACH"),

    /**
     * High efficiency AAC version 2.
     */
    AACHV2("ACH2"),

    /**
     * Dolby Digital Plus.
     */
    DDP("EC-3"),

    /**
     * Dolby Atmos, carried in a Dolby Digital Plus stream.
     */
    ATMOS("ATMO");

    companion object {
        /**
         * @return the stream type whose FourCC matches, ignoring case, or null if none does
         */
        fun fromFourCC(fourCC: String?): AudioStreamType? =
            values().firstOrNull { it.fourCC.equals(fourCC, ignoreCase = true) }
    }
}
