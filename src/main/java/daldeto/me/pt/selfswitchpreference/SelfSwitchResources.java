/*
 * Holds integer resource ids that SelfSwitchPreference uses to inflate its row layout and to find
 * the switch view in it, grouped into view ids and layout ids. Each value is a compile-time
 * constant, so Java copies it into every class that reads it, and a changed value only reaches
 * those callers after they are recompiled.
 */
package daldeto.me.pt.selfswitchpreference;

/**
 * The outer class only groups the two nested tables and declares no members of its own.
 */
public final class SelfSwitchResources {
    /**
     * View ids passed to findViewById; a lookup returns null when no view in the searched tree
     * carries the given id, so a value is only useful if it matches an id declared in the layout
     * being searched.
     */
    public static final class Id {
        public static final int action_bar = 2131296263;
        public static final int action_bar_activity_content = 2131296264;
        public static final int action_bar_container = 2131296265;
        public static final int action_bar_root = 2131296266;
        public static final int action_bar_spinner = 2131296267;
        public static final int action_bar_subtitle = 2131296268;
        public static final int action_bar_title = 2131296269;
        public static final int action_container = 2131296270;
        public static final int action_context_bar = 2131296271;
        public static final int action_divider = 2131296272;
        public static final int action_image = 2131296273;
        public static final int action_menu_divider = 2131296274;
        public static final int action_menu_presenter = 2131296275;
        public static final int action_mode_bar = 2131296276;
        public static final int action_mode_bar_stub = 2131296277;
        public static final int action_mode_close_button = 2131296278;
        public static final int action_text = 2131296279;
        public static final int actions = 2131296280;
        public static final int activity_chooser_view_content = 2131296281;
        public static final int add = 2131296283;
        public static final int alertTitle = 2131296286;
        public static final int async = 2131296309;
        public static final int blocking = 2131296316;
        public static final int bottom = 2131296317;
        public static final int buttonPanel = 2131296324;
        public static final int checkbox = 2131296336;
        public static final int chronometer = 2131296337;
        public static final int content = 2131296354;
        public static final int contentPanel = 2131296355;
        public static final int custom = 2131296358;
        public static final int customPanel = 2131296359;
        public static final int decor_content_parent = 2131296377;
        public static final int default_activity_button = 2131296379;
        public static final int edit_query = 2131296396;
        public static final int end = 2131296397;
        public static final int expand_activities_button = 2131296403;
        public static final int expanded_menu = 2131296404;
        public static final int forever = 2131296409;
        public static final int home = 2131296413;
        public static final int icon = 2131296420;
        public static final int icon_group = 2131296421;
        public static final int image = 2131296424;
        public static final int info = 2131296425;
        public static final int italic = 2131296428;
        public static final int left = 2131296437;
        public static final int line1 = 2131296439;
        public static final int line3 = 2131296440;
        public static final int listMode = 2131296442;
        public static final int list_item = 2131296443;
        public static final int message = 2131296449;
        public static final int multiply = 2131296459;
        public static final int none = 2131296462;
        public static final int normal = 2131296463;
        public static final int notification_background = 2131296464;
        public static final int notification_main_column = 2131296467;
        public static final int notification_main_column_container = 2131296468;
        public static final int parentPanel = 2131296478;
        public static final int progress_circular = 2131296487;
        public static final int progress_horizontal = 2131296488;
        public static final int radio = 2131296489;
        public static final int right = 2131296490;
        public static final int right_icon = 2131296491;
        public static final int right_side = 2131296492;
        public static final int screen = 2131296503;
        public static final int scrollIndicatorDown = 2131296505;
        public static final int scrollIndicatorUp = 2131296506;
        public static final int scrollView = 2131296507;
        public static final int search_badge = 2131296509;
        public static final int search_bar = 2131296510;
        public static final int search_button = 2131296511;
        public static final int search_close_btn = 2131296512;
        public static final int search_edit_frame = 2131296513;
        public static final int search_go_btn = 2131296514;
        public static final int search_mag_icon = 2131296515;
        public static final int search_plate = 2131296516;
        public static final int search_src_text = 2131296517;
        public static final int search_voice_btn = 2131296518;
        public static final int select_dialog_listview = 2131296521;
        public static final int shortcut = 2131296524;
        public static final int spacer = 2131296533;
        public static final int split_action_bar = 2131296534;
        public static final int src_atop = 2131296538;
        public static final int src_in = 2131296539;
        public static final int src_over = 2131296540;
        public static final int start = 2131296542;
        public static final int submenuarrow = 2131296545;
        public static final int submit_area = 2131296546;
        public static final int tabMode = 2131296552;
        public static final int tag_transition_group = 2131296553;
        public static final int text = 2131296556;
        public static final int text2 = 2131296557;
        public static final int textSpacerNoButtons = 2131296558;
        public static final int textSpacerNoTitle = 2131296559;
        public static final int time = 2131296564;
        public static final int title = 2131296574;
        public static final int titleDividerNoCustom = 2131296575;
        public static final int title_template = 2131296576;
        public static final int top = 2131296577;
        public static final int topPanel = 2131296578;
        public static final int uniform = 2131296586;
        public static final int up = 2131296587;
        public static final int widget_frame = 2131296597;
        public static final int wrap_content = 2131296602;
        /**
         * Read by SelfSwitchPreference.getView, which casts the found view to Switch; if the view
         * with this id is not a Switch the cast throws ClassCastException, and if no view has it
         * the following setOnCheckedChangeListener call throws NullPointerException.
         */
        public static final int switchWidget = 2131296550;
    }

