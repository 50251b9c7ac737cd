/*
 * At process start, onCreate starts PhoneAuth first, then RoomController, passing this
 * application.
 */
package com.melteto.ilmconnect

import android.app.Application

class IlmConnectApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PhoneAuth.start(this)
        RoomController.start(this)
    }
}
