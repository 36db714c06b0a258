/*
 * Reports the result of a consolidated-steps refresh to the delegate on the main thread:
 * serviceFinished on success, otherwise serviceFailed with a fixed message.
 */
package com.solrodor.services.stepsblock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun notifyRefreshFinished(service: StepsBlockService, success: Boolean) {
    if (success) {
        withContext(Dispatchers.Main) {
            service.delegate?.serviceFinished(service)
        }
    } else {
        withContext(Dispatchers.Main) {
            service.delegate?.serviceFailed(service, "Consolidated steps could not be refreshed")
        }
    }
}
