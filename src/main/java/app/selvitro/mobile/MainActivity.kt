/*
 * Registers SolanaMwaPlugin before super.onCreate, which builds the Capacitor bridge from
 * registered plugins.
 */
package app.selvitro.mobile

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(SolanaMwaPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
