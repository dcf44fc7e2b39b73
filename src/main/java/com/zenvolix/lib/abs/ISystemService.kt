/*
 * Declares the two lifecycle callbacks that every virtual system service implements.
 */
package com.zenvolix.lib.abs

/** A virtual system service: systemReady when created at start, systemStarted once all are ready. */
interface ISystemService {
    fun systemReady()

    fun systemStarted()
}
