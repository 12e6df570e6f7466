package com.taltafen.collect;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register plugins before super.onCreate, which builds the Capacitor bridge; plugins
    // registered after it are not exposed to the web layer.
    this.registerPlugin(TaltafenAudioPlugin.class);
    this.registerPlugin(TaltafenFilesPlugin.class);
    this.registerPlugin(TaltafenIntentsPlugin.class);
    this.registerPlugin(TaltafenSenderPlugin.class);
    this.registerPlugin(TaltafenVaultPlugin.class);
    // The bridge and its WebView exist only after this call.
    super.onCreate(savedInstanceState);

    // Debuggable builds only: let the WebView load mixed (http within https) content.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
        && getBridge() != null) {
      getBridge().getWebView().getSettings()
          .setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }
  }
}
