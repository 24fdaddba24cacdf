package com.zalvovan.core

/**
 * NONE until initialize() starts, INITIALIZING while the ZalvovanS constants are loaded and the
 * guest sign-in runs, INITIALIZED after that. A failed load goes back to NONE.
 */
enum class SessionStatus {
    NONE,
    INITIALIZING,
    INITIALIZED;

    /**
     * Negative when this state comes before other, 0 when equal, positive after.
     */
    fun compare(other: SessionStatus): Int = ordinal - other.ordinal
}
