/*
 * Supplies view-model creation extras from the given producer when present, otherwise the
 * activity's default extras, resolved on each call.
 */
package shop.silentiumroom.vpn

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class RoomViewModelExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
