/*
 * Declaration order sets each attribute's ordinal and values() order.
 */
package com.solrodor.services.user

/**
 * User attributes a theme can hide from the account form and the leaderboard.
 */
enum class UserAttribute {
    GROUP, FIRSTNAME, LASTNAME, COMPANYNAME, JOBTITLE, COUNTRY
}
