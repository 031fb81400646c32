/*
 * Runs a media library service that offers browsers a single live radio item and plays it through
 * one ExoPlayer. onCreate builds the player: a data source runs KeinVpn checks before every stream
 * open, the audio sink is wrapped, failed playback is retried with backoff, and a preference
 * listener resets the player when private mode toggles. The session callback answers browse,
 * lookup and add requests from liveItem and rootItem. The player and session exist from onCreate
 * until onDestroy releases them.
 */
package com.dorralor.keinradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.List;

public final class RadioPlaybackService extends MediaLibraryService {
    public static final String LIVE_ID = "kein_live";
    public static final String ROOT_ID = "kein_radio_root";

    public static final String STREAM_URL = "http://stream.station.example:1310/stream";

    private static final Uri CAR_ARTWORK_URI =
            Uri.parse("android.resource://com.dorralor.keinradio/drawable/kein_car_cover");

    private ExoPlayer player;
    private MediaLibrarySession session;
    /**
     * Consecutive-error count that drives the retry backoff; capped at 7 and reset to 0 once
     * playback reaches STATE_READY.
     */
    private int errors;
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly; a listener held
     * nowhere else could be collected and stop firing. Changes to any key other than
     * private_enabled are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener privateModeListener = (p, key) -> {
        if (!"private_enabled".equals(key)) return;
        // The work is posted to the main looper, where the player is used. pause clears
        // playWhenReady, so a pending retry will not restart the old route. stop drops the loaded
        // source, and setMediaItem rebuilds the item so it uses whatever KeinVpn.streamUrl returns
        // now. Playback resumes only on a later play request, through onPlayWhenReadyChanged.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (player == null) return;
            player.pause();
            player.stop();
            player.setMediaItem(liveItem());
        });
    };
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds a new item on each call, so its URI is whatever KeinVpn.streamUrl returns at that
     * moment. The item is declared as Ogg audio and is marked playable and not browsable.
     */
    static MediaItem liveItem() {
        return new MediaItem.Builder()
                .setMediaId(LIVE_ID)
                .setUri(KeinVpn.streamUrl())
                .setMimeType("audio/ogg")
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle("1310 KEIN — Listen Live")
                        .setArtist("Montana's Comedy Network")
                        .setAlbumTitle("Today's Comedy")
                        .setArtworkUri(CAR_ARTWORK_URI)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                        .build())
                .build();
    }

    /**
     * Browsable, non-playable folder at the top of the tree; onGetChildren gives it liveItem as
     * its only child.
     */
    static MediaItem rootItem() {
        return new MediaItem.Builder()
                .setMediaId(ROOT_ID)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle("1310 KEIN Radio")
                        .setArtworkUri(CAR_ARTWORK_URI)
                        .setIsBrowsable(true)
                        .setIsPlayable(false)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS)
                        .build())
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DataSource.Factory base = new DefaultDataSource.Factory(this);
        // The resolver runs each time a data spec is opened, so every connect or reconnect first
        // calls KeinVpn.requireConnected. In private mode it then throws IOException for any URI
        // other than the current stream URL, and that failure reaches onPlayerError and its retry
        // backoff.
        DataSource.Factory protectedData = new ResolvingDataSource.Factory(base, dataSpec -> {
            KeinVpn.requireConnected(this);
            if (KeinVpn.isPrivate(this) && !KeinVpn.streamUrl().equals(dataSpec.uri.toString())) {
                throw new IOException("Private mode forbids public radio routes");
            }
            return dataSpec;
        });
        DefaultRenderersFactory renderers =
                new DefaultRenderersFactory(this) {
                    @Override protected AudioSink buildAudioSink(Context context,
                            boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                        // Always build a PCM sink without float output or playback params,
                        // wrapped for caption sync.
                        AudioSink delegate = super.buildAudioSink(context, false, false);
                        return delegate == null ? null : new NativeCaptionSync.Sink(delegate);
                    }
                };
        player =
                new ExoPlayer.Builder(this, renderers)
                        .setMediaSourceFactory(new DefaultMediaSourceFactory(protectedData))
                        .build();
        // Passing true makes the player manage audio focus itself instead of leaving that to the
        // service.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
        // Holds wake and Wi-Fi locks while playing, so the network stream keeps going with the
        // screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setMediaItem(liveItem());
        player.addListener(new Player.Listener() {
            // After startup, stop or an error, the player sits in STATE_IDLE; preparing here lets
            // a plain play command start the stream without a separate prepare call.
            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (playWhenReady && player != null && player.getPlaybackState() == Player.STATE_IDLE)
                    player.prepare();
            }

            @Override public void onPlayerError(PlaybackException error) {
                // Errors while paused are not retried; only a player that is meant to be playing
                // gets a retry.
                if (!player.getPlayWhenReady()) return;
                errors = Math.min(errors + 1, 7);
                // The delay doubles from 5 s. errors 1 gives 2500×2 = 5000 ms, 2 gives 10000, 3
                // gives 20000 and 4 gives 40000. From 5 on, 2500×32 = 80000 is clamped to 60000.
                long delay = Math.min(60_000L, 2_500L * (1L << Math.min(errors, 5)));
                // Clearing first keeps at most one retry pending, so a burst of errors does not
                // queue several prepares.
                retryHandler.removeCallbacksAndMessages(null);
                retryHandler.postDelayed(() -> {
                    // Checked again when the retry fires, because the player may have been paused
                    // or released during the delay.
                    if (player != null && player.getPlayWhenReady()) {
                        player.prepare();
                        player.play();
                    }
                }, delay);
            }

            @Override public void onPlaybackStateChanged(int playbackState) {
                // Reaching READY means the stream recovered, so the backoff starts again from the
                // shortest delay and any queued retry is dropped.
                if (playbackState == Player.STATE_READY) {
                    errors = 0;
                    retryHandler.removeCallbacksAndMessages(null);
                }
            }
        });

        // The session wraps this same player, and onGetSession hands that one session to every
        // controller.
        session = new MediaLibrarySession.Builder(this, player, new KeinLibraryCallback()).build();
        getSharedPreferences("kein_private_vpn", MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(privateModeListener);
    }

    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override
    public void onDestroy() {
        // Pending retries are dropped first so none runs against a released player; the session is
        // released before the player it wraps.
        retryHandler.removeCallbacksAndMessages(null);
        getSharedPreferences("kein_private_vpn", MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(privateModeListener);
        if (session != null) { session.release(); session = null; }
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }

    /**
     * Serves a fixed two-level tree: the root folder with liveItem as its only child.
     */
    private static final class KeinLibraryCallback implements MediaLibrarySession.Callback {
        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibrarySession session,
                MediaSession.ControllerInfo browser,
                LibraryParams params) {
            return Futures.immediateFuture(LibraryResult.ofItem(rootItem(), params));
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibrarySession session,
                MediaSession.ControllerInfo browser,
                String parentId,
                int page,
                int pageSize,
                LibraryParams params) {
            // Any parent other than the root gets a bad-value error; page and pageSize are ignored
            // because there is a single child.
            if (!ROOT_ID.equals(parentId))
                return Futures.immediateFuture(
                        LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
            return Futures.immediateFuture(
                    LibraryResult.ofItemList(ImmutableList.of(liveItem()), params));
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibrarySession session,
                MediaSession.ControllerInfo browser,
                String mediaId) {
            // Only the two known ids resolve; any other id gets a bad-value error.
            if (ROOT_ID.equals(mediaId))
                return Futures.immediateFuture(LibraryResult.ofItem(rootItem(), null));
            if (LIVE_ID.equals(mediaId))
                return Futures.immediateFuture(LibraryResult.ofItem(liveItem(), null));
            return Futures.immediateFuture(
                    LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
        }

        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession mediaSession,
                MediaSession.ControllerInfo controller,
                List<MediaItem> mediaItems) {
            // The requested items are ignored and replaced by the one live item, so any
            // controller's add request queues the live stream.
            return Futures.immediateFuture(ImmutableList.of(liveItem()));
        }
    }
}
