/*
 * Paints a stage scene in an Android view, scaled to the view size: a performer or tribute image,
 * a speech card with either name and routine or word-by-word captions, and a biography panel with
 * website and share buttons. Callers set state through update, showGeorgePromotion, stop and
 * setCaption, and each of them calls invalidate so that onDraw repaints from the fields. onDraw
 * rebuilds the two button hit rectangles, the link and the share name on every pass, and
 * onTouchEvent reads them, so only buttons drawn in the latest frame respond to taps. A tap
 * anywhere else switches the biography between its expanded and compact sizes.
 */
package com.dorralor.keinradio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

/** Draws the performer on stage, a caption bubble and a tappable biography card. */
final class PerformerStage extends View {
    /**
     * Shared by all shape, pointer and bitmap drawing; onDraw switches it to STROKE for outlines
     * and back to FILL, so later fills depend on that reset.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap placeholder, gimarcTribute;
    private Bitmap figure, portrait;
    /**
     * officialWebsite and shareName are rewritten by each onDraw and then read by onTouchEvent.
     */
    private String imagePath = "", officialWebsite = "", shareName = "";
    private JSONObject artist;
    private NativeCaptionSync.Caption caption;
    /**
     * stoppedPromotion is set only by showGeorgePromotion and marks the promotion variant of the
     * tribute; update and stop clear it.
     */
    private boolean playing, tribute, stoppedPromotion, expandedBio = true;
    /**
     * Stay empty until onDraw lays out the biography buttons, so taps before the first draw fall
     * through to the click listener.
     */
    private final RectF websiteHit = new RectF(), shareHit = new RectF();