    /**
     * Layout resource ids for inflation calls such as Preference.setLayoutResource; each has to
     * name a layout packaged with the app.
     */
    public static final class Layout {

        public static final int abc_action_bar_title_item = 2131427328;
        public static final int abc_action_bar_up_container = 2131427329;
        public static final int abc_action_menu_item_layout = 2131427330;
        public static final int abc_action_menu_layout = 2131427331;
        public static final int abc_action_mode_bar = 2131427332;
        public static final int abc_action_mode_close_item_material = 2131427333;
        public static final int abc_activity_chooser_view = 2131427334;
        public static final int abc_activity_chooser_view_list_item = 2131427335;
        public static final int abc_alert_dialog_button_bar_material = 2131427336;
        public static final int abc_alert_dialog_material = 2131427337;
        public static final int abc_alert_dialog_title_material = 2131427338;
        public static final int abc_dialog_title_material = 2131427339;
        public static final int abc_expanded_menu_layout = 2131427340;
        public static final int abc_list_menu_item_checkbox = 2131427341;
        public static final int abc_list_menu_item_icon = 2131427342;
        public static final int abc_list_menu_item_layout = 2131427343;
        public static final int abc_list_menu_item_radio = 2131427344;
        public static final int abc_popup_menu_header_item_layout = 2131427345;
        public static final int abc_popup_menu_item_layout = 2131427346;
        public static final int abc_screen_content_include = 2131427347;
        public static final int abc_screen_simple = 2131427348;
        public static final int abc_screen_simple_overlay_action_mode = 2131427349;
        public static final int abc_screen_toolbar = 2131427350;
        public static final int abc_search_dropdown_item_icons_2line = 2131427351;
        public static final int abc_search_view = 2131427352;
        public static final int abc_select_dialog_material = 2131427353;
        public static final int abc_tooltip = 2131427354;
        public static final int notification_action = 2131427401;
        public static final int notification_action_tombstone = 2131427402;
        public static final int notification_template_custom_big = 2131427410;
        public static final int notification_template_icon_group = 2131427411;
        public static final int notification_template_part_chronometer = 2131427415;
        public static final int notification_template_part_time = 2131427416;
        public static final int select_dialog_item_material = 2131427422;
        public static final int select_dialog_multichoice_material = 2131427423;
        public static final int select_dialog_singlechoice_material = 2131427424;
        public static final int support_simple_spinner_dropdown_item = 2131427425;
        /**
         * Set as the row layout in the SelfSwitchPreference constructor; onCreateView inflates it
         * whenever getView gets no recycled row, so it must contain the switchWidget view.
         */
        public static final int switch_layout = 2131427426;
    }
}
