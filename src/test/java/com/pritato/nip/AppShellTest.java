/*
 * Starts two activities that the app's manifest declares and checks that each one finishes as soon
 * as it is set up, one of them with a canceled result. It then checks every id in the hand-written
 * R class against the resources that Robolectric loads.
 */
package com.pritato.nip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The class is loaded from the manifest entry, not from the name passed in. An activity
     * missing from the manifest makes getActivityInfo throw, and one that is not exported fails
     * the assertion.
     */
    private Activity startDeclared(String className) throws Exception {
        ComponentName component = new ComponentName(context, className);
        ActivityInfo info = context.getPackageManager().getActivityInfo(component, PackageManager.MATCH_ALL);
        assertTrue(className + " is exported", info.exported);
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so a finish() called on
        // the way shows up in isFinishing() for the caller.
        return Robolectric.buildActivity(type, new Intent().setComponent(component)).setup().get();
    }

    @Test
    public void weChatLoginCallbackStartsFromItsComponentAndFinishes() throws Exception {
        assertTrue(startDeclared("com.pritato.nip.wxapi.WXEntryActivity").isFinishing());
    }

    @Test
    public void weChatPaymentCallbackAnswersUnpaidAndFinishes() throws Exception {
        Activity activity = startDeclared("com.pritato.nip.wxapi.WXPayEntryActivity");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void everyHandWrittenIdResolvesToItsResource() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Each nested class of R is one resource type, and each static field is one id.
                // For R.drawable.icon, the id must resolve back to entry name icon and type name
                // drawable.
                assertEquals(field.getName(), context.getResources().getResourceEntryName(field.getInt(null)));
                assertEquals(type.getSimpleName(), context.getResources().getResourceTypeName(field.getInt(null)));
            }
        }
        assertEquals("NIP", context.getString(R.string.app_name));
        assertNotNull(context.getDrawable(R.drawable.icon));
        assertEquals(R.drawable.icon, context.getApplicationInfo().icon);
    }
}
