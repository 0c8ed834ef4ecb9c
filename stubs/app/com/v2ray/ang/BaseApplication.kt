// Replacement for the base client's application class (the base client is not in the repo and no
// registry serves it): it opens the store that MmkvManager keeps its settings and servers in.
package com.v2ray.ang

import android.app.Application
import com.v2ray.ang.handler.MmkvManager

class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MmkvManager.open(this)
    }
}
