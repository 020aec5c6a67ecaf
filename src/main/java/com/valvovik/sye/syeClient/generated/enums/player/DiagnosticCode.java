/*
 * Two player diagnostic kinds, each holding a fixed integer code in a public field.
 */
package com.valvovik.sye.syeClient.generated.enums.player;

public enum DiagnosticCode {
    DecodeFailure(0),
    DroppedFrames(1),
    ;

    public final int code;

    DiagnosticCode(int code) {
        this.code = code;
    }
}
