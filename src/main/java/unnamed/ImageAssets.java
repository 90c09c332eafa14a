/*
 * Declares the shared ImageSprite instances used across the UI, each built once while the class
 * initializes, in declaration order. Most take only a resource path; some also pass four numbers
 * or a pair of values or flags to ImageSprite as they stand. The three spinners come from
 * createSpinner, which picks a set of frame images by size and applies the requested dimensions.
 */
package unnamed;

public final class ImageAssets {
    public static final ImageSprite inputFieldImage = new ImageSprite("/565-input-field.png", 13, 20, 13, 20);
    public static final ImageSprite inputFieldSelectedImage = new ImageSprite("/565-input-field-selected.png", 13, 20, 13, 20);

    public static final ImageSprite chatInputTransparentImage = new ImageSprite("/565-chat-input-transp.png", 4, 4, 4, 4);

    public static final ImageSprite chatInputWhiteImage = new ImageSprite("/565-chat-input-white.png", 4, 4, 4, 4);

    public static final ImageSprite buttonImage = new ImageSprite("/565-button.png", 15, 15, 15, 15);
    public static final ImageSprite buttonSelectedImage = new ImageSprite("/565-button-selected.png", 15, 15, 15, 15);

    public static final ImageSprite searchFieldImage = new ImageSprite("/565-input-field-search.png");
    public static final ImageSprite scrollBarImage = new ImageSprite("/565-scroll-bar.png", 3, 3, true, false);
    public static final ImageSprite focusImage = new ImageSprite("/focus.png", 6, 6, 6, 6);
    public static final ImageSprite activeGradientImage = new ImageSprite("/565-active-gradient.png", true);
    
    public static final ImageSprite smallLogoImage = new ImageSprite("/565-logo-small.png");
    
    public static final ImageSprite groupIconImage = new ImageSprite("/565-icon-group-41.png");
    public static final ImageSprite contactInfoIconMask = new ImageSprite("/565-contact-info-icon-mask-41-41.png");
    public static final ImageSprite groupIconMask = new ImageSprite("/565-group-icon-mask.png");
    public static final ImageSprite groupIconShadow = new ImageSprite("/565-group-icon-shadow-62x62.png");
    public static final ImageSprite profileIconImage = new ImageSprite("/565-icon-profile-41.png");
    public static final ImageSprite groupTabIcon = new ImageSprite("/565-tabicon-group.png");
    
    public static final ImageSprite volumeDownImage = new ImageSprite("/565-volume-down.png");
    public static final ImageSprite volumeUpImage = new ImageSprite("/565-volume-up.png");

    public static final ImageSprite notificationsIcon = new ImageSprite("/565-icon-notifications.png");
    public static final ImageSprite profileIcon = new ImageSprite("/565-icon-profile.png");
    public static final ImageSprite chatSettingsIcon = new ImageSprite("/565-icon-chat-settings.png");
    public static final ImageSprite deleteAccountIcon = new ImageSprite("/565-icon-delete-acc.png");
    public static final ImageSprite aboutIcon = new ImageSprite("/565-icon-about.png");
    public static final ImageSprite broadcastIcon = new ImageSprite("/565-icon-broadcast-41.png");

    public static final ImageSprite audioIcon = new ImageSprite("/565-audio-icon.png");
    
    public static final ImageSprite noThumbnailImage = new ImageSprite("/565-s40-chat-nothumbnail-image.png");
    public static final ImageSprite noThumbnailVideo = new ImageSprite("/565-s40-chat-nothumbnail-video.png");
    
    public static final ImageSprite accountIcon = new ImageSprite("/565-icon-account.png");
    
    /**
     * 75x75 and 53x53 exceed 19 in a dimension and so use the spin90, spin60 and spin30 frames.
     * Only the 19x19 spinner uses the search frames.
     */
    public static final ImageSprite largeSpinner = createSpinner(75, 75);
    public static final ImageSprite smallSpinner = createSpinner(19, 19);
    public static final ImageSprite mediumSpinner = createSpinner(53, 53);

    private static ImageSprite createSpinner(int width, int height) {
        // Any width or height above 19 selects the larger frame set; 19 or below in both
        // dimensions selects the search frames.
        String[] pool = ((width > 19) || (height > 19)) ? new String[] { "/565-spin90.png", "/565-spin60.png", "/565-spin30.png" } : new String[] { "/565-search-spin-60.png", "/565-search-spin-30.png", "/565-search-spin-0.png" };

        // The pool and the two numbers go to ImageSprite unchanged, and setSize then applies the
        // requested width and height to the sprite.
        ImageSprite spinner = new ImageSprite(pool, 75, 90);
        spinner.setSize(width, height);
        
        return spinner;
    }
}
