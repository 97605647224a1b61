/*
 * Defines a fixed table of 320 named int constants and nothing else: there are no methods and no
 * instance state, and no value is computed at run time. Each field is a compile-time constant, so
 * the Java compiler copies its value into every class that reads it, and a changed value reaches
 * those classes only after they are recompiled. All values share the upper half 0x7f07, and their
 * lower half rises by one, from 0x0000 to 0x013f, in the same order as the names. The names appear
 * in ascending character order.
 */
package app.document;

/**
 * Only static constants live here, so the class is final and its only constructor is private. No
 * code outside the class can create an instance or extend it, and every reader goes through the
 * class name, as in DrawableIds.icon.
 */
public final class DrawableIds {
  /**
   * The only constructor is private, which blocks both instantiation and subclassing from outside.
   * An empty body is enough because the class has no instance fields to set up.
   */
  private DrawableIds() {
  }

  /**
   * The first entry sets the base value 0x7f070000, and every later entry adds exactly one. No two
   * fields share a value, so any set of these constants can appear together as case labels in one
   * switch without a duplicate-label compile error. Because the fields are constant variables, the
   * language allows them as case labels.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070000;
  public static final int abc_action_bar_item_background_material = 0x7f070001;
  public static final int abc_btn_borderless_material = 0x7f070002;
  public static final int abc_btn_check_material = 0x7f070003;
  public static final int abc_btn_check_material_anim = 0x7f070004;
  /**
   * The suffixes _000 and _015 belong to the names, not the values. These two constants are simply
   * the next two in the sequence, 0x7f070005 and 0x7f070006, and nothing numeric links a suffix to
   * its value.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f070005;
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f070006;
  public static final int abc_btn_colored_material = 0x7f070007;
  public static final int abc_btn_default_mtrl_shape = 0x7f070008;
  public static final int abc_btn_radio_material = 0x7f070009;
  public static final int abc_btn_radio_material_anim = 0x7f07000a;
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f07000b;
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f07000c;
  /**
   * Numeric-looking suffixes such as 00001 and 00012 sort correctly only because they have the
   * same width. Character order compares digit by digit, so the shorter-looking number is not put
   * first on its own.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f07000d;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f07000e;
  public static final int abc_cab_background_internal_bg = 0x7f07000f;
  public static final int abc_cab_background_top_material = 0x7f070010;
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f070011;
  public static final int abc_control_background_material = 0x7f070012;
  public static final int abc_dialog_material_background = 0x7f070013;
  public static final int abc_edit_text_material = 0x7f070014;
  public static final int abc_ic_ab_back_material = 0x7f070015;
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f070016;
  public static final int abc_ic_clear_material = 0x7f070017;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f070018;
  public static final int abc_ic_go_search_api_material = 0x7f070019;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f07001a;
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f07001b;
  public static final int abc_ic_menu_overflow_material = 0x7f07001c;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f07001d;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f07001e;
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f07001f;
  public static final int abc_ic_search_api_material = 0x7f070020;
  public static final int abc_ic_voice_search_api_material = 0x7f070021;
  public static final int abc_item_background_holo_dark = 0x7f070022;
  public static final int abc_item_background_holo_light = 0x7f070023;
  public static final int abc_list_divider_material = 0x7f070024;
  public static final int abc_list_divider_mtrl_alpha = 0x7f070025;
  public static final int abc_list_focused_holo = 0x7f070026;
  public static final int abc_list_longpressed_holo = 0x7f070027;
  public static final int abc_list_pressed_holo_dark = 0x7f070028;
  public static final int abc_list_pressed_holo_light = 0x7f070029;
  /**
   * Long names follow the same rule as short ones. The _dark and _light pair sorts after the
   * shared prefix, giving 0x7f07002a and 0x7f07002b, and the next distinct word, disabled, follows
   * because 'd' sorts after 'b'.
   */
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f07002a;
  public static final int abc_list_selector_background_transition_holo_light = 0x7f07002b;
  public static final int abc_list_selector_disabled_holo_dark = 0x7f07002c;
  public static final int abc_list_selector_disabled_holo_light = 0x7f07002d;
  public static final int abc_list_selector_holo_dark = 0x7f07002e;
  public static final int abc_list_selector_holo_light = 0x7f07002f;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f070030;
  public static final int abc_popup_background_mtrl_mult = 0x7f070031;
  public static final int abc_ratingbar_indicator_material = 0x7f070032;
  public static final int abc_ratingbar_material = 0x7f070033;
  public static final int abc_ratingbar_small_material = 0x7f070034;
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f070035;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070036;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070037;
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070038;
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f070039;
  public static final int abc_seekbar_thumb_material = 0x7f07003a;
  public static final int abc_seekbar_tick_mark_material = 0x7f07003b;
  public static final int abc_seekbar_track_material = 0x7f07003c;
  public static final int abc_spinner_mtrl_am_alpha = 0x7f07003d;
  public static final int abc_spinner_textfield_background_material = 0x7f07003e;
  public static final int abc_star_black_48dp = 0x7f07003f;
  public static final int abc_star_half_black_48dp = 0x7f070040;
  public static final int abc_switch_thumb_material = 0x7f070041;
  public static final int abc_switch_track_mtrl_alpha = 0x7f070042;
  public static final int abc_tab_indicator_material = 0x7f070043;
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f070044;
  public static final int abc_text_cursor_material = 0x7f070045;
  public static final int abc_text_select_handle_left_mtrl = 0x7f070046;
  public static final int abc_text_select_handle_middle_mtrl = 0x7f070047;
  public static final int abc_text_select_handle_right_mtrl = 0x7f070048;
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f070049;
  public static final int abc_textfield_default_mtrl_alpha = 0x7f07004a;
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f07004b;
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f07004c;
  public static final int abc_textfield_search_material = 0x7f07004d;
  public static final int abc_vector_test = 0x7f07004e;
  /**
   * Entry accessory01 sits at 0x7f07004f. The jump in the names from 11 to 90 leaves no gap in the
   * values: accessory11 is 0x7f070059 and accessory90 is 0x7f07005a.
   */
  public static final int accessory01 = 0x7f07004f;
  public static final int accessory02 = 0x7f070050;
  public static final int accessory03 = 0x7f070051;
  public static final int accessory04 = 0x7f070052;
  public static final int accessory05 = 0x7f070053;
  public static final int accessory06 = 0x7f070054;
  public static final int accessory07 = 0x7f070055;
  public static final int accessory08 = 0x7f070056;
  public static final int accessory09 = 0x7f070057;
  public static final int accessory10 = 0x7f070058;
  public static final int accessory11 = 0x7f070059;
  public static final int accessory90 = 0x7f07005a;
  /**
   * The a-group ends here. add_folder_button, at 0x7f07005b, follows accessory90 because "add"
   * sorts after "acc".
   */
  public static final int add_folder_button = 0x7f07005b;
  public static final int bookitem_press_color = 0x7f07005c;
  public static final int booklabel = 0x7f07005d;
  public static final int bookmark = 0x7f07005e;
  public static final int bookmark_button = 0x7f07005f;
  public static final int bookshelfback1 = 0x7f070060;
  /**
   * btn_check_buttonless_on comes before btn_checkbox_checked_mtrl because '_' (0x5f) sorts before
   * 'b' (0x62). That places it at 0x7f070061, ahead of the checkbox entries that start at
   * 0x7f070062.
   */
  public static final int btn_check_buttonless_on = 0x7f070061;
  public static final int btn_checkbox_checked_mtrl = 0x7f070062;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f070063;
  public static final int btn_checkbox_unchecked_mtrl = 0x7f070064;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f070065;
  public static final int btn_radio_off_mtrl = 0x7f070066;
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f070067;
  public static final int btn_radio_on_mtrl = 0x7f070068;
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f070069;
  /**
   * Entries starting with button_ follow every btn_ entry, since "bu" sorts after "bt".
   * button_folder therefore takes 0x7f07006a, right after btn_radio_on_to_off_mtrl_animation at
   * 0x7f070069.
   */
  public static final int button_folder = 0x7f07006a;
  public static final int button_parent = 0x7f07006b;
  public static final int button_star = 0x7f07006c;
  public static final int button_with_border_disabled = 0x7f07006d;
  public static final int button_with_border_normal = 0x7f07006e;
  public static final int button_with_border_pressed = 0x7f07006f;
  public static final int button_with_border_state = 0x7f070070;
  public static final int button_with_border_text_state = 0x7f070071;
  public static final int cabinet_button = 0x7f070072;
  public static final int cat = 0x7f070073;
  public static final int change = 0x7f070074;
  public static final int common_full_open_on_phone = 0x7f070075;
  /**
   * The eighteen common_google_signin_btn_ entries take the unbroken run 0x7f070076 through
   * 0x7f070087. Within the run, icon variants come before text variants, and each variant orders
   * dark before disabled before light.
   */
  public static final int common_google_signin_btn_icon_dark = 0x7f070076;
  public static final int common_google_signin_btn_icon_dark_focused = 0x7f070077;
  public static final int common_google_signin_btn_icon_dark_normal = 0x7f070078;
  public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f070079;
  public static final int common_google_signin_btn_icon_disabled = 0x7f07007a;
  public static final int common_google_signin_btn_icon_light = 0x7f07007b;
  public static final int common_google_signin_btn_icon_light_focused = 0x7f07007c;
  public static final int common_google_signin_btn_icon_light_normal = 0x7f07007d;
  public static final int common_google_signin_btn_icon_light_normal_background = 0x7f07007e;
  public static final int common_google_signin_btn_text_dark = 0x7f07007f;
  public static final int common_google_signin_btn_text_dark_focused = 0x7f070080;
  public static final int common_google_signin_btn_text_dark_normal = 0x7f070081;
  public static final int common_google_signin_btn_text_dark_normal_background = 0x7f070082;
  public static final int common_google_signin_btn_text_disabled = 0x7f070083;
  public static final int common_google_signin_btn_text_light = 0x7f070084;
  public static final int common_google_signin_btn_text_light_focused = 0x7f070085;
  public static final int common_google_signin_btn_text_light_normal = 0x7f070086;
  public static final int common_google_signin_btn_text_light_normal_background = 0x7f070087;
  public static final int delete_button = 0x7f070088;
  public static final int dialog_holo_blue = 0x7f070089;
  public static final int dialog_holo_dark = 0x7f07008a;
  public static final int dragpin = 0x7f07008b;
  public static final int expander_ic_maximized = 0x7f07008c;
  public static final int expander_ic_minimized = 0x7f07008d;
  /**
   * The figure_ prefix covers sixty-four consecutive entries, 0x7f07008e through 0x7f0700cd. A
   * value v belongs to this block exactly when 0x7f07008e <= v <= 0x7f0700cd. That holds only as
   * long as no entry is added to or removed from the block.
   */
  public static final int figure_color_black = 0x7f07008e;
  public static final int figure_color_blue = 0x7f07008f;
  public static final int figure_color_cyan = 0x7f070090;
  public static final int figure_color_deep_green = 0x7f070091;
  public static final int figure_color_green = 0x7f070092;
  public static final int figure_color_light_pink = 0x7f070093;
  public static final int figure_color_magenta = 0x7f070094;
  public static final int figure_color_orange = 0x7f070095;
  public static final int figure_color_purple = 0x7f070096;
  public static final int figure_color_red = 0x7f070097;
  public static final int figure_color_white = 0x7f070098;
  public static final int figure_color_yellow = 0x7f070099;
  public static final int figure_cross = 0x7f07009a;
  /**
   * Names such as figure_display_ckecked and figure_display_unckecked must be used exactly as
   * spelled. Renaming a field makes every class that refers to it fail to compile. Old class files
   * that were not rebuilt still hold the inlined number.
   */
  public static final int figure_display_ckecked = 0x7f07009b;
  public static final int figure_display_unckecked = 0x7f07009c;
  public static final int figure_download = 0x7f07009d;
  public static final int figure_edit = 0x7f07009e;
  public static final int figure_edit_text = 0x7f07009f;
  public static final int figure_eraser = 0x7f0700a0;
  public static final int figure_hide_palette = 0x7f0700a1;
  public static final int figure_local_ckecked = 0x7f0700a2;
  public static final int figure_local_unckecked = 0x7f0700a3;
  public static final int figure_maximize = 0x7f0700a4;
  public static final int figure_maximize_back = 0x7f0700a5;
  public static final int figure_maximize_back_green = 0x7f0700a6;
  public static final int figure_minimize = 0x7f0700a7;
  public static final int figure_overlay_line = 0x7f0700a8;
  public static final int figure_pallet = 0x7f0700a9;
  public static final int figure_pallet_back = 0x7f0700aa;
  public static final int figure_pallet_close_button_back = 0x7f0700ab;
  public static final int figure_pallet_move_bar_back = 0x7f0700ac;
  public static final int figure_pallet_selected = 0x7f0700ad;
  public static final int figure_pencil = 0x7f0700ae;
  /**
   * The six pen-size entries are contiguous, 0x7f0700af through 0x7f0700b4. As a result,
   * figure_pensize_1 + 2 equals figure_pensize_3, which is 0x7f0700b1. Any arithmetic like this
   * depends on the run staying unbroken.
   */
  public static final int figure_pensize_1 = 0x7f0700af;
  public static final int figure_pensize_2 = 0x7f0700b0;
  public static final int figure_pensize_3 = 0x7f0700b1;
  public static final int figure_pensize_4 = 0x7f0700b2;
  public static final int figure_pensize_5 = 0x7f0700b3;
  public static final int figure_pensize_6 = 0x7f0700b4;
  /**
   * figure_personal and figure_personal_disabled come after figure_pensize_6 because "pers" sorts
   * after "pens". The same rule puts each *_disabled name directly after its base name, for
   * example figure_shared at 0x7f0700b9 and figure_shared_disabled at 0x7f0700ba.
   */
  public static final int figure_personal = 0x7f0700b5;
  public static final int figure_personal_disabled = 0x7f0700b6;
  public static final int figure_redo = 0x7f0700b7;
  public static final int figure_select = 0x7f0700b8;
  public static final int figure_shared = 0x7f0700b9;
  public static final int figure_shared_disabled = 0x7f0700ba;
  public static final int figure_switch_back = 0x7f0700bb;
  public static final int figure_switch_item_back = 0x7f0700bc;
  public static final int figure_text_minus = 0x7f0700bd;
  public static final int figure_text_plus = 0x7f0700be;
  public static final int figure_toolbarbutton = 0x7f0700bf;
  public static final int figure_toolbarbutton_pressed = 0x7f0700c0;
  public static final int figure_toolbarbutton_selected = 0x7f0700c1;
  public static final int figure_toolbarbutton_state = 0x7f0700c2;
  public static final int figure_trash_can = 0x7f0700c3;
  /**
   * The six figure_type_ entries run from 0x7f0700c4 to 0x7f0700c9 in the order marker_free,
   * marker_line, pen_free, pen_line, pict, text. That is plain character order of the remaining
   * words.
   */
  public static final int figure_type_marker_free = 0x7f0700c4;
  public static final int figure_type_marker_line = 0x7f0700c5;
  public static final int figure_type_pen_free = 0x7f0700c6;
  public static final int figure_type_pen_line = 0x7f0700c7;
  public static final int figure_type_pict = 0x7f0700c8;
  public static final int figure_type_text = 0x7f0700c9;
  public static final int figure_undo = 0x7f0700ca;
  public static final int figure_upload = 0x7f0700cb;
  public static final int figure_writing_ckecked = 0x7f0700cc;
  public static final int figure_writing_unckecked = 0x7f0700cd;
  /**
   * The three file_ entries come before the folder entries because 'i' sorts before 'o'. They hold
   * 0x7f0700ce through 0x7f0700d0.
   */
  public static final int file_broken = 0x7f0700ce;
  public static final int file_default = 0x7f0700cf;
  public static final int file_locked = 0x7f0700d0;
  /**
   * folder180px comes before folder48 because the first digits compared are '1' and '4', not the
   * numbers 180 and 48. Both come before folder_tree_button, because digits sort before '_'.
   */
  public static final int folder180px = 0x7f0700d1;
  public static final int folder48 = 0x7f0700d2;
  public static final int folder_tree_button = 0x7f0700d3;
  public static final int folder_tree_icon = 0x7f0700d4;
  public static final int folderlocal180px = 0x7f0700d5;
  public static final int goback = 0x7f0700d6;
  public static final int goforward = 0x7f0700d7;
  /**
   * The googleg_ entries come after goforward, since "goo" sorts after "gof". Their suffixes _18
   * are part of the names only.
   */
  public static final int googleg_disabled_color_18 = 0x7f0700d8;
  public static final int googleg_standard_color_18 = 0x7f0700d9;
  public static final int home_button = 0x7f0700da;
  public static final int ic_arrow_back_white = 0x7f0700db;
  public static final int ic_cab_done_holo_light = 0x7f0700dc;
  public static final int ic_clear = 0x7f0700dd;
  public static final int ic_dragsort_grey = 0x7f0700de;
  public static final int ic_info_grey = 0x7f0700df;
  public static final int ic_menu_moreoverflow_normal_holo_dark = 0x7f0700e0;
  public static final int ic_push_notification = 0x7f0700e1;
  public static final int ic_search = 0x7f0700e2;
  public static final int ic_share = 0x7f0700e3;
  public static final int ic_voice_search = 0x7f0700e4;
  /**
   * ic_voice_search at 0x7f0700e4 comes before ico_bookmark at 0x7f0700e5 because '_' sorts before
   * 'o'. All ico_ entries in turn come before icon at 0x7f0700eb, since '_' also sorts before 'n'.
   */
  public static final int ico_bookmark = 0x7f0700e5;
  public static final int ico_memo = 0x7f0700e6;
  public static final int ico_new = 0x7f0700e7;
  public static final int ico_rec = 0x7f0700e8;
  public static final int ico_shared_memo = 0x7f0700e9;
  public static final int ico_warning = 0x7f0700ea;
  public static final int icon = 0x7f0700eb;
  public static final int icon_art = 0x7f0700ec;
  public static final int icon_sb = 0x7f0700ed;
  public static final int info_button = 0x7f0700ee;
  public static final int info_iconback = 0x7f0700ef;
  public static final int link_button = 0x7f0700f0;
  /**
   * The nine listitem_ entries, 0x7f0700f1 through 0x7f0700f9, interleave each base name with its
   * _state partner. The exceptions are normal and pressed, which have no partner, and the bare
   * listitem_state, which sorts among the s-names after share_state.
   */
  public static final int listitem_myshare = 0x7f0700f1;
  public static final int listitem_myshare_state = 0x7f0700f2;
  public static final int listitem_normal = 0x7f0700f3;
  public static final int listitem_pressed = 0x7f0700f4;
  public static final int listitem_share = 0x7f0700f5;
  public static final int listitem_share_state = 0x7f0700f6;
  public static final int listitem_state = 0x7f0700f7;
  public static final int listitem_warn = 0x7f0700f8;
  public static final int listitem_warn_state = 0x7f0700f9;
  /**
   * meeting_message entries come before met_list_button because "mee" sorts after "mea" but before
   * "met". Their values are 0x7f0700fa through 0x7f0700fc.
   */
  public static final int meeting_message = 0x7f0700fa;
  public static final int meeting_message_pressed = 0x7f0700fb;
  public static final int meeting_message_state = 0x7f0700fc;
  public static final int met_list_button = 0x7f0700fd;
  public static final int met_speech_button = 0x7f0700fe;
  public static final int move_button = 0x7f0700ff;
  /**
   * This notification run spans twelve entries, 0x7f070100 through 0x7f07010b, including
   * notify_panel_notification_icon_bg at its end. That entry follows the notification_ names
   * because 'y' sorts after 'i'.
   */
  public static final int notification_action_background = 0x7f070100;
  public static final int notification_bg = 0x7f070101;
  public static final int notification_bg_low = 0x7f070102;
  public static final int notification_bg_low_normal = 0x7f070103;
  public static final int notification_bg_low_pressed = 0x7f070104;
  public static final int notification_bg_normal = 0x7f070105;
  public static final int notification_bg_normal_pressed = 0x7f070106;
  public static final int notification_icon_background = 0x7f070107;
  public static final int notification_template_icon_bg = 0x7f070108;
  public static final int notification_template_icon_low_bg = 0x7f070109;
  public static final int notification_tile_bg = 0x7f07010a;
  public static final int notify_panel_notification_icon_bg = 0x7f07010b;
  /**
   * The four ntt_button entries sit at 0x7f07010c through 0x7f07010f. The bare ntt_button sorts
   * first because a name that is a prefix of another sorts before it.
   */
  public static final int ntt_button = 0x7f07010c;
  public static final int ntt_button_normal = 0x7f07010d;
  public static final int ntt_button_pressed = 0x7f07010e;
  public static final int ntt_button_selected = 0x7f07010f;
  /**
   * page_white48 at 0x7f070110 comes before pageindex at 0x7f070111 because '_' sorts before 'i'.
   * The digits 48 never affect the value.
   */
  public static final int page_white48 = 0x7f070110;
  public static final int pageindex = 0x7f070111;
  public static final int pageinformation = 0x7f070112;
  public static final int pagenavigation = 0x7f070113;
  public static final int reload_button = 0x7f070114;
  public static final int screen_sync_checked = 0x7f070115;
  public static final int screen_sync_unchecked = 0x7f070116;
  /**
   * search comes after screen_sync_unchecked because "se" sorts after "sc". search_button follows
   * search directly, since the shorter name is a prefix of the longer one.
   */
  public static final int search = 0x7f070117;
  public static final int search_button = 0x7f070118;
  public static final int seekprogress = 0x7f070119;
  public static final int seekprogress_rev = 0x7f07011a;
  public static final int select_all_button = 0x7f07011b;
  /**
   * select_button0 and select_button1 differ by exactly one, 0x7f07011c and 0x7f07011d. Adding the
   * digit to select_button0 selects the matching entry, as long as the pair stays adjacent.
   */
  public static final int select_button0 = 0x7f07011c;
  public static final int select_button1 = 0x7f07011d;
  public static final int sendto = 0x7f07011e;
  public static final int setting_button = 0x7f07011f;
  /**
   * The three setting_partition_border_ entries order bottom, top, top_bottom, at 0x7f070120
   * through 0x7f070122. top_bottom follows top because it extends that name.
   */
  public static final int setting_partition_border_bottom = 0x7f070120;
  public static final int setting_partition_border_top = 0x7f070121;
  public static final int setting_partition_border_top_bottom = 0x7f070122;
  public static final int shelftype_button1 = 0x7f070123;
  public static final int shelftype_button2 = 0x7f070124;
  public static final int sort_button = 0x7f070125;
  public static final int step_strage = 0x7f070126;
  /**
   * test_level_drawable is an ordinary entry in the sequence, at 0x7f070127. Nothing in this class
   * treats it differently from the other entries.
   */
  public static final int test_level_drawable = 0x7f070127;
  public static final int thumb = 0x7f070128;
  public static final int thumbskin = 0x7f070129;
  public static final int thumbskin_scale = 0x7f07012a;
  public static final int thumbskin_selected = 0x7f07012b;
  /**
   * titlebar, titlebar_land and titlebar_translucent take 0x7f07012c through 0x7f07012e. All
   * titlebar names sort before toolbar because 'i' sorts before 'o'.
   */
  public static final int titlebar = 0x7f07012c;
  public static final int titlebar_land = 0x7f07012d;
  public static final int titlebar_translucent = 0x7f07012e;
  /**
   * The toolbar group runs from 0x7f07012f to 0x7f07013d. Within it, the bare toolbar comes first,
   * then the names starting bluebutton, button, green and imgbutton, and last translucent.
   */
  public static final int toolbar = 0x7f07012f;
  public static final int toolbar_bluebutton = 0x7f070130;
  public static final int toolbar_bluebutton_pressed = 0x7f070131;
  public static final int toolbar_bluebutton_state = 0x7f070132;
  public static final int toolbar_button = 0x7f070133;
  public static final int toolbar_button_pressed = 0x7f070134;
  public static final int toolbar_button_state = 0x7f070135;
  public static final int toolbar_button_text_state = 0x7f070136;
  public static final int toolbar_green = 0x7f070137;
  public static final int toolbar_greenbutton = 0x7f070138;
  public static final int toolbar_greenbutton_pressed = 0x7f070139;
  public static final int toolbar_greenbutton_state = 0x7f07013a;
  public static final int toolbar_imgbutton_pressed = 0x7f07013b;
  public static final int toolbar_imgbutton_state = 0x7f07013c;
  public static final int toolbar_translucent = 0x7f07013d;
  /**
   * tooltip_ entries come after every toolbar_ entry because 't' sorts after '_'.
   * tooltip_frame_dark is 0x7f07013e.
   */
  public static final int tooltip_frame_dark = 0x7f07013e;
  /**
   * This last entry, 0x7f07013f, has offset 0x13f, which is 319, so the table holds 320 values. An
   * entry appended after it would need 0x7f070140 to keep the run unbroken. An entry inserted
   * earlier would leave the existing literals unchanged, so the value order would no longer match
   * the name order.
   */
  public static final int tooltip_frame_light = 0x7f07013f;
}
