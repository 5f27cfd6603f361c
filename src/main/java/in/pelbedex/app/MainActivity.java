package in.pelbedex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register our bridge plugin for saving files before the web app loads.
    registerPlugin(PrasFilesPlugin.class);
    // The bridge is built in super.onCreate, so plugins must register before it.
    super.onCreate(savedInstanceState);
  }
}
