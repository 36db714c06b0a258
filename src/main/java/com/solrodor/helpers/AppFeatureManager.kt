/*
 * Builds, from the current theme, a map from each feature the theme enables to a function that
 * finds that feature's ticket code only when called. getEnabledFeatures reads the theme once and
 * adds only the features it configures. The lookup helper wraps each code in a lambda, so no
 * ticket search runs while the map is built. Scan-in maps to a function that always returns null.
 */
package com.solrodor.helpers

import com.solrodor.model.TicketCode
import com.solrodor.services.ThemeService
import com.solrodor.services.ticket.TicketService
import com.solrodor.walkingchallenge.app.MyApp

interface AppFeatureManager {

    /**
     * Getting feature list based on current theme
     */
    fun getEnabledFeatures(): Map<AppFeature, (() -> TicketCode?)> {
        val featureMap = hashMapOf<AppFeature, () -> TicketCode?>()

        // If there is no current theme, nothing is added and the returned map is empty.
        val themeService = ThemeService(MyApp.applicationContext())
        themeService.currentTheme?.let { theme ->
            if (theme.scanEnabled) {
                // Scan-in has no ticket code to look up
                featureMap[AppFeature.SCAN_IN] = { null }
            }

            theme.twitterTicketCode?.let { ticketCode ->
                featureMap[AppFeature.TWEET] = lookup(ticketCode)
            }

            theme.meditationTicketCode?.let { ticketCode ->
                featureMap[AppFeature.MEDITATE] = lookup(ticketCode)
            }

            theme.socialScanTicketCode?.let { ticketCode ->
                featureMap[AppFeature.CONNECT] = lookup(ticketCode)
            }

            theme.facebookTicketCode?.let { ticketCode ->
                featureMap[AppFeature.FACEBOOK] = lookup(ticketCode)
            }

            // Only the first code in the list is used, and an empty list adds no entry; the
            // virtual-run, journal and email-connect lists below follow the same rule.
            theme.linkTicketCodes?.let { ticketCodes ->
                ticketCodes.firstOrNull()?.let {
                    featureMap[AppFeature.LINK] = lookup(it)
                }
            }

            theme.mediaStreamingTicketCodes?.let { ticketCodes ->
                val features = AppFeature.media
                // Codes are paired with AppFeature.media by index, and any extra codes are
                // dropped: with three codes and two media features, the first two are mapped and
                // the third is ignored.
                for (i in ticketCodes.indices) {
                    if (i > features.size - 1) break
                    val feature = features[i]
                    featureMap[feature] = lookup(ticketCodes[i])
                }
            }

            theme.virtualRunTicketCodes?.let { ticketCodes ->
                ticketCodes.firstOrNull()?.let {
                    featureMap[AppFeature.VIRTUAL_RUN] = lookup(it)
                }
            }

            theme.mindfulnessJournalTicketCodes?.let { ticketCodes ->
                ticketCodes.firstOrNull()?.let {
                    featureMap[AppFeature.MINDFULNESS_JOURNAL] = lookup(it)
                }
            }

            theme.emailConnectTicketCodes?.let { ticketCodes ->
                ticketCodes.firstOrNull()?.let {
                    featureMap[AppFeature.EMAIL_CONNECT] = lookup(it)
                }
            }
        }
        return featureMap
    }

    private fun lookup(nameOrCode: String): () -> TicketCode? {
        // A new TicketService is built inside the lambda, so the search runs each time the
        // function is invoked, not when the map is built.
        return { TicketService(MyApp.applicationContext()).findActiveTicketCodeByNameOrCode(nameOrCode) }
    }
}
