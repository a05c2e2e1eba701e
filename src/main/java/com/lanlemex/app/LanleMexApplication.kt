/*
 * Creates the shared RxBleClient at app start; the companion exposes it read-only to activities.
 */
package com.lanlemex.app

import android.app.Application

import com.polidea.rxandroidble2.RxBleClient

class LanleMexApplication: Application() {
    override fun onCreate() {
        super.onCreate()

        rxBleClient = RxBleClient.create(this)
    }

    companion object {
        lateinit var rxBleClient: RxBleClient
            private set
    }
}
