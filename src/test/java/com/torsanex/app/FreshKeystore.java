package com.torsanex.app;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import stub.keystore.AndroidKeyStoreProvider;

/** A device has its keystore before any app starts; each test's app starts on an empty one. */
public final class FreshKeystore implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
    }
}
