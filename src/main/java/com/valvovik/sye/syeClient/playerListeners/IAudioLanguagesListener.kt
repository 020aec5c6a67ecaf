/*
 * Callback for the list of audio languages available to the player.
 */
package com.valvovik.sye.syeClient.playerListeners

interface IAudioLanguagesListener {
    fun onAvailableAudioLanguages(audioLanguages: List<String>)
}
