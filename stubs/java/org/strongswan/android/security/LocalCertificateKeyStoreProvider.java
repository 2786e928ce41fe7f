/* Stand-in (stubs/) for the strongSwan engine's key store provider, which no package registry
   serves: a security provider under the same name that offers no algorithms. */
package org.strongswan.android.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {
    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "Stand-in: no local certificate store");
    }
}
