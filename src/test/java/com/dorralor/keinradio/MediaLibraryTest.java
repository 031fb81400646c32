/*
 * Robolectric tests of the playback service's media library, seen through a Media3 MediaBrowser,
 * and of PlatformFactories, which builds platform objects: a media session, text params, content
 * info, insets bounds and an insets animation. The first test starts the playback service and
 * connects a browser through a SessionToken that names RadioPlaybackService. It then checks the
 * library root, the first child under it, item lookup, the BAD_VALUE answers for ids the library
 * does not hold, and what becomes of an item a controller sets. AndroidHost.await is used to turn
 * each future from the browser into its result.
 */
package com.dorralor.keinradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Insets;
import android.text.TextPaint;
import android.view.ContentInfo;

import androidx.core.os.PlatformFactories;
import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    @Test public void browserSeesRootLiveItemAndErrors() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AndroidHost.startPlaybackService();
        MediaBrowser browser = AndroidHost.await(new MediaBrowser.Builder(app,
                new SessionToken(app, new ComponentName(app, RadioPlaybackService.class))).buildAsync());
        assertEquals(RadioPlaybackService.ROOT_ID,
                AndroidHost.await(browser.getLibraryRoot(null)).value.mediaId);
        // Only index 0 of the first page of up to 20 children is read, so this holds as long as
        // the live item comes first under the root.
        MediaItem live = AndroidHost.await(
                browser.getChildren(RadioPlaybackService.ROOT_ID, 0, 20, null)).value.get(0);
        assertEquals(RadioPlaybackService.LIVE_ID, live.mediaId);
        assertTrue(live.mediaMetadata.isPlayable);
        assertEquals(RadioPlaybackService.LIVE_ID,
                AndroidHost.await(browser.getItem(RadioPlaybackService.LIVE_ID)).value.mediaId);
        // Unknown ids are refused with RESULT_ERROR_BAD_VALUE for lookup and for subscribe, and so
        // is a request for children of the live item, which is a leaf.
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE,
                AndroidHost.await(browser.getItem("elsewhere")).resultCode);
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE,
                AndroidHost.await(browser.getChildren(RadioPlaybackService.LIVE_ID, 0, 20, null)).resultCode);
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE,
                AndroidHost.await(browser.subscribe("elsewhere", null)).resultCode);

        // Whatever a controller adds becomes the live item.
        browser.setMediaItem(MediaItem.fromUri("https://elsewhere.example/other.mp3"));
        // The current item is read only after AndroidHost.run(500), and it must then carry LIVE_ID
        // rather than the foreign URI that was set.
        AndroidHost.run(500);
        assertEquals(RadioPlaybackService.LIVE_ID, browser.getCurrentMediaItem().mediaId);
        browser.release();
    }

    /**
     * Each assertion reads a value back through the built object: the 21 px text size from the
     * params' paint, SOURCE_CLIPBOARD through a builder copied from the first ContentInfo, the 40
     * px bottom inset as upper bound and the 250 ms duration.
     */
    @Test public void kotlinFactoriesBuildThePlatformTypes() {
        Context app = RuntimeEnvironment.getApplication();
        assertNotNull(PlatformFactories
                .newMediaSession(app, "kein", null).getSessionToken());
        TextPaint paint = new TextPaint();
        paint.setTextSize(21);
        assertEquals(21f, PlatformFactories
                .newPrecomputedTextParamsBuilder(paint).build().getTextPaint().getTextSize(), 0);
        ContentInfo info = PlatformFactories.newContentInfoBuilder(
                ClipData.newPlainText("t", "KEIN"), ContentInfo.SOURCE_CLIPBOARD).build();
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, PlatformFactories
                .newContentInfoBuilderFrom(info).build().getSource());
        assertEquals(Insets.of(0, 0, 0, 40), PlatformFactories
                .newBounds(Insets.NONE, Insets.of(0, 0, 0, 40)).getUpperBound());
        assertTrue(PlatformFactories.newWindowInsetsAnimation(8, null, 250)
                .getDurationMillis() == 250);
    }
}
