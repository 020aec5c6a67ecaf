package com.amazon.asxr;

public final class R {
  public static final class xml {
    public static final int authenticator = 2131427328;

    public static final int network_security_config = 2131427329;

    public static final int sub_authenticator = 2131427330;

    public static final int syncadapter = 2131427331;
  }

  public static final class style {
    public static final int BaseUnityTheme = 2131361792;

    public static final int GvrDialogTheme = 2131361793;

    public static final int NoSystemUI = 2131361794;

    public static final int UiButton = 2131361795;

    public static final int UnityThemeSelector = 2131361796;

    public static final int UnityThemeSelector_Translucent = 2131361797;

    public static final int VrActivityTheme = 2131361798;
  }

  public static final class string {
    public static final int account_type = 2131296256;

    public static final int app_name = 2131296257;

    public static final int back_button_content_description = 2131296258;

    public static final int cancel_button = 2131296259;

    public static final int dialog_button_got_it = 2131296260;

    public static final int dialog_button_open_help_center = 2131296261;

    public static final int dialog_message_incompatible_phone = 2131296262;

    public static final int dialog_message_no_cardboard = 2131296263;

    public static final int dialog_title = 2131296264;

    public static final int dialog_title_incompatible_phone = 2131296265;

    public static final int dialog_title_vr_core_not_enabled = 2131296266;

    public static final int dialog_title_vr_core_not_installed = 2131296267;

    public static final int dialog_title_warning = 2131296268;

    public static final int dialog_vr_core_not_enabled = 2131296269;

    public static final int dialog_vr_core_not_installed = 2131296270;

    public static final int game_view_content_description = 2131296271;

    public static final int go_to_playstore_button = 2131296272;

    public static final int go_to_vr_listeners_settings_button = 2131296273;

    public static final int gvr_vr_mode_component = 2131296274;

    public static final int lib_name = 2131296275;

    public static final int no_browser_text = 2131296276;

    public static final int place_your_phone_into_cardboard = 2131296277;

    public static final int place_your_viewer_into_viewer_format = 2131296278;

    public static final int settings_button_content_description = 2131296279;

    public static final int setup_button = 2131296280;

    public static final int switch_viewer_action = 2131296281;

    public static final int switch_viewer_prompt = 2131296282;

    public static final int sync_authority = 2131296283;
  }

  public static final class raw {
    public static final int positano = 2131230720;
  }

  public static final class mipmap {
    public static final int app_icon = 2131165184;

    public static final int app_icon_round = 2131165185;
  }

  public static final class layout {
    public static final int back_button = 2131099648;

    public static final int settings_button = 2131099649;

    public static final int transition_view = 2131099650;

    public static final int ui_layer = 2131099651;

    public static final int ui_layer_with_portrait_support = 2131099652;
  }

  public static final class id {
    public static final int back_button = 2131034112;

    public static final int divider = 2131034113;

    public static final int transition_bottom_frame = 2131034114;

    public static final int transition_frame = 2131034115;

    public static final int transition_icon = 2131034116;

    public static final int transition_question_text = 2131034117;

    public static final int transition_switch_action = 2131034118;

    public static final int transition_text = 2131034119;

    public static final int transition_top_frame = 2131034120;

    public static final int ui_alignment_marker = 2131034121;

    public static final int ui_back_button = 2131034122;

    public static final int ui_settings_button = 2131034123;
  }

  public static final class drawable {
    public static final int quantum_ic_close_white_24 = 2130968576;

    public static final int quantum_ic_settings_white_24 = 2130968577;

    public static final int rippleable = 2130968578;

    public static final int transition = 2130968579;

    public static final int unity_static_splash = 2130968580;
  }

  public static final class dimen {
    public static final int alignment_marker_height = 2130903040;

    public static final int alignment_marker_thickness = 2130903041;

    public static final int transition_bottom_bar_height = 2130903042;
  }

  public static final class color {
    public static final int alignment_marker_color = 2130837504;

    public static final int white_transparent = 2130837505;
  }

  public static final class bool {
    public static final int isEcho = 2130771968;

    public static final int isFireTablet = 2130771969;

    public static final int isFireTv = 2130771970;

    public static final int isH2ContractsSupported = 2130771971;

    public static final int isPositanoClient = 2130771972;

    public static final int isThirdParty = 2130771973;
  }
}
