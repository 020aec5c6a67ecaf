/*
 * Three player error kinds, each holding a fixed integer code in a public field.
 */
package com.valvovik.sye.syeClient.generated.enums.player;

public enum ErrorCode {
    UnsupportedVideoFormat(0),
    UnsupportedAudioFormat(1),
    ApplicationSuspended(2),
    ;

    public final int code;

    ErrorCode(int code) {
        this.code = code;
    }
}
