/*
 * Holds the UUID strings for the UART service and its TX and RX characteristics, plus a peripheral
 * name, as compile-time constants.
 */
package com.lanlemex.app.util

class Constants {
    companion object {

        const val UartServiceUUID = "622312d6-c7dc-44cb-a76e-1f35a97dcd57"
        const val UartTxCharacteristicUUID = "62232000-c7dc-44cb-a76e-1f35a97dcd57"
        const val UartRxCharacteristicUUID = "62232001-c7dc-44cb-a76e-1f35a97dcd57"
        const val PeripheralName = "SPORTS TUTOR"
    }
}
