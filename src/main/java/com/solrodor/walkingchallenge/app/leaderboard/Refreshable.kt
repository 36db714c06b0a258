/*
 * One argument-free reload call that a leaderboard list implements.
 */
package com.solrodor.walkingchallenge.app.leaderboard

/**
 * A leaderboard list that can reload its figures from the backend.
 */
interface Refreshable {
    fun refresh()
}
