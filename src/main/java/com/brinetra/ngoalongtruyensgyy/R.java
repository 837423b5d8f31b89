package com.brinetra.ngoalongtruyensgyy;

public final class R {
    private R() {}
    
    public static final class drawable {
        private drawable() {}
        
        public static int unity_static_splash = 2130968609;
    }
    public static final class mipmap {
        private mipmap() {}
        
        public static int app_icon = 2131230720;
        public static int app_icon_round = 2131230721;
    }
    public static final class string {
        private string() {}
        
        public static int app_name = 2131361792;
        public static int game_view_content_description = 2131361812;
    }
    public static final class style {
        private style() {}
        
        public static int BaseUnityTheme = 2131427329;
        public static int UnityThemeSelector = 2131427344;
        public static int UnityThemeSelector_Translucent = 2131427345;
    }
    public static final class xml {
        private xml() {}
        
        public static int network_security_config = 2131558401;
    }
}