    PerformerStage(Context ctx) {
        super(ctx);
        placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.anonymous_stage_performer);
        gimarcTribute = BitmapFactory.decodeResource(getResources(), R.drawable.george_gimarc_tribute);
        setVisibility(View.GONE);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // This listener runs only through super.onTouchEvent, which onTouchEvent reaches only for
        // touches outside both button rectangles.
        setOnClickListener(v -> { expandedBio = !expandedBio; invalidate(); });
    }

    /**
     * When show is false the stage is hidden and nothing else changes. A null metadata, or any
     * status other than "READY", shows the tribute instead of the performer.
     */
    void update(JSONObject metadata, Bitmap img, Bitmap headshot, String path, boolean show) {
        // Hiding leaves artist, caption and images in place, so a later draw still has its
        // previous data.
        if (!show) { playing = false; setVisibility(GONE); invalidate(); return; }
        boolean memorial = metadata == null || !"READY".equals(metadata.optString("status"));
        if (metadata == null) metadata = new JSONObject();
        // The expanded biography is restored on the first update, on a switch between tribute and
        // performer, or on a new id; repeated updates with the same id, or with no ids at all
        // (both read as ""), keep whatever size the user chose.
        boolean changed = artist == null || tribute != memorial || !metadata.optString("id").equals(artist.optString("id"));
        if (changed) expandedBio = true;
        tribute = memorial; stoppedPromotion = false; artist = metadata;
        // The tribute scene ignores the passed images and path, so onDraw falls back to the
        // built-in tribute bitmap.
        figure = memorial ? null : img; portrait = memorial ? null : headshot; imagePath = memorial ? "" : path;
        playing = true;
        setContentDescription(memorial
                ? "Radio legend tribute to George Gimarc, creator of Today's Comedy. Tap to read the tribute."
                : metadata.optString("canonical_name", metadata.optString("source_name"))
                + " on stage. " + metadata.optString("routine_title") + "; tap for biography.");
        setVisibility(VISIBLE); invalidate();
    }

    void showGeorgePromotion() {
        // Returns early when the promotion is already showing, so repeated calls do not undo a
        // collapse the user made.
        if (playing && tribute && stoppedPromotion && getVisibility() == VISIBLE) return;
        stoppedPromotion = true;
        tribute = true;
        playing = true;
        // An empty object passes onDraw's null check, while the tribute flag supplies every text
        // that is shown.
        artist = new JSONObject();
        figure = null;
        portrait = null;
        imagePath = "";
        caption = null;
        websiteHit.setEmpty();
        shareHit.setEmpty();
        expandedBio = true;
        setContentDescription("Today's Comedy promotion. George Gimarc, creator of Today's Comedy. Radio legend tribute, Wikipedia and Share buttons.");
        setVisibility(VISIBLE);
        invalidate();
    }

    void stop() {
        playing = false;
        stoppedPromotion = false;
        caption = null;
        // Hit areas are cleared at once, so no tap can act on a stale button before the next draw.
        websiteHit.setEmpty();
        shareHit.setEmpty();
        setVisibility(GONE);
        invalidate();
    }

    /**
     * A caption is drawn only when its cart matches the artist's cart_id; otherwise onDraw keeps
     * the name card.
     */
    void setCaption(NativeCaptionSync.Caption value) {
        caption = value;
        invalidate();
    }

    private void rect(Canvas c, RectF r, int color, float radius) {
        paint.setColor(color);
        c.drawRoundRect(r, radius, radius, paint);
    }

    /**
     * Scales to fit inside the box while keeping the aspect ratio, centred horizontally and
     * resting on the box's bottom; a 200x400 bitmap in a 100x100 box scales by min(0.5, 0.25) =
     * 0.25 to 50x100.
     */
    private void bitmap(Canvas c, Bitmap bm, RectF box) {
        if (bm == null || bm.isRecycled()) return;
        float scale = Math.min(box.width() / bm.getWidth(), box.height() / bm.getHeight());
        float w = bm.getWidth() * scale, h = bm.getHeight() * scale;
        RectF dest = new RectF(box.centerX() - w / 2f, box.bottom - h, box.centerX() + w / 2f, box.bottom);
        paint.setColor(Color.WHITE);
        c.drawBitmap(bm, null, dest, paint);
    }

    /**
     * Returns the y just below the drawn block so that callers can stack texts; null, empty or
     * narrower-than-4px text draws nothing and returns y unchanged. Overflow beyond the given line
     * count is ellipsized at the end.
     */
    private float text(Canvas c, String s, float x, float y, float w, float size, int color, int lines, boolean bold) {
        if (s == null || s.isEmpty() || w < 4) return y;
        text.setTextSize(size); text.setColor(color); text.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // The width is clamped to at least 1 because a layout needs a positive width.
        StaticLayout layout = StaticLayout.Builder.obtain(s, 0, s.length(), text, Math.max(1, (int) w))
                .setIncludePad(false).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END)
                .setLineSpacing(1f, 1f).build();
        c.save(); c.translate(x, y); layout.draw(c); c.restore();
        return y + layout.getHeight();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every action inside the button consumes ACTION_DOWN, so the matching
        // ACTION_UP arrives here, and the action fires only on that UP.
        if (playing && !shareHit.isEmpty() && shareHit.contains(event.getX(), event.getY())) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                String featured = shareName.trim();
                // The featured name is URI-encoded into the link; an empty name, as in the
                // tribute, gives the general share link and text instead.
                String link = featured.isEmpty() ? "https://comedy-station.example/?kein_share=1"
                        : "https://comedy-station.example/?kein_feature=" + Uri.encode(featured);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, "1310 KEIN · Montana's Comedy Network");
                send.putExtra(Intent.EXTRA_TEXT, (featured.isEmpty()
                        ? "1310 KEIN pays tribute to George Gimarc, creator of Today's Comedy. Listen live, explore our Newsroom and get the Android app."
                        : "Big laughs, brilliant comics! Meet " + featured + " on 1310 KEIN. Listen live, explore the Newsroom and grab the Android app.")
                        + "\n" + link);
                // With no activity able to handle the chooser, a short toast is shown instead.
                try {
                    getContext().startActivity(Intent.createChooser(send,
                            featured.isEmpty() ? "Share KEIN tribute" : "Share KEIN featuring " + featured));
                } catch (Exception ignored) {
                    Toast.makeText(getContext(), "Sharing unavailable on this device", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        if (playing && !websiteHit.isEmpty() && websiteHit.contains(event.getX(), event.getY())) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    Uri uri = Uri.parse(officialWebsite);
                    // Only an https URI with a host and no user info is opened; any other value
                    // does nothing.
                    if ("https".equals(uri.getScheme()) && uri.getHost() != null
                            && uri.getUserInfo() == null) {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                } catch (Exception ignored) {
                    // Malformed link or no app to open it.
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override protected void onDraw(Canvas c) {
        // Reset before any early return, so a hidden, empty or too-small view leaves no live
        // buttons and no link.
        websiteHit.setEmpty();
        shareHit.setEmpty();
        officialWebsite = "";
        shareName = "";
        super.onDraw(c);
        if (!playing || artist == null) return;
        float w = getWidth(), h = getHeight();
        if (w < 10 || h < 10) return;
        // s maps stage units to pixels using the tighter of the two axes; padding never drops
        // below 5px.
        float s = Math.min(w / StageGeometry.STAGE_WIDTH, h / StageGeometry.THEATER_HEIGHT), pad = Math.max(5, 12 * s);
        String name = tribute ? "George Gimarc" : artist.optString("canonical_name", artist.optString("source_name", ""));
        String role = tribute ? "Creator of Today's Comedy"
                : artist.optString("routine_title", "Comedy performance");
        // An empty or all-digit routine title, such as "123", shows as a generic label.
        if (role.isEmpty() || role.matches("[0-9]+")) role = "Comedy performance";
        // A supplied figure is used only when a path is set and the framing is full-standing;
        // otherwise the placeholder is drawn.
        boolean hasImage = figure != null && !imagePath.isEmpty()
                && "full-standing".equals(artist.optString("stage_framing"));
        bitmap(c, tribute ? gimarcTribute : hasImage ? figure : placeholder, new RectF(w * .56f, h * .19f, w * .80f, h * .88f));
        float cardX = w * .745f, cardY = h * .08f, cardW = w * .245f;
        float captionText = Math.max(10, 24 * s);
        // A missing cart_id reads as -1, which a caption matches only if its own cart is -1.
        boolean captioned = !tribute && caption != null && caption.cart == artist.optLong("cart_id", -1)
                && caption.words != null && caption.words.length() > 0;
        SpannableStringBuilder script = new SpannableStringBuilder();
        // Joins the words with single spaces, skipping null entries; the current word gets a
        // highlight background with white text, earlier words are tinted, and later words keep the
        // layout's default colour.
        if (captioned) for (int wi = 0; wi < caption.words.length(); wi++) {
            JSONObject word = caption.words.optJSONObject(wi);
            if (word == null) continue;
            if (script.length() > 0) script.append(" ");
            int off = script.length();
            script.append(word.optString("text"));
            if (wi == caption.word && script.length() > off) {
                script.setSpan(new BackgroundColorSpan(0xFF981834), off, script.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                script.setSpan(new ForegroundColorSpan(Color.WHITE), off, script.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (wi < caption.word && script.length() > off) {
                script.setSpan(new ForegroundColorSpan(0xFF9F5138), off, script.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Card height is the larger of 55*s and the smaller of 38% of the height and this text
        // minimum; with s=1, pad=12 and captionText=24 the minimum is 124.8, or 148.8 with
        // captions, well under the 380 cap on a 1000px view.
        float minCard = 4.2f * captionText + 2 * pad;
        if (captioned) minCard = 5.2f * captionText + 2 * pad;
        float cardH = Math.max(55 * s, Math.min(h * .38f, minCard));
        // The right edge is clamped so the card keeps a pad-wide margin inside the view.
        RectF card = new RectF(cardX, cardY, Math.min(w - pad, cardX + cardW), cardY + cardH);
        rect(c, card, Color.rgb(247, 239, 221), Math.max(5, 14 * s));
        Path pointer = new Path();
        // Triangle pointing left from the card's edge toward the performer, so the card reads as a
        // speech bubble.
        pointer.moveTo(cardX + 1, cardY + .65f * cardH);
        pointer.lineTo(cardX - 1.3f * pad, cardY + .80f * cardH);
        pointer.lineTo(cardX + 1, cardY + .84f * cardH);
        pointer.close(); paint.setColor(Color.rgb(247,239,221)); c.drawPath(pointer, paint);
        // The promotion heading wins over the tribute heading, and captions only change the
        // heading for a performer.
        String heading = stoppedPromotion ? "TODAY'S COMEDY · LISTEN LIVE"
                : tribute ? "A KEIN RADIO SALUTE" : captioned ? "LIVE CAPTIONS · AUTO" : "ON STAGE";
        float y = cardY + pad;
        y = text(c, heading, cardX + pad, y, card.width() - 2 * pad, Math.max(7, 11 * s), 0xFF85665C, 1, true);
        if (captioned) {
            text.setTextSize(Math.max(10, 21 * s));
            text.setColor(0xFF332329);
            text.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            // Captions reuse the shared TextPaint, are capped at five lines, and are clipped to
            // the card's inner area so long scripts cannot spill below it.
            StaticLayout lyrics = StaticLayout.Builder.obtain(script, 0, script.length(), text,
                    Math.max(1, (int) (card.width() - 2 * pad))).setIncludePad(false)
                    .setMaxLines(5).setEllipsize(TextUtils.TruncateAt.END).build();
            c.save();
            float top = y + 3 * s;
            c.clipRect(cardX + pad, top, card.right - pad, card.bottom - pad);
            c.translate(cardX + pad, top);
            lyrics.draw(c);
            c.restore();
        } else {
            y = text(c, name, cardX + pad, y + 2 * s, card.width() - 2 * pad, captionText, 0xFF332329, 2, true);
            text(c, role, cardX + pad, y + 2 * s, card.width() - 2 * pad, Math.max(8, 16 * s), 0xFF62555A, 2, false);
        }
        String bio = tribute
                ? "George Gimarc is a Texas radio personality, producer and author inducted into the Texas Radio Hall of Fame. A pioneer of alternative and comedy radio, he created Today's Comedy following 24/7 Comedy. We pay respect to the greatest radio legend."
                : artist.optString("biography", "");
        // Without a name the biography panel, and so both buttons, are skipped, and their hit
        // areas stay empty from the reset.
        if (name.isEmpty()) return;
        // The literal text "null" is treated as missing, the same as an empty value.
        if (bio.isEmpty() || bio.equals("null")) bio = "Biography not yet available.";
        // Expanded, the panel spans 20% to 90% of the height and reaches 54% of the width;
        // compact, it spans 48% to 90% and reaches 42%.
        float bioRight = expandedBio ? .54f : .42f, bioTop = expandedBio ? .20f : .48f;
        RectF bioCard = new RectF(pad, h * bioTop, w * bioRight, h * .90f);
        rect(c, bioCard, 0xF01B0B16, Math.max(6, 10 * s));
        paint.setColor(0xFFC49B65); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1, s));
        c.drawRoundRect(bioCard, 8 * s, 8 * s, paint); paint.setStyle(Paint.Style.FILL);
        // The panel's left edge is pad, so 2*pad places text one pad inside it.
        float leftText = 2 * pad, textWidth = bioCard.width() - 2 * pad;
        String badge = tribute ? "RADIO LEGEND TRIBUTE" : "MEET THE COMEDIAN";
        float bioHeaderTop = bioCard.top + pad;
        // Each size takes the larger of a floor based on the user's font scale and the
        // stage-scaled size, so text keeps to system font settings on small stages.
        float bioHeaderSize = Math.max(getResources().getDisplayMetrics().scaledDensity * 11, 17 * s);
        float nameTop = text(c, badge, leftText, bioHeaderTop, textWidth, bioHeaderSize, 0xFFEAC58C, 1, true);
        float nameSize = Math.max(getResources().getDisplayMetrics().scaledDensity * 17, 29 * s);
        float bioNameTop = nameTop + 3 * s;
        float bodyTop = text(c, name, leftText, bioNameTop, textWidth, nameSize, 0xFFFFE5BB, 2, true);
        officialWebsite = tribute ? "https://en.wikipedia.org/wiki/George_Gimarc"
                : artist.optString("official_website", "");
        // The prefix check only decides whether the button is drawn; onTouchEvent parses and
        // checks the link again before opening it.
        boolean linked = officialWebsite.startsWith("https://") && !officialWebsite.equals("null");
        // The tribute shares with an empty name, which picks the general share text and link.
        shareName = tribute ? "" : name;
        float bodySize = Math.max(getResources().getDisplayMetrics().scaledDensity * 13, 22 * s);
        float lineHeight = 1.25f * bodySize;
        float buttonH = Math.max(27, 34 * s);
        float contentBottom = bioCard.bottom - pad, buttonTop = contentBottom - buttonH;
        // The portrait is placed only when more than 18px remain above the buttons, taking at most
        // 30% of the text width; with textWidth 300 and 200px available it is min(90, 170) = 90px
        // wide, and the text shifts right by that plus pad.
        if (portrait != null) {
            float available = buttonTop - bodyTop;
            if (available > 18) {
                float photoW = Math.min(.30f * textWidth, available * .85f);
                RectF face = new RectF(leftText, bodyTop + 3 * s,
                        leftText + photoW, buttonTop - 3 * s);
                bitmap(c, portrait, face);
                leftText += photoW + pad;
                textWidth -= photoW + pad;
            }
        }
        // Lines that fit between body and buttons, at least 1; with 200px of space, s=1 and
        // bodySize 22 the line height is 27.5 and 195/27.5 gives 7, so the expanded cap of 8
        // yields 7 and the compact cap yields 4.
        int usableLines = Math.max(1, (int) ((buttonTop - bodyTop - 5 * s) / lineHeight));
        c.save();
        // The clip keeps the biography from running over the buttons when the line estimate
        // overshoots.
        c.clipRect(leftText, bodyTop, leftText + textWidth, buttonTop);
        text(c, bio, leftText, bodyTop + 4 * s, textWidth, bodySize, 0xFFFFF1DF,
                Math.min(expandedBio ? 8 : 4, usableLines), false);
        c.restore();
        float shareW = Math.min(Math.max(55, 114 * s), bioCard.width() * .32f);
        // The share button is always laid out whenever the panel is drawn, pinned to the panel's
        // bottom-right corner.
        shareHit.set(bioCard.right - pad - shareW, buttonTop,
                bioCard.right - pad, contentBottom);
        if (linked) {
            // Fills the space left of the share button up to 225*s, never below 35px, even if that
            // makes it overlap the share button on very narrow panels.
            float linkW = Math.min(Math.max(100, 225 * s), Math.max(35,
                    shareHit.left - bioCard.left - 2 * pad));
            websiteHit.set(bioCard.left + pad, buttonTop,
                    bioCard.left + pad + linkW, contentBottom);
            rect(c, websiteHit, 0xFF48212D, Math.max(4, 7 * s));
            text(c, tribute ? "WIKIPEDIA  ↗" : "OFFICIAL WEBSITE  ↗",
                    websiteHit.left + pad, websiteHit.top + Math.max(5, 7 * s),
                    websiteHit.width() - 2 * pad, Math.max(10, 15 * s),
                    0xFFFFE5BB, 1, true);
        }
        rect(c, shareHit, 0xFF861C41, Math.max(4, 7 * s));
        text(c, "SHARE", shareHit.left + pad, shareHit.top + Math.max(5, 7 * s),
                shareHit.width() - 2 * pad, Math.max(11, 16 * s),
                0xFFFFEBD3, 1, true);

        // The banner over the stage appears only in the promotion variant of the tribute.
        if (tribute && stoppedPromotion) {
            RectF promo = new RectF(w * .57f, h * .77f, w * .85f, h * .90f);
            rect(c, promo, 0xFF47132B, Math.max(5, 9 * s));
            paint.setColor(0xFFFFD18B); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.5f, 3 * s));
            c.drawRoundRect(promo, Math.max(5, 9 * s), Math.max(5, 9 * s), paint);
            paint.setStyle(Paint.Style.FILL);
            text(c, "TODAY'S COMEDY", promo.left + pad, promo.top + Math.max(3, 4 * s),
                    promo.width() - 2 * pad, Math.max(12, 25 * s), 0xFFFFE9AC, 1, true);
            text(c, "LISTEN ON 1310 KEIN", promo.left + pad, promo.top + Math.max(19, 32 * s),
                    promo.width() - 2 * pad, Math.max(8, 14 * s), 0xFFFFF3C8, 1, true);
        }
    }
}
