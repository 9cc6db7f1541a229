/*
 * True only for an HttpDataSource.InvalidResponseCodeException; null or any other value gives
 * false.
 */
package com.veltazo.player.tv

import androidx.media3.datasource.HttpDataSource

// Matches HTTP response code failures.
object MainActivityInvalidResponseFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is HttpDataSource.InvalidResponseCodeException
}
