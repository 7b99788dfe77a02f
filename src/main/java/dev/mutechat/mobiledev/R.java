package dev.mutechat.mobiledev;

/** Application resources (gen). */
public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099698;
    public static int iconBackground = 2131099770;
    public static int splashscreen_background = 2131100613;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_avatars_avatar01 = 2131230839;
    public static int assets_avatars_avatar02 = 2131230840;
    public static int assets_avatars_avatar03 = 2131230841;
    public static int assets_avatars_avatar04 = 2131230842;
    public static int assets_avatars_avatar05 = 2131230843;
    public static int assets_avatars_avatar06 = 2131230844;
    public static int assets_avatars_avatar07 = 2131230845;
    public static int assets_avatars_avatar09 = 2131230846;
    public static int assets_avatars_avatar10 = 2131230847;
    public static int assets_avatars_avatar11 = 2131230848;
    public static int assets_avatars_avatar12 = 2131230849;
    public static int assets_avatars_avatar13 = 2131230850;
    public static int assets_avatars_avatar14 = 2131230851;
    public static int assets_bubbleheader = 2131230852;
    public static int ic_launcher_background = 2131230987;
    public static int rn_edit_text_material = 2131231154;
    public static int splashscreen_logo = 2131231161;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;
    public static int ic_launcher_foreground = 2131755009;
    public static int ic_launcher_round = 2131755010;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131886081;
    public static int node_modules_pnpm_expovectoricons1511_expofont5704_expo57027_reactnative0863_babelcore_6998f120f90d8c3f593323513d1c7f77_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886082;
    public static int node_modules_pnpm_expovectoricons1511_expofont5704_expo57027_reactnative0863_babelcore_6998f120f90d8c3f593323513d1c7f77_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886083;
    public static int node_modules_pnpm_expovectoricons1511_expofont5704_expo57027_reactnative0863_babelcore_6998f120f90d8c3f593323513d1c7f77_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886084;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951645;
    public static int expo_system_ui_user_interface_style = 2131951797;
    public static int react_native_dev_server_ip = 2131951955;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;
    public static int Theme_App_SplashScreen = 2132017792;
  }
}
