package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime's module base class. The host that creates a module hands it
 * the instance it runs in and forwards the Activity's permission results and destroy to it.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityDestroy() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
