package com.zalvovan.logger

object LogConst {
    private const val CONTEXT_KEY_PREFIX = "context."

    /**
     * The key of a default-context entry in a kit log, e.g. "context.playerId".
     */
    fun contextKey(name: String): String = CONTEXT_KEY_PREFIX + name
}
