package com.zalvovan.logger

/**
 * The kit a Logger reports for, e.g. LogContext("Facebook", "4.9.0.1.1").
 */
class LogContext(val kitName: String, val version: String)
