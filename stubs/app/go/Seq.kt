// Stand-in for the Go mobile runtime's bridge: the core (libv2ray) is a stand-in here, so the
// context is only kept.
package go

import android.content.Context

object Seq {
    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context
    }
}
