package com.amazon.avod.core;

import java.util.HashMap;

/**
 * A mapping of media formats to title formats. 
 */
public class TitleFormats extends HashMap<String, TitleFormat> {

    private static final long serialVersionUID = 1L;
    /**
     * Only this exact audio format type counts as surround. An empty map, or formats without audio
     * types, give false.
     */
    private static final String AC_3_5_1 = "AC_3_5_1";
    
    /**
     * @return True if any of the title formats contain surround sound information. False otherwise.
     */
    public boolean hasSurroundSound() {
        for (final  TitleFormat format : this.values()) {
            for (final String formatType : format.getAudioFormatTypes()) {
                if (AC_3_5_1.equals(formatType)) {
                    return true;
                }
            }
        }
        
        return false;
    }

}
