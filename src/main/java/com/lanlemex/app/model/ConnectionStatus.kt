/*
 * Connection phases of the activity; title is the label updateConnectionStatusUI shows.
 */
package com.lanlemex.app.model

enum class ConnectionStatus(val id: Int, val title: String) {
    NOT_CONNECTED(0, "Not Connected"),
    SCANNING(1, "Scanning..."),
    CONNECTING(2, "Connecting..."),
    CONNECTED(3, "Connected")
}
