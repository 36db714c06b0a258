/*
 * An enum of backend base addresses, with the port added each time url is read.
 */
package com.solrodor.model

/**
 * The backends the app can talk to. MainActivity's "backend" extra picks one by name into DEFAULT.
 * STUB is the stubs/ backend on this machine; its port comes from the system property
 * "backend.port", read on each use.
 */
enum class HekaBackend(private val address: String) {
    STUB("http://127.0.0.1");

    /**
     * The property is read on every access. When it is unset, the port is 8089, so the result is
     * the address followed by ":8089".
     */
    val url: String
        get() = address + ":" + System.getProperty("backend.port", "8089")

    companion object {
        // This is mutable. ModelManager reads it when it builds its REST holder, so set it before
        // the first getInstance or call refreshRestModel afterwards.
        var DEFAULT = STUB
    }
}
