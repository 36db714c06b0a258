/*
 * Base for the app's Robolectric tests. Each test gets its own backend, started before the test
 * and stopped after it. ModelManager.reset runs after the stop, so the next test starts without
 * model state left from this one.
 */
package com.solrodor.walkingchallenge.app

import com.solrodor.model.ModelManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/**
 * The host around each test: a fresh stub backend on 127.0.0.1 (port: system property backend.port, set by the pom)
 * and, afterwards, the app's process-wide singletons dropped, as a new process would have them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = BackendServer()
        backend.start(System.getProperty("backend.port", "8089").toInt())
    }

    @After
    fun stopBackend() {
        backend.stop()
        ModelManager.reset()
    }
}
