// Stand-in for the device's TUN interface: Robolectric's VpnService.Builder.establish() returns
// null, as there is no kernel TUN here. This shadow hands the services a descriptor of a
// temporary file instead, so they run through as they would on a device.
package com.example.jarvice.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @Implementation
    protected fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
