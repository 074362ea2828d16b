/*
 * Drives the player screen's per-track context menu to check that a track can become the default
 * ringtone, notification or alarm sound, or be shared. Each test launches the app through
 * Start.launch and picks a menu group with Screen.selectContextItem. It then answers, in the order
 * the activity asks for them, the write-settings dialog, the settings screen result and the
 * storage permission request. Success is read back from RingtoneManager's default URIs and from
 * the RINGTONE_SET broadcast Robolectric records, and refusals from the latest toast. Storage is
 * marked mounted before every test, so only a test that removes it sees it missing.
 */
package com.dorsaro.asmaul.husna.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class RingtoneTest {

    /**
     * Context menu group ids. selectContextItem matches them against each item's getGroupId, so
     * they must equal the groups the activity's menu uses.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;

    /**
     * Runs before every test, so the save-to-storage path sees mounted external storage unless a
     * test changes it.
     */
    @Before
    public void mountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid in Robolectric's AppOpsManager. With
     * MODE_ERRORED the tests expect the activity to explain and send the user to the settings
     * screen before doing anything else.
     */
    private static void allowSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Clicks a button of the most recent dialog, which must be a support AlertDialog or the cast
     * throws, then lets Host.settle run what the click queued.
     */
    private static void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.settle();
    }

    /**
     * True if any broadcast with the RINGTONE_SET action was sent by the application. Robolectric
     * keeps every broadcast intent, so one sent earlier in the same test counts too.
     */
    private static boolean ringtoneSet() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> sent.getAction().equals("com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.RINGTONE_SET"));
    }

    /**
     * With storage granted, sets row 1's track as each of the three sound kinds in turn and checks
     * that every default points at a readable copy.
     */
    @Test
    public void trackBecomesTheDefaultRingtoneNotificationAndAlarmSound() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Start.launch();
        int[] groups = {RINGTONE, NOTIFICATION, ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < groups.length; i++) {
            // Each default starts unset, so a non-null URI afterwards can only come from this
            // selection.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            // Row 1 must offer the group; assertTrue fails if its menu lacks it.
            assertTrue(Screen.selectContextItem(activity, 1, groups[i]));
            // Copied into an effectively final local so the lambda can capture it; types[i] cannot
            // be captured because i changes.
            int type = types[i];
            // Setting may finish after selectContextItem returns, so the test waits for the URI
            // rather than reading it at once.
            Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
            // The default URI must open through the content resolver and yield all 8044 bytes of
            // row 1's track.
            try (InputStream copy = activity.getContentResolver().openInputStream(sound)) {
                assertEquals(8044, copy.readAllBytes().length);
            }
        }
        // One such broadcast anywhere in the loop is enough for this check.
        assertTrue(ringtoneSet());
    }

    /**
     * Follows the whole path taken when changing settings is not yet allowed: explanation dialog,
     * system settings screen, then storage permission request, each answered in turn.
     */
    @Test
    public void settingsScreenThenStoragePermissionLeadToTheSound() throws Exception {
        allowSettings(false);
        Activity activity = Start.launch();
        // The returned flag is not checked here; the dialog answered next shows that the item was
        // found.
        Screen.selectContextItem(activity, 0, ALARM);
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button must have started the manage-write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Allowed before the result is delivered, so the activity finds settings writable when
        // RESULT_OK arrives and moves on to the storage request.
        allowSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The storage request uses the menu group as its request code, so ALARM (3) here tells the
        // result handler which sound to set.
        assertEquals(ALARM, request.requestCode);

        // Granted in the shadow too, so any permission check after the callback agrees with the
        // PERMISSION_GRANTED result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The alarm default becoming non-null is this test's only success condition.
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);
    }

    /**
     * Declining the explanation dialog, or a settings result for a request the activity never
     * made, must not lead to a permission request. A denied storage request must set nothing.
     */
    @Test
    public void deniedOrCancelledRequestsSetNothing() throws Exception {
        allowSettings(false);
        Activity activity = Start.launch();
        Screen.selectContextItem(activity, 0, NOTIFICATION);
        press(DialogInterface.BUTTON_NEGATIVE);
        allowSettings(true);
        // The test starts the settings screen itself with request code 50, so the result reaches
        // the activity under a code it did not issue.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS), 50);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Neither the negative button nor the foreign result produced a storage request.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Settings are now allowed, so choosing the item again goes straight to the storage
        // request, with no dialog to press.
        Screen.selectContextItem(activity, 0, NOTIFICATION);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denied: the handler must neither broadcast RINGTONE_SET nor change the notification
        // default.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Host.settle();
        assertFalse(ringtoneSet());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * When Android reports that a rationale should be shown, the activity explains first. Only the
     * dialog's positive button leads to the request, with RINGTONE as its code.
     */
    @Test
    public void storagePermissionIsExplainedBeforeItIsAsked() throws Exception {
        Activity activity = Start.launch();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Screen.selectContextItem(activity, 2, RINGTONE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(RINGTONE, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /**
     * Three refusals, each ending in a toast: no mounted storage, no phone to ring, and a live
     * stream offered as a sound.
     */
    @Test
    public void soundsThatCannotBeSetAreRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Start.launch();
        // Storage is removed only after launch, so just the alarm selection sees it missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Screen.selectContextItem(activity, 0, ALARM);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With PHONE_TYPE_NONE the row's menu leaves out the ringtone group, so selectContextItem
        // finds nothing and returns false.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(Screen.selectContextItem(activity, 0, RINGTONE));
        // The item is then delivered directly as a fake menu item that reports the ringtone group,
        // which reaches the handler's own no-phone check.
        activity.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return RINGTONE;
            }
        });
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // Replaces the bundled list with a single stream track, so row 0 is a stream.
        Screen.showPlaylist(activity, Screen.track(AudioItem.Type.STREAM, "Radio", "http://127.0.0.1:9/stream"));
        Screen.selectContextItem(activity, 0, NOTIFICATION);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // None of the three refusals broadcast RINGTONE_SET.
        assertFalse(ringtoneSet());
    }

    /**
     * Sharing row 1 starts an ACTION_SEND whose text names that row's title.
     */
    @Test
    public void sharedTrackIsDescribed() throws Exception {
        Activity activity = Start.launch();
        Screen.selectContextItem(activity, 1, SHARE);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Middle tone", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
