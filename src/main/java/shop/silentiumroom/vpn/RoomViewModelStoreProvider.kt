/*
 * Supplies the activity's view-model store, read from the activity on each invocation.
 */
package shop.silentiumroom.vpn

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class RoomViewModelStoreProvider(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
