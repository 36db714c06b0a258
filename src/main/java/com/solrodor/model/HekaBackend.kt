package com.solrodor.model

/**
 * The backends the app can talk to. MainActivity's "backend" extra picks one by name into DEFAULT.
 * STUB is the stubs/ backend on this machine; its port comes from the system property
 * "backend.port".
 */
enum class HekaBackend(val url: String) {
    STUB("http://127.0.0.1:" + System.getProperty("backend.port", "8089"));

    companion object {
        var DEFAULT = STUB
    }
}
