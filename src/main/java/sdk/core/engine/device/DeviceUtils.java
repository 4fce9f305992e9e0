/*
 * Small lookups on the context and on the engine's settings. getResponseMode reads the same
 * SETTINGS key that PlaceEngineBase.setResponseMode writes, and ScanPolicy.toResponseType maps
 * that value to a response type.
 */
package sdk.core.engine.device;

import android.content.Context;

import com.loplat.placeengine.PlaceEngineBase;

import sdk.core.engine.storage.LocalStore;

public class DeviceUtils {
    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** 0 (place events) unless the app set another mode through PlaceEngineBase. */
    public static int getResponseMode(Context context) {
        return LocalStore.getInt(context, PlaceEngineBase.SETTINGS, PlaceEngineBase.KEY_RESPONSE_MODE, 0);
    }
}
