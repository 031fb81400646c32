/*
 * Computes dp sizes for a stage, a console panel and a card row, scaled from fixed source-artwork
 * proportions. forScreen chooses between side-by-side and stacked placement from the window size.
 * fitLandscape starts from forScreen in book mode and, when the result is side by side, shrinks
 * the stage so that it and the cards fit under the fixed control heights.
 */
package com.dorralor.keinradio;

/**
 * The theater is 1140/1536 of the source artwork width.
 */
public final class StageGeometry {
    public static final int SOURCE_WIDTH = 1536;
    public static final int STAGE_WIDTH = 1140;
    public static final int CONSOLE_WIDTH = 396;
    public static final int THEATER_HEIGHT = 524;
    public static final int CARD_ROW_HEIGHT = 213;

    public static final int FIT_HEADER = 56;
    public static final int FIT_STATUS = 18;
    public static final int FIT_RULE = 1;
    public static final int FIT_MENU = 36;
    public static final int FIT_ACTIONS = 44;
    public static final int FIT_FOOTER = 28;
    public static final int FIT_CARDS = 76;
    public static final int FIT_CARD_PADDING = 8;
    /**
     * Sum of header, status, rule, menu, actions, footer and card padding: 56+18+1+36+44+28+8 =
     * 191.
     */
    public static final int FIT_FIXED = 191;

    public final boolean sideBySide;
    public final int stageWidthDp;
    public final int consoleWidthDp;
    public final int stageHeightDp;
    public final int cardsHeightDp;

    private StageGeometry(boolean sideBySide, int stageWidthDp, int consoleWidthDp,
            int stageHeightDp, int cardsHeightDp) {
        this.sideBySide = sideBySide;
        this.stageWidthDp = stageWidthDp;
        this.consoleWidthDp = consoleWidthDp;
        this.stageHeightDp = stageHeightDp;
        this.cardsHeightDp = cardsHeightDp;
    }

    public static StageGeometry forScreen(
            int widthDp, int heightDp, int smallestWidthDp, boolean bookMode) {
        if (widthDp < 480 || heightDp < 360)
            throw new IllegalArgumentException("Expanded geometry needs a spacious window");
        // Side by side when width is at least 840 dp, or in book mode with smallest width at least
        // 900. For width 1000 the stage is round(1000·1140/1536) = 742, the panel 258, the height
        // 341 and the cards 139.
        boolean side = (bookMode && smallestWidthDp >= 900) || widthDp >= 840;
        int stage = side ? Math.round(widthDp * STAGE_WIDTH / (float) SOURCE_WIDTH) : widthDp;
        int panel = side ? widthDp - stage : widthDp;
        // When stacked, the stage fills the width and keeps the 1140:524 ratio, so width 600 gives
        // height 276; the height never drops below 170.
        int stageHeight = Math.max(170, side
                ? Math.round(widthDp * THEATER_HEIGHT / (float) SOURCE_WIDTH)
                : Math.round(widthDp * THEATER_HEIGHT / (float) STAGE_WIDTH));
        return new StageGeometry(side, stage, panel, stageHeight,
                Math.max(126, Math.round(widthDp * CARD_ROW_HEIGHT / (float) SOURCE_WIDTH)));
    }

    /**
     * Fits the side-by-side stage and the card row into the height left after the fixed controls.
     */
    public static StageGeometry fitLandscape(int widthDp, int heightDp, int smallestWidthDp) {
        // The height is raised to at least 360 so a short landscape window passes the forScreen
        // check; widths under 480 still throw.
        StageGeometry side = forScreen(widthDp, Math.max(360, heightDp), smallestWidthDp, true);
        if (!side.sideBySide) return side;
        int heightLimited = Math.round(
                Math.max(180, widthDp - Math.max(230, Math.round(widthDp * 0.29f)))
                        * THEATER_HEIGHT / (float) STAGE_WIDTH);
        int cardMin = Math.max(FIT_CARDS, Math.min(132, Math.round(heightDp * 0.18f)));
        int available = heightDp - FIT_FIXED;
        // For 1000×600: heightLimited 326, cardMin 108 and available 409, so the stage is 299 high
        // and 650 wide, the console 350 and the cards 108.
        int stageHeight = Math.min(heightLimited, Math.max(110, available - cardMin - 2));
        int stageWidth = Math.round(stageHeight * STAGE_WIDTH / (float) THEATER_HEIGHT);
        int cards = Math.max(FIT_CARDS, available - stageHeight - 2);
        return new StageGeometry(true, stageWidth, widthDp - stageWidth, stageHeight, cards);
    }
}
