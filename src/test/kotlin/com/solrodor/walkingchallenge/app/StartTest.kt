/*
 * Runs MainActivity with an empty store and checks three things: it lands on UnknownEventActivity,
 * its list shows the three seeded events in the asserted order, and showing the list makes no
 * event current.
 */
package com.solrodor.walkingchallenge.app

import android.content.Intent
import android.widget.ListView
import com.solrodor.services.EventService
import com.solrodor.walkingchallenge.app.eventselection.UnknownEventActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The app's start with nothing stored shows the seeded events, in priority, start and title order. */
class StartTest : AppTestBase() {
    @Test
    fun startWithoutEventShowsTheSeededEventsInOrder() {
        val activity = Host.run(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        assertEquals(UnknownEventActivity::class.java, activity.javaClass)
        val list = activity.findViewById<ListView>(R.id.eventList)
        // Row titles are read through each adapter item's toString, so the expected strings are
        // whatever the items render as.
        val shown = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(listOf("Team Step Challenge 2026", "Open Walking Challenge", "Virtual 5K Run"), shown)
        assertEquals(null, EventService(activity).currentEvent)
    }
}
