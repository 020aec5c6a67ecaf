/*
 * Maps native integer error codes from the player, the OMX layer and Android to named constants,
 * each carrying its code and a short description. Once the class loads, a static block enters
 * every constant into a map keyed by its code, so fromErrorCode and matchesErrorCode are single
 * hash lookups against that map. Codes with no entry resolve to UNKNOWN_PLAYBACK_ERROR rather than
 * null. toString renders the code in hexadecimal along with the constant name and description, and
 * OMXILPlaybackException embeds that text in its message.
 */
package com.amazon.avod.playback.renderer.tate;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Error codes returned from the AIV player, the OMX core and Android.
 */
public enum OMXILPlaybackError {
    /*
     * AIV-specific video renderer error codes
     */
    AIV_RENDERER_INTERNAL_ERROR(                     0xBAD00100,  "Bug in the JNI video renderer"),
    /**
     * Hex literals with the top bit set, such as these, are negative Java ints, so each constant
     * compares equal to the same 32-bit value coming back from native code.
     */
    AIV_RENDERER_INSUFFICIENT_SPACE_IN_AUDIO_BUFFER( 0xBAD00101,  "Insufficient space in audio buffer to copy entire frame of source data."),
    AIV_RENDERER_INSUFFICIENT_SPACE_IN_VIDEO_BUFFER( 0xBAD00102,  "Insufficient space in video buffer to copy entire frame of source data."),
    AIV_BROKEN_AUDIO_FRAME_SEQUENCE(                 0xBAD00103,  "Broken audio frame sequence"),
    AIV_BROKEN_VIDEO_FRAME_SEQUENCE(                 0xBAD00104,  "Broken video frame sequence"),
    
    /*
     * AIV-specific video renderer error codes for invalid use of the renderer
     */
    AIV_INVALID_CALL_SEQUENCE(                 0xBAD01000,  "Invalid sequence of calls to the video renderer"),
    AIV_RENDERER_UNAVAILABLE(                  0xBAD01001,  "No native renderer object is available to receive the call"),

    /*
     * AIV.play-specific error codes
     */
    AIV_PLAY_INIT_FAILURE(                0xBAD00001, "Failed to initialize AIV.play renderer"),
    /**
     * These codes share the 0xBAD00000 range with the renderer codes above and the OMX codes
     * below, interleaved with them, so a new code in that range has to be checked against all
     * three groups, not only its own.
     */
    AIV_PLAY_ALREADY_IN_USE(              0xBAD00050, "AIV.play renderer already in use by another playback session"),
    AIV_PLAY_OUT_OF_MEMORY(               0xBAD00200, "Memory allocation failure in AIV.play"),
    AIV_PLAY_UNSUPPORTED_AUDIO_CODEC(     0xBAD00300, "Attempt to use an unsupported audio codec"),
    AIV_PLAY_UNSUPPORTED_VIDEO_CODEC(     0xBAD00350, "Attempt to use an unsupported video codec"),
    AIV_PLAY_UNSUPPORTED_FORMAT_SWITCH(   0xBAD00400, "Failed to switch content formats on the fly"),
    
    /*
     * Standard AIV.play OMX error codes
     */
    OMX_INIT_FAILURE(                    0xBAD00002, "Failed to initialize OpenMAX platform"),
    OMX_MEDIA_SERVER_DIED(               0xBAD00003, "MediaServer process died"),
    OMX_DRM_ERROR(                       0xBAD00004, "DRM error at playback time"),
    OMX_GENERIC_ERROR(                   0xBAD00005, "Generic error from OMX"),
    OMX_FRAME_DECODE_ERROR(              0xBAD00007, "Frame decoding error (invalid or corrupt data)"),
    OMX_INPUT_RESOLUTION_TOO_HIGH(       0xBAD00008, "Requested resolution is too high for the current device"),
    OMX_FEATURE_NOT_FOUND(               0xBAD00009, "Some required AIV.play feature was unavailable"),
    OMX_STATE_TRANSITION_FAILED(         0xBAD0000A, "AIV.play did not transition to the state we expected it to"),
    
