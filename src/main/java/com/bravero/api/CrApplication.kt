package com.bravero.api

import android.app.Application
import android.content.Context
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp

/**
 * The Application that the manifest names. Its context serves the SDK screens' preferences and
 * toasts. FirebaseApp and the Facebook SDK are started here too, for hosts that never run their
 * init providers; where the providers have run, both calls leave things as they are.
 */
class CrApplication : Application() {

    companion object {
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        FirebaseApp.initializeApp(this)
        FacebookSdk.sdkInitialize(this)
    }
}
