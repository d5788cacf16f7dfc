package io.aldelia.aldelia

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's start: registers the three method channels on the engine's messenger and hands the
 * VPN consent dialog's result to VpnChannelHandler.
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor
        PlatformChannelHandler.register(messenger, this)
        AldeliaAgentChannelHandler.register(messenger)
        VpnChannelHandler.register(messenger, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        VpnChannelHandler.onActivityResult(requestCode, resultCode, data)
    }
}
