/*
 * Shared names for preference keys, loader IDs and a clipboard label, plus the version string sent
 * to analytics.
 */
package mobi.cybelia.android.smartcontacts;

public interface Constants {

    String CLIP_DATA_LABEL = "mobi.cybelia.android.smartcontacts.CLIP_DATA_LABEL";

    String PREF_DTMF_TONE = "dtmf_tone";

    String PREF_DTMF_VIBRO = "dtmf_vibro";

    String PREF_PHONE_SIM_CARD_ICON_AVAILABLE = "phone_sim_card_icon_available";

    String PREF_PHONE_SIM_CARD_ASK_DIALOG = "phone_sim_card_ask_dialog";

    String PREF_DEFAULT_SCREEN = "default_screen";

    String PREF_LAST_CALL_DISPLAY = "last_call_display";

    String PREF_SEARCH_PANEL_DISPLAY = "search_panel_display";

    String PREF_PHONE_SEND_SMS_DISPLAY = "phone_send_sms_display";

    String PREF_PHONE_SEND_SMS_RECENT_DISPLAY = "phone_send_sms_recent_display";

    String PREF_PHONE_ADD_CONTACT_DISPLAY = "phone_add_contact_display";

    String PREF_CLEAR_MISSED = "clear_missed";

    String PREF_CLEAR_STATE_AFTER_ACTION = "clear_state_after_action";

    String PREF_CLEAR_MISSED_COUNT = "clear_missed_count";

    String PREF_DISABLE_LEFT_RIGHT_AREA = "disable_left_right_area";

    String PREF_SEND_LOG = "send_log";

    String PREF_SCALE_FACTOR = "scale_factor";

    String PREF_ACCOUNT_FILTER = "pref_account_filter";

    String PREF_DATE_FORMATTER = "pref_date_formatter";


    /**
     * Loader IDs 0 to 4 are distinct, so loaders in one LoaderManager keep separate slots.
     */
    int SMART_LOADER_ID = 0;

    int CONTACTS_LOADER_ID = 1;

    int CONTACTS_RECENT_LOADER_ID = 2;

    int CONTACTS_SEARCH_LOADER_ID = 3;

    int CONTACTS_SEARCH_T9_LOADER_ID = 4;


    String ANALYTICS_VERSION_NAME = BuildConfig.FLAVOR + " " + BuildConfig.VERSION_NAME + "(" + BuildConfig.MARKET_VERSION + ")";

}