    /*
     * Android error codes
     */
    PERMISSION_DENIED(            -1, "EPERM (permission denied)"),
    /**
     * Each ID is the negated value of the errno named in its description; toString prints such
     * negative IDs as 32-bit two's complement hex, so -1 shows as 0xffffffff.
     */
    NAME_NOT_FOUND(               -2, "ENOENT (name not found)"),
    NO_MEMORY(                   -12, "ENOMEM (no memory)"),
    ALREADY_EXISTS(              -17, "EEXIST (already exists)"),
    NO_INIT(                     -19, "ENODEV (failed to initialize)"),
    BAD_VALUE(                   -22, "EINVAL (bad value)"),
    DEAD_OBJECT(                 -32, "EPIPE (dead object)"),
    BAD_INDEX(                   -75, "EOVERFLOW (bad index)"),
    /**
     * 0x80000000 is Integer.MIN_VALUE, the most negative int, and the constants after it are
     * MIN_VALUE plus 1 through 7.
     */
    ANDROID_UNKNOWN_ERROR(0x80000000, "Unknown error: generic catch-all from OMX layer"),
    /**
     * The additions are constant expressions evaluated at compile time; adding a small positive
     * number to MIN_VALUE moves toward zero and cannot overflow, e.g. 0x80000000 + 1 is
     * -2147483647 and prints as 0x80000001.
     */
    BAD_TYPE(           (0x80000000 + 1), "Android error: bad argument type"),
    FAILED_TRANSACTION( (0x80000000 + 2), "Android error: failed binder transaction"),
    NOT_ENOUGH_DATA(    (0x80000000 + 3), "Android error: not enough data"),
    WOULD_BLOCK(        (0x80000000 + 4), "Android error: operation would block"),
    TIMED_OUT(          (0x80000000 + 5), "Android error: operation timed out"),
    UNKNOWN_TRANSACTION((0x80000000 + 6), "Android error: unknown binder transaction"),
    FDS_NOT_ALLOWED(    (0x80000000 + 7), "Android error: FDS not allowed"),

    /*
     * OMX Core Return Codes
     */
    OMX_INSUFFICIENT_RESOURCES(                  0x80001000, "Insufficient resources to perform requested OMX operation"),
    /**
     * OMX core codes run without gaps from 0x80001000 to 0x80001024, above the Android block that
     * ends at 0x80000007, so the two blocks do not collide.
     */
    OMX_UNDEFINED_ERROR(                         0x80001001, "The cause of the OMX error could not be determined"),
    OMX_INVALID_COMPONENT_NAME(                  0x80001002, "The OMX component name string was not valid"),
    OMX_COMPONENT_NOT_FOUND(                     0x80001003, "No OMX component with the specified name was found"),
    OMX_INVALID_COMPONENT(                       0x80001004, "The component did not have a \"OMX_ComponentInit\" or \"OMX_ComponentDeInit\" entry point"),
    OMX_BAD_PARAMETER(                           0x80001005, "One or more parameters were not valid"),
    OMX_NOT_IMPLEMENTED(                         0x80001006, "The requested OMX function is not implemented"),
    OMX_UNDERFLOW(                               0x80001007, "The OMX buffer was emptied before the next buffer was ready"),
    OMX_OVERFLOW(                                0x80001008, "The OMX buffer was not available when it was needed"),
    OMX_HARDWARE_ERROR(                          0x80001009, "The hardware failed to respond as expected"),
    OMX_INVALID_STATE(                           0x8000100A, "The OMX component is in the state OMX_StateInvalid"),
    OMX_STREAM_CORRUPT(                          0x8000100B, "The stream was found to be corrupt"),
    OMX_PORTS_NOT_COMPATIBLE(                    0x8000100C, "The OMX ports being connected are not compatible"),
    OMX_RESOURCES_LOST(                          0x8000100D, "The resources allocated to an idle OMX component have been lost, resulting in the component returning to the loaded state"),
    OMX_NO_MORE_INDICES(                         0x8000100E, "No more OMX indices can be enumerated"),
    OMX_VERSION_MISMATCH(                        0x8000100F, "The OMX component detected a version mismatch"),
    OMX_COMPONENT_NOT_READY(                     0x80001010, "The OMX component is not ready to return data at this time"),
    OMX_TIMEOUT(                                 0x80001011, "There was a timeout in an OMX operation"),
    OMX_SAME_STATE_TRANSITION(                   0x80001012, "Attempt to transition into the OMX state we were already in"),
    OMX_RESOURCES_PREEMPTED(                     0x80001013, "Resources allocated to an executing or paused OMX component have been preempted, causing the component to return to the idle state"),
    OMX_PORT_UNRESPONSIVE_DURING_ALLOCATION(     0x80001014, "A non-supplier OMX port sends this error to the IL client (via the EventHandler callback) during the allocation of buffers (on a transition from the LOADED to the IDLE state or on a port restart) when it deems that it has waited an unusually long time for the supplier to send it an allocated buffer via a UseBuffer call"),
    OMX_PORT_UNRESPONSIVE_DURING_DEALLOCATION(   0x80001015, "A non-supplier OMX port sends this error to the IL client (via the EventHandler callback) during the deallocation of buffers (on a transition from the IDLE to LOADED state or on a port stop) when it deems that it has waited an unusually long time for the supplier to request the deallocation of a buffer header via a FreeBuffer call"),
    OMX_PORT_UNRESPONSIVE_DURING_STOP(           0x80001016, "A supplier OMX port sends this error to the IL client (via the EventHandler callback) during the stopping of a port (either on a transition from the IDLE to LOADED state or a port stop) when it deems that it has waited an unusually long time for the non-supplier to return a buffer via an EmptyThisBuffer or FillThisBuffer call"),
    OMX_INCORRECT_STATE_TRANSITION(              0x80001017, "Attempting an OMX state transition that is not allowed"),
    OMX_INCORRECT_STATE_OPERATION(               0x80001018, "Attempting a command that is not allowed in the present OMX state"),
    OMX_UNSUPPORTED_SETTING(                     0x80001019, "The values in the OMX parameter or config structure are not supported"),
    OMX_UNSUPPORTED_INDEX(                       0x8000101A, "The OMX parameter or config indicated by the given index is not supported"),
    OMX_BAD_PORT_INDEX(                          0x8000101B, "The OMX port index supplied is incorrect"),
    OMX_PORT_UNPOPULATED(                        0x8000101C, "The OMX port has lost one or more of its buffers and is thus unpopulated"),
    OMX_COMPONENT_SUSPENDED(                     0x8000101D, "OMX component suspended due to temporary loss of resources"),
    OMX_DYNAMIC_RESOURCES_UNAVAILABLE(           0x8000101E, "OMX component suspended due to an inability to acquire dynamic resources"),
    OMX_MBERRORS_IN_FRAME(                       0x8000101F, "Frame macroblock errors detected"),
    OMX_FORMAT_NOTDETECTED(                      0x80001020, "OMX component could not parse or determine the format of an input stream"),
    OMX_CONTENT_PIPE_OPEN_FAILED(                0x80001021, "The content open operation failed"),
    OMX_CONTENT_PIPE_CREATION_FAILED(            0x80001022, "The content creation operation failed"),
    OMX_SEPARATE_TABLES_USED(                    0x80001023, "Separate table information is being used"),
    OMX_TUNNELING_UNSUPPORTED(                   0x80001024, "Tunneling is unsupported by the OMX component"),

