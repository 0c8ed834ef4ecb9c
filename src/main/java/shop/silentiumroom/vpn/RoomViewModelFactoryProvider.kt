/*
 * Supplies the activity's default view-model provider factory, reading it from the activity each
 * time it is invoked.
 */
package shop.silentiumroom.vpn

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class RoomViewModelFactoryProvider(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
