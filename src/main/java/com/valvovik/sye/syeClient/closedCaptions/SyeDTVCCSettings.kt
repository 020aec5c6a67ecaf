package com.valvovik.sye.syeClient.closedCaptions

/**
 * The viewer's display settings for DTV (CEA-708) closed captions. The object crosses JNI whole:
 * the native player hands it out through getDTVCCSettings and takes it back through
 * setDTVCCSettings.
 */
class SyeDTVCCSettings
