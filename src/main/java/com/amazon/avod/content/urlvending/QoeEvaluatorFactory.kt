/*
 * Builds a QoeEvaluator from the configured model type and logs which one was chosen.
 */
package com.amazon.avod.content.urlvending

import com.amazon.avod.content.event.ContentManagementEventBus
import com.amazon.avod.util.DLog

object QoeEvaluatorFactory {
    fun newQoeEvaluator(
        contentEventDispatcher: ContentManagementEventBus,
        qoeConfig: QoeConfigInterface,
    ): QoeEvaluator {
        // Only this exact type selects the playback-and-network model; every other value falls
        // back to the network-features evaluator.
        return if (qoeConfig.qoeModelType == QoeModelType.MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES) {
            DLog.logf("QoeEvaluator is created with MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES.")
            QoeEvaluatorUsingPlaybackAndNetworkFeatures(contentEventDispatcher, qoeConfig)
        } else {
            DLog.logf("QoeEvaluator is created with MODEL_USING_NETWORK_FEATURES.")
            QoeEvaluatorUsingNetworkFeatures(contentEventDispatcher, qoeConfig)
        }
    }
}
