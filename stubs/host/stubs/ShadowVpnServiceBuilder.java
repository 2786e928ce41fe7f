/* Stand-in (stubs/) for the VPN device that Robolectric lacks: VpnService.Builder takes string
   addresses and routes, and establish() hands out a descriptor of a file in place of the tunnel
   device. It keeps the apps that the last tunnel leaves out, and that tunnel's descriptor. */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static List<String> disallowedApplications = new ArrayList<>();
    public static ParcelFileDescriptor tunnel;

    @RealObject private VpnService.Builder mBuilder;
    private final List<String> mDisallowed = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        mDisallowed.add(packageName);
        return mBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        disallowedApplications = new ArrayList<>(mDisallowed);
        tunnel = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        return tunnel;
    }

    @Resetter
    public static void reset() {
        disallowedApplications = new ArrayList<>();
        tunnel = null;
    }
}