    /* Fallback for error codes that match none of the above */
    UNKNOWN_PLAYBACK_ERROR(0x66666666, "Unknown error from native playback component"),
    /**
     * The fallback has its own ID and goes into the lookup map like every other constant, so
     * matchesErrorCode returns true for 0x66666666, while fromErrorCode returns the fallback both
     * for that code and for any unlisted one.
     */
    ;
    
    /** A map of error integer IDs to their associated error objects */
    private static final Map<Integer, OMXILPlaybackError> mErrorCodeMap = new HashMap<>();
    static {
        // Enum constants are all constructed before this static block runs, so the constructor
        // cannot insert into the map itself. EnumSet.allOf yields them in declaration order, so
        // every ID must stay distinct: if two constants shared an ID, put would keep only the
        // later one.
        for (final OMXILPlaybackError nextError : EnumSet.allOf(OMXILPlaybackError.class)) {
            // Autoboxing turns each int ID into an Integer key; lookups with a primitive int box
            // the same way, so equal codes find the same entry.
            mErrorCodeMap.put(nextError.mID, nextError);
        }
    }
    
    /** The integer ID of the error code */
    private final int mID;
    
    /** A short description of the error */
    private final String mDescription;
    
    /**
     * Private enum constructor
     * @param myID The error code ID
     * @param description A short description of the error
     */
    private OMXILPlaybackError(final int myID, final String description) {
        mID = myID;
        mDescription = description;
    }
    
    /**
     * Retrieve the error for a given integer error code
     * @param mediaError The error code to convert
     * @return The matching error, or UNKNOWN_PLAYBACK_ERROR if no such error can be found
     */
    public static OMXILPlaybackError fromErrorCode(final int mediaError) {
        // containsKey is checked first because get returns null for a missing key, and no null is
        // ever stored. Example: 0x80001011 yields OMX_TIMEOUT, while 42 yields
        // UNKNOWN_PLAYBACK_ERROR.
        return mErrorCodeMap.containsKey(mediaError) ? mErrorCodeMap.get(mediaError) : UNKNOWN_PLAYBACK_ERROR;
    }

    /**
     * Returns true if the given error code matches one of this enum's IDs
     */
    public static boolean matchesErrorCode(final int mediaError) {
        // Lets callers tell a real match from the fallback, which fromErrorCode alone cannot do;
        // OMXILPlaybackException uses it to decide whether to try LicenseError next.
        return mErrorCodeMap.containsKey(mediaError);
    }
    
    /**
     * Returns the raw signed code that fromErrorCode looks up; OMXILRenderer compares a native
     * code against it to detect OMX_COMPONENT_NOT_FOUND.
     */
    public int getID() {
        return mID;
    }
    
    @Override
    public String toString() {
        // %x prints the int as unsigned lowercase hex, so OMX_TIMEOUT renders as "error
        // 0x80001011: OMX_TIMEOUT: There was a timeout in an OMX operation"; name() is used here
        // because calling toString() would recurse into this method.
        return String.format("error 0x%x: %s: %s", mID, name(), mDescription);
    }
}
