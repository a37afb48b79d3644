/*
 * Draws the card for one entry of a lazy device list, looked up by index in the shared items list.
 * Each call reads the selected device and per-device settings through state holders, so the card
 * recomposes when either changes. The selected device gets the icon colour and a larger scale, and
 * clicks go to a handler built from the screen model and that device. The card's inner content is
 * drawn by DeviceCardContent, which also gets the favorites state and the play flag.
 */
package io.github.quaralor.playondlna.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import io.github.quaralor.playondlna.R
import io.github.quaralor.playondlna.dlna.DlnaDevice
import io.github.quaralor.playondlna.model.DlnaDevicesListScreenModel

// Renders one device card of the DLNA device list; the selected device is highlighted and slightly enlarged.
internal class DlnaListItemContent(
    private val items: List<Any?>,
    private val dlnaModel: DlnaDevicesListScreenModel,
    private val selectedDeviceDelegate: State<*>,
    private val deviceSettingsDelegate: State<*>,
    private val favoritesDelegate: State<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry at this index must be a DlnaDevice, or the cast throws ClassCastException.
        val device = items[index] as DlnaDevice
        val selectedDevice = dlnaListScreenSelectedDevice(selectedDeviceDelegate)
        val deviceSettings = dlnaListScreenDeviceSettings(deviceSettingsDelegate)
        // The selection is matched by location, not by object identity.
        val isSelectedDevice = selectedDevice?.location == device.location
        // Settings are looked up by usn; a missing entry counts as false.
        val forcePlayOnDlnaManagedPlaylist = deviceSettings[device.usn]?.forcePlayOnDlnaManagedPlaylist ?: false
        // Scales the selected card to 3% larger than the others.
        val cardScale = if (isSelectedDevice) 1.03f else 1.0f
        // Keyed on model and device, so the handler is rebuilt only when one of them changes.
        val onClick = remember(dlnaModel, device) { DeviceClickHandler(dlnaModel = dlnaModel, device = device) }
        // animateItem needs LazyItemScope as its receiver, which is why the modifier chain starts
        // inside with(scope).
        Card(
            modifier = with(scope) { Modifier.animateItem() }
                .padding(8.dp)
                .fillMaxWidth()
                .scale(cardScale)
                .clickable(onClick = onClick),
            colors = CardDefaults.cardColors(containerColor = if (isSelectedDevice) colorResource(R.color.icon_color) else MaterialTheme.colorScheme.surface)
        ) {
            DeviceCardContent(device, favoritesDelegate, dlnaModel, forcePlayOnDlnaManagedPlaylist)
        }
    }
}
