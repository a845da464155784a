/*
 * Assigns fixed integer identifiers to notification layouts, notification action views and video
 * output views. Each field is a compile-time constant, so code that references one gets the number
 * copied in when it is compiled, and changing a value means recompiling every user.
 */
package app.res;

public final class ResourceIds {

    /**
     * All values in this class are distinct, so any of them can serve as a switch case label.
     */
    public static final int notification_action = 2131361843;
    public static final int notification_action_tombstone = 2131361844;

    public static final int notification_media_action = 2131361845;
    public static final int notification_media_cancel_action = 2131361846;
    public static final int notification_template_big_media = 2131361847;
    public static final int notification_template_big_media_custom = 2131361848;
    public static final int notification_template_big_media_narrow = 2131361849;
    public static final int notification_template_big_media_narrow_custom = 2131361850;
    public static final int notification_template_custom_big = 2131361851;
    public static final int notification_template_icon_group = 2131361852;
    public static final int notification_template_lines_media = 2131361853;
    public static final int notification_template_media = 2131361854;
    public static final int notification_template_media_custom = 2131361855;
    public static final int notification_template_part_chronometer = 2131361856;
    public static final int notification_template_part_time = 2131361857;
    public static final int player_remote = 2131361858;
    /**
     * Numbering jumps after player_remote, so the values are not one contiguous run.
     */
    public static final int surface_view = 2131361870;
    public static final int texture_view = 2131361872;
    public static final int vlc_video_layout = 2131361875;
}
