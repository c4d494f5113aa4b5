/*
 * Creates SplashActivity only up to onCreate, takes the permission request it made, and hands back
 * a result array in which every entry is granted except, optionally, one refused index. The
 * activity's own onRequestPermissionsResult then decides what happens. A refusal must finish the
 * activity with a toast, and a full grant must start LanguageSelectActivity.
 */
package com.briritix.smsmanager.setting;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.language.LanguageSelectActivity;
import com.briritix.smsmanager.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start screen asks for its permissions through PermissionRequester and goes on or stops on
 * the answer the activity hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    /**
     * refusedIndex -1 grants every permission; any other value must be a valid index into the
     * requested permissions.
     */
    private SplashActivity answer(int refusedIndex) {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every entry starts
        // granted.
        int[] results = new int[request.requestedPermissions.length];
        if (refusedIndex >= 0) {
            results[refusedIndex] = PackageManager.PERMISSION_DENIED;
        }
        // Called directly with the request code and permissions the activity itself asked for,
        // since no system dialog answers here.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return activity;
    }

    /**
     * Drains the queue of started intents, skipping any without a component, and reports whether
     * one targeted LanguageSelectActivity; the queue is empty afterwards.
     */
    private static boolean startedLanguageChoice(SplashActivity activity) {
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(LanguageSelectActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void refusedPermissionStopsTheStart() {
        SplashActivity activity = answer(1);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(startedLanguageChoice(activity));
    }

    @Test
    public void grantedPermissionsGoOnToTheLanguageChoice() {
        SplashActivity activity = answer(-1);
        assertTrue(startedLanguageChoice(activity));
    }
}
