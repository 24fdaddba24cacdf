package com.zalvovan.uiview.contents

/**
 * Contents shown at one of several locations (the location codes of its Global).
 */
abstract class LocationContents(protected val location: Int) : Contents()
