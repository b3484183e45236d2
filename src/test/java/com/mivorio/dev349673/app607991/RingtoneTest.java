/*
 * Each run opens one screen through Screens, picks an entry in a row's context menu and checks the
 * result against the platform: the default sound URI from RingtoneManager, the MediaStore row
 * behind it, its bytes and the latest toast. The three arrays TYPES, ENTRIES and NAMES share one
 * index i, so i picks the sound type, its menu entry and its display name together. Grants are set
 * on Robolectric shadows before the action: the write-settings app op, the storage permission and
 * the storage state. choose and sound need the activity field, so they must run after open.
 */
package com.mivorio.dev349673.app607991;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;

/**
 * On every screen: a row's context menu sets the track as ringtone, notification sound or alarm
 * sound through SetRingtoneService, after the write-settings grant and the storage permission.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * Screens.all() gives one screen name per run, and that name goes to the constructor.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Screens.all();
	}

	/**
	 * Index 0, 1 and 2 mean ringtone, notification and alarm in every array. The three arrays must
	 * keep the same order, or each assertion pairs a type with the wrong text.
	 */
	private static final int[] TYPES = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
	private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone,
			R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
	private static final int[] NAMES = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own Screens with its
	 * own Android and services.
	 */
	private final Screens screen;
	private Activity activity;

	public RingtoneTest(String name) {
		screen = new Screens(name);
	}

	/**
	 * Storage is mounted before each test. Only the refusal test removes it, and that test mounts
	 * it again before going on.
	 */
	@Before
	public void storageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Sets the app op for this app's uid and package. MODE_ERRORED stands for the grant not given,
	 * which sends the screen down the explanation-dialog path.
	 */
	private void canWriteSettings(boolean can) {
		shadowOf(screen.android.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), screen.android.app().getPackageName(), can ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void storagePermission(boolean granted) {
		if (granted) {
			shadowOf(screen.android.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			shadowOf(screen.android.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	/** Long-presses the row, chooses the entry for the type and lets the services run. */
	private void choose(int position, int i) {
		// position is the row and i the type index. If the row menu lacks the entry, the assertion
		// fails and names the entry's text.
		MenuItem item = screen.contextItem(position, ENTRIES[i]);
		assertNotNull(activity.getString(ENTRIES[i]) + " is in the row menu", item);
		activity.onContextItemSelected(item);
		// Running the queued work lets SetRingtoneService finish before the caller checks the
		// default URI or the toast.
		screen.android.run();
	}

	private Uri sound(int i) {
		// A null result means no default was set, which the refusal checks rely on.
		return RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[i]);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until end of stream in 8192-byte chunks and closes the stream, so an asset and a
		// content URI can be compared byte for byte.
		for (int n; (n = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * The default sound of the type is the row's asset, copied into the type's public folder under its
	 * title, and the screen says so.
	 */
	private void assertSet(int i, String title) throws IOException {
		Uri uri = sound(i);
		assertNotNull(activity.getString(NAMES[i]) + " set", uri);
		// The flags are in TYPES order, so f == i picks the one flag that must be 1; the other two
		// must be 0.
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			assertEquals("audio/x-wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
			// The expected folder is the type's public directory plus a slash; for example, i = 2
			// expects the alarms directory.
			assertEquals(new String[] {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
					Environment.DIRECTORY_ALARMS}[i] + "/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
			for (int f = 0; f < flags.length; f++) {
				assertEquals(flags[f], f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
			}
		}
		// The asset name is built from the title: "Tone B".substring(5) is "B", lowercased to
		// "tone_b.wav", and read from the screen's asset folder.
		String file = "tone_" + title.substring(5).toLowerCase() + ".wav";
		assertArrayEquals(read(activity.getAssets().open(screen.name + "/" + file)),
				read(activity.getContentResolver().openInputStream(uri)));
		assertEquals(activity.getString(R.string.sound_set, activity.getString(NAMES[i])), toast());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundWithBothGrants() throws Exception {
		canWriteSettings(true);
		storagePermission(true);
		activity = screen.open();
		// Each step pairs a different row with a different type, so a mix-up of rows or types
		// shows up as a wrong title or a wrong flag.
		choose(1, 0);
		assertSet(0, "Tone B");
		choose(0, 1);
		assertSet(1, "Tone A");
		choose(2, 2);
		assertSet(2, "Tone C");
	}

	/** Chooses the entry without the grant: the screen explains, then opens the system screen on OK. */
	private ShadowActivity.IntentForResult askForWriteSettings(int position, int i) {
		choose(position, i);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.write_settings_permission_request),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// OK must start the system write-settings screen for this package, recorded as an activity
		// started for result.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.android.run();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());
		return settings;
	}

	@Test
	public void withoutWriteSettingsSendsTheUserToTheSystemScreenAndGoesOnOnlyWithTheGrant() throws Exception {
		canWriteSettings(false);
		storagePermission(true);
		activity = screen.open();

		ShadowActivity.IntentForResult settings = askForWriteSettings(0, 1);
		// Refused: the grant stays off, so the cancelled result leaves nothing set.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		screen.android.run();
		assertNull("refused: nothing is set", sound(1));

		// Cancel on the explanation ends the flow too.
		choose(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		screen.android.run();
		// No system screen was started after Cancel.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNull(sound(1));

		settings = askForWriteSettings(2, 2);
		// Between the two cancelled results only the app op changes, so the grant alone decides
		// that the alarm is set. The refused notification sound stays unset.
		canWriteSettings(true);
		// The system screen answers RESULT_CANCELED whatever the user chose.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		screen.android.run();
		assertSet(2, "Tone C");
		assertNull(sound(1));
	}

	/** The storage request the screen made, answered as Android answers it; nothing is set before. */
	private void answerStorageRequest(int i, boolean granted) {
		// The screen's permission request is recorded as an activity started for result, and it
		// carries the requested names as an extra.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
		assertNull(sound(i));
		// The permission state changes before the result arrives, so a later check by the screen
		// agrees with the answer.
		storagePermission(granted);
		// The result carries the names and one matching result code, as the platform's permission
		// result does.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
						new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
		screen.android.run();
	}

	private AlertDialog rationale() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.file_save_permission_request),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	@Test
	public void withoutStoragePermissionRequestsItAndTheAnswerDecides() throws Exception {
		canWriteSettings(true);
		storagePermission(false);
		activity = screen.open();
		choose(2, 2);
		answerStorageRequest(2, false);
		assertNull("denied: nothing is set", sound(2));

		// After a denial Android may want the reason explained first; Cancel ends the flow there.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// With the rationale flag on, choosing an entry shows the explanation before any request
		// is made.
		choose(0, 0);
		rationale().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		screen.android.run();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Row and type are both i. The permission is denied again each pass, so every choose asks
		// again. The rationale flag is still on only when i is 0, so only the first pass goes
		// through the dialog's OK. The expected title is row i of Screens.tones().
		for (int i = 0; i < 3; i++) {
			storagePermission(false);
			choose(i, i);
			if (i == 0) {
				rationale().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				screen.android.run();
			}
			answerStorageRequest(i, true);
			assertSet(i, Screens.tones().get(i));
			shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
		}
	}

	@Test
	public void refusesWithoutExternalStorageOrTelephonyAndShowsTheServiceError() throws Exception {
		canWriteSettings(true);
		storagePermission(true);
		activity = screen.open();

		// With storage removed, the toast names the alarm sound and nothing is set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, 2);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), toast());
		assertNull(sound(2));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Without telephony the menu offers no ringtone; an entry shown before is refused.
		MenuItem ringtone = screen.contextItem(0, ENTRIES[0]);
		// With no phone type, the menu leaves out the ringtone entry. The item taken before is
		// still selected directly, so the refusal must also come from the service side.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(screen.contextItem(0, ENTRIES[0]));
		activity.onContextItemSelected(ringtone);
		screen.android.run();
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
		assertNull(sound(0));
		// The first copy into the media store fails, as on a full disk.
		shadowOf(activity.getContentResolver()).registerOutputStream(
				Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), new OutputStream() {
					// Every write throws. The stream is registered only for the URI ending in
					// "/1", and the second identical choose succeeds.
					@Override
					public void write(int b) throws IOException {
						throw new IOException("No space left on device");
					}
				});
		choose(1, 1);
		// The error toast carries the asset file name and the IOException message.
		assertEquals(activity.getString(R.string.error_unable_to_open_file, "tone_b.wav", "No space left on device"), toast());
		assertNull(sound(1));
		choose(1, 1);
		assertSet(1, "Tone B");
	}

	@Test
	public void refusesAStreamRowAndSetsAnAssetOrCachedFile() throws Exception {
		canWriteSettings(true);
		storagePermission(true);
		// Copies the asset into the cache folder, so the FILE row points at bytes equal to the
		// asset that assertSet compares against.
		File cached = new File(screen.android.app().getCacheDir(), "tone_c.wav");
		OutputStream out = new FileOutputStream(cached);
		out.write(read(screen.android.app().getAssets().open(screen.name + "/tone_c.wav")));
		out.close();
		// A stream row, an asset row and a file row. openWith saves the list for the expandable
		// screens and hands it to AudioService for the others.
		activity = screen.openWith(new AudioItem("http://127.0.0.1:9/live", "Radio", null, AudioItem.TrackType.STREAM),
				new AudioItem("tone_a.wav", "Tone A", null, AudioItem.TrackType.ASSET),
				new AudioItem(cached.getPath(), "Tone C", null, AudioItem.TrackType.FILE));
		assertEquals(Arrays.asList("Radio", "Tone A", "Tone C"), screen.rowTitles());
		choose(0, 1);
		// The stream row is refused with a toast naming the notification sound; the asset and file
		// rows below are set.
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), toast());
		assertNull(sound(1));
		choose(1, 1);
		assertSet(1, "Tone A");
		choose(2, 2);
		assertSet(2, "Tone C");
	}
}
