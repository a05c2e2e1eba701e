/*
 * Each command pairs a switch id with the one-character string whose bytes sendCommand writes to
 * the UART RX characteristic.
 */
package com.lanlemex.app.model

enum class Command(val switchId: Int, val asciiValue: String) {
    START_STOP(1, "1"),
    SPEED_UP(2, "2"),
    SPEED_DOWN(3, "3"),
    ELEV_UP(4, "4"),
    ELEV_DOWN(5, "5"),
    SPIN_UP(6, "6"),
    SPIN_DOWN(7, "7"),
    INTERVAL_UP(8, "8"),
    INTERVAL_DOWN(9, "9"),
    OSC_OFF(10, "A"),
    OSC_RANDOM(11, "B"),
    OSC_2_LINE(12, "C"),
    PRESET1(14, "E"),
    PRESET2(15, "F"),
    SEQUENCE1(16, "G"),
    PRESET3(18, "H"),
    PRESET4(19, "I"),
    SEQUENCE2(20, "J")
}
