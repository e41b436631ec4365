/*
 * peekService reads Robolectric's ShadowInstrumentation internals by field name. For each service
 * connection the application still holds bound, it looks up that connection's stored bind data. It
 * returns the recorded binder when the recorded component equals the intent's component.
 */
package com.zalleria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * peekService as on the device: the binder of the service the intent names while the app holds it
 * bound, and null while it doesn't (Robolectric's own answer is always null).
 */
@Implements(BroadcastReceiver.class)
public class ShadowPeekServiceReceiver extends ShadowBroadcastReceiver {

    @Implementation
    protected IBinder peekService(Context context, Intent service) {
        ShadowInstrumentation device = Shadow.extract(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
        Map<ServiceConnection, Object> connected = ReflectionHelpers.getField(device, "serviceConnectionDataForServiceConnection");
        for (ServiceConnection bound : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            Object data = connected.get(bound);
            // Connections without stored data are skipped; the intent must name an explicit
            // component, since getComponent is dereferenced directly.
            if (data != null && service.getComponent().equals(ReflectionHelpers.getField(data, "componentNameForBindService"))) {
                return ReflectionHelpers.getField(data, "binderForBindService");
            }
        }
        // Reached when no bound connection's component matches.
        return null;
    }
}
