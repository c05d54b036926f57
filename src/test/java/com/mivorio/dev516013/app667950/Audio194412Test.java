/*
 * Drives the Audio194412 screen, which setUp opens through the home screen's second button with
 * AudioService binds routed to an instance the tests control. No playlist manager takes part: the
 * three rows are ready after the first idle. play registers a track with Robolectric's media
 * player shadow, taps a row and runs the resulting play request on the service. The metadata
 * retriever shadow is filled under the same data source keys the screen's lookups use. Each test
 * starts from a fresh screen, and tearDown clears the media shadows' sources.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;

/**
 * The Audio194412 screen: its playlist (two bundled tones and a remote file) is built from its
 * arrays. The tests cover where it differs from Audio194414: the time blinks while playing, a
 * non-stream track's info shows the item's title with the file's artist, album and year, a missing
 * bundled file is reported, and the share text names artist, album and year.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio194412Test {
    /**
     * The player and retriever shadows are both keyed on this URL, and the share text ends with
     * it.
     */
    private static final String REMOTE = "http://localhost:8000/remote.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio194412 screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        service = Robolectric.buildService(AudioService.class).create().get();
        // Every bind to AudioService returns this instance's binder, so the screen's controls act
        // on the player the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // The bundled tracks share the package's file, so they are told apart by their offset in it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        screen = Robolectric.buildActivity(Audio194412.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Runs the screen's start-up work queued on the main looper before the list is read.
        idle();
        list = screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row and lets the service run the play request the screen sent. */
    private void play(int row, DataSource source) {
        // Every track played here is 60000 ms long, so its total time reads "1:00".
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent request = shadowOf(app).getNextStartedService();
        // The first request is the bind of onStart.
        while (!service.getPlayAction().equals(request.getAction())) {
            request = shadowOf(app).getNextStartedService();
        }
        // Runs the request the tap queued; the start id only needs to differ from the later
        // pause's 2.
        service.onStartCommand(request, 0, 1);
        idle();
        assertTrue(service.isPlaying());
    }

    private void contextItem(int group, int row) {
        // The item id is the row and the group is the action: 4 shares, 6 shows track info.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsPlaylistAndATappedTrackPlaysWithTheTimeBlinking() throws Exception {
        assertEquals(3, list.getAdapter().getItemCount());
        AssetFileDescriptor afd = app.getAssets().openFd("Audio194412/track1.wav");
        play(0, DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        assertEquals("Low Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Playing: the current time blinks.
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Paused: the blinking stops.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Three intervals would leave the label visible if the blinking went on, so staying
        // invisible shows it stopped where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MS));
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void theRemoteFileStreamsAndIsSharedWithItsUrl() {
        // The remote row is the third, and the player's source for it is the plain URL.
        play(2, DataSource.toDataSource(REMOTE));
        assertEquals("Remote Track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // From the toolbar the URL follows the formatted text after a space.
        assertEquals(screen.getString(R.string.listening_to, "Remote Track") + " " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharingATrackNamesItsArtistAlbumAndYear() {
        AudioItem item = (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(2);
        item.artist = "Ann";
        item.album = "Live";
        item.year = "2001";
        contextItem(4, 2);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // From the context menu the URL sits inside the formatted text, after the details in
        // parentheses.
        assertEquals(screen.getString(R.string.listening_to, "Remote Track (Ann, Live, 2001) " + REMOTE), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheRemoteFileShowsItsTitleWithTheFilesArtistAlbumAndYear() throws Exception {
        // Keyed on the URL with an empty header map, the same form of setDataSource that
        // RemoteTrackInfoTask uses.
        DataSource source = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Other Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextItem(6, 2);
        screen.trackInfoTask.get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The file's own title "Other Title" loses to the row's title, while artist, album and
        // year come from the file.
        assertEquals("Remote Track", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("First", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // A TrackInfo never carries a description, so this text does not come from the file.
        assertEquals("A track streamed from a server", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingBundledFileIsReported() {
        // Skips the context menu: the pending item is set and the "getting info" dialog (3) is
        // shown directly, as for a rebuilt screen.
        screen.pendingTrackInfoItem = new AudioItem(AudioItem.Source.ASSET, "missing.wav", "Missing", "");
        screen.showDialog(3);
        idle();
        // On this screen the failed lookup of a missing bundled file is reported by a toast.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
