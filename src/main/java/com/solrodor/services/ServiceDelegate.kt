/*
 * A callback that a service's owner sets with setServiceDelegate; ThemeService, for one, reports
 * serviceFinished, or serviceFailed with the text from getErrorMessage.
 */
package com.solrodor.services

/**
 * Receives the outcome of a service's asynchronous work.
 */
interface ServiceDelegate {
    fun serviceProgress(service: AbstractService, percent: Int)
    fun serviceFinished(service: AbstractService)
    fun serviceFailed(service: AbstractService, message: String)
}
