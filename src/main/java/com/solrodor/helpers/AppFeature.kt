/*
 * Lists the launchable features; media holds the twelve MEDIA entries in numeric order, unlike
 * their interleaved declaration order.
 */
package com.solrodor.helpers

enum class AppFeature {
    SCAN_IN, CONNECT, MEDITATE, TWEET, FACEBOOK, LINK,
    MEDIA1, MEDIA2, VIRTUAL_RUN, MINDFULNESS_JOURNAL, MEDIA3, MEDIA4, MEDIA5, EMAIL_CONNECT,
    MEDIA6, MEDIA7, MEDIA8, MEDIA9, MEDIA10, MEDIA11, MEDIA12;

    companion object {
        val media = arrayOf(MEDIA1, MEDIA2, MEDIA3, MEDIA4, MEDIA5, MEDIA6, MEDIA7, MEDIA8, MEDIA9,
            MEDIA10, MEDIA11, MEDIA12)
    }
}
