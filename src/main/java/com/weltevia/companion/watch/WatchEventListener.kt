/*
 * Callbacks WatchCommManager makes on the main thread for watch connectivity and listening
 * requests.
 */
package com.weltevia.companion.watch

/** WatchCommManager からのイベント通知 */
interface WatchEventListener {
    fun onWatchConnected()
    fun onWatchDisconnected()
    fun onStartListeningRequested()
    fun onStopListeningRequested()
}
