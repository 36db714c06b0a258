/*
 * Declaration order fixes each source's ordinal and the order of values().
 */
package com.solrodor.services.device

/**
 * The kinds of step trackers a theme can allow.
 */
enum class StepSource {
    PHONE, FITBIT, MOCK, GARMIN, GOOGLEFIT, SPARKBAND, FITPOLO
}
