/*
 * Robolectric tests that drive the Audio194414 screen the way a user reaches it. The home screen's
 * button starts the screen, and the screen binds to an AudioService that the test builds and
 * registers for binding. Playback commands that the screen starts are not run on their own: each
 * test takes the next started service intent, passes it to the service's onStartCommand, and then
 * idles the main looper so the resulting updates reach the views. Context menu choices go through
 * pick. Metadata, a stream status page, permissions and the ringtone service are faked or run by
 * hand, so each path can be checked from the tap to its effect.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio194414Test {

    /**
     * The application's shadow records the services, activities and broadcasts started through it,
     * and the tests read them back from there.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each call to open replaces this field, so after a second open it holds the newest service,
     * which is what shuffleAndRepeatAreKept inspects.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // Every track is one second long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Opens the screen bound to a new AudioService, with the intent the home screen's third button starts. */
    private ActivityController<Audio194414> open() {
        // The service is created first so that its binder can be registered for its component, and
        // the screen's bind then connects to this exact instance, which the tests drive and
        // inspect.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // Of the content view's first child, the child at index 2 is the third button; its click
        // records the intent that the next line hands to the screen.
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
        // Building the screen from the intent that the home screen started gives it the same
        // action and extras a real launch would.
        ActivityController<Audio194414> controller = Robolectric.buildActivity(Audio194414.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // Lets the posted bind callback and the first UI updates run before any test looks at the
        // screen.
        idle();
        // Clears services started while opening, so that getNextStartedService later returns only
        // what the test's own taps cause.
        shadowOf(app).clearStartedServices();
        return controller;
    }

    private static void idle() {
        // Runs only the tasks that are already due; delayed work such as the next frame needs
        // idleFor, as the bold-title check does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Audio194414 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewByPosition returns null for a position that is not laid out, so callers must
        // pass rows that are on screen.
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses a row and picks the context menu entry with the given title; the main looper is not run. */
    private static void pick(Audio194414 activity, int position, int titleResId) {
        // A fresh menu is filled by the row's own context menu code, just as a long-press would
        // fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        MenuItem item = null;
        // Items are matched by their shown text, resolved from the resource, so a later item with
        // the same title would win.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleResId))) {
                item = menu.getItem(i);
            }
        }
        // Called directly because the menu was never shown; the caller idles the looper when the
        // choice posts work.
        activity.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        // The id must name a TextView inside the dialog, or the cast fails.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedTrackPlaysAndControlsFollow() {
        Audio194414 activity = open().get();
        // Row 2 is the live stream, which the ringtone test later refuses.
        assertEquals("Live Stream", ((TextView) row(activity, 2).findViewById(R.id.row_title)).getText().toString());

        // The click only starts an intent for the service; playback happens when that intent is
        // passed to onStartCommand below.
        row(activity, 0).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        service.onStartCommand(play, 0, 1);
        idle();

        // The media info provider in setUp prepares at once, so one idle moves the service from
        // Preparing to Playing.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Low Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // The one-second duration from setUp is 1000 ms, which is shown as 0:01.
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays out the redrawn rows
        // The row of the current track is drawn with a bold title.
        assertEquals(Typeface.BOLD, ((TextView) row(activity, 0).findViewById(R.id.row_title)).getTypeface().getStyle());

        activity.findViewById(R.id.pause).performClick();
        // The pause tap also only starts an intent, which is run the same way as the play intent.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKept() {
        // The modes are set on one screen, which is then destroyed; open then builds a new screen
        // and a new AudioService, and the modes must come back on that new playlist.
        ActivityController<Audio194414> controller = open();
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoShowsAssetMetadataAndStreamListeners() throws Exception {
        // The screen opens the asset itself, so its metadata is keyed by place, not descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The asset is opened the way the screen opens it, so this DataSource matches the one the
        // retriever will see, and the metadata below is found.
        AssetFileDescriptor afd = app.getAssets().openFd("Audio194414/track1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio194414 activity = open().get();

        // Track info is loaded by a background task; the get call waits up to 10 s for it, and the
        // idle that follows lets the dialog show the result.
        pick(activity, 0, R.string.audio_context_menu_track_info);
        activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // No album was added, so the album line is hidden rather than left empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric's showDialog prepares a managed dialog only when it creates it.
        activity.removeDialog(2);

        // The live stream's status page comes from a server here; the screen looks up the item
        // it is given as its context menu does.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body's comma-separated fields feed the dialog: the test expects the listener text
        // built from 12 and 9, and a title that ends with the text after the last comma.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<body>12,1,40,100,9,128,Artist - Song</body>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The server was created on port 0, so the system picked a free port, which is read
            // back here.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            activity.pendingTrackInfoItem = new AudioItem(AudioItem.Source.LIVE, url, "Live Stream", "A live radio stream");
            activity.showDialog(3);
            // The lookup must finish before the finally block stops the server with no grace
            // period.
            activity.trackInfoTask.get(10, TimeUnit.SECONDS);
            idle();
        } finally {
            server.stop(0);
        }
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.title_text).endsWith("Artist - Song"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertEquals("A live radio stream", text(dialog, R.id.description_text));
    }

    @Test
    public void bundledTrackBecomesRingtoneAndLiveStreamIsRefused() throws Exception {
        // Marks external storage as mounted before the ringtone file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings is refused, so choosing ringtone first asks the user to open the settings
        // screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio194414 activity = open().get();

        // Write-settings permission: confirm, the settings screen grants it, then storage permission.
        pick(activity, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The grant is made before the result is delivered because the screen checks again on its
        // result, and then moves on to the storage permission.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not call back on its own, so the grant result is passed to the screen
        // by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // With both permissions granted, the screen hands the copy to SetRingtoneService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        SetRingtoneService ringtoneService = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // onHandleIntent runs on the test thread, so the copy and the broadcast are done when it
        // returns.
        ringtoneService.onHandleIntent(intent);
        idle();
        // The new default ringtone must be a media row flagged as a ringtone, placed under the
        // ringtones directory, with the same length as the bundled asset.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(ringtone, new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
             InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertTrue(row.getString(1).startsWith(Environment.DIRECTORY_RINGTONES));
            assertEquals(app.getAssets().openFd("Audio194414/track1.wav").getLength(), copy.readAllBytes().length);
        }
        // The last broadcast is the service's notice that the ringtone was set.
        assertEquals("com.mivorio.dev516013.app667950.SetRingtoneService.RINGTONE_SET",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        // The live stream cannot become a ringtone; the screen shows a toast and starts no
        // service.
        pick(activity, 2, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareSendsTheChosenOrCurrentTrack() {
        Audio194414 activity = open().get();
        // Sharing from a row's menu sends that row's track title.
        pick(activity, 0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Low Tone"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // After row 1 is tapped, sharing from the options menu sends High Tone, even though the
        // play intent was never run.
        row(activity, 1).performClick();
        shadowOf(activity).clickMenuItem(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, "High Tone"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
