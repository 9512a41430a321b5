package com.syroto.cjlts;

public final class R {
    public static final class anim {
        public static final int progress_loading = 2130968576;
        public static final int progress_round = 2130968577;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int background = 2130837505;
        public static final int footer = 2130837506;
        public static final int ic_action_search = 2130837507;
        public static final int ic_launcher = 2130837508;
        public static final int loading0 = 2130837509;
        public static final int loading1 = 2130837510;
        public static final int loading2 = 2130837511;
        public static final int loading3 = 2130837512;
        public static final int loading4 = 2130837513;
        public static final int loading5 = 2130837514;
        public static final int loading6 = 2130837515;
        public static final int loading7 = 2130837516;
        public static final int loading_bg = 2130837517;
        public static final int progress_1 = 2130837518;
        public static final int progress_10 = 2130837519;
        public static final int progress_2 = 2130837520;
        public static final int progress_3 = 2130837521;
        public static final int progress_4 = 2130837522;
        public static final int progress_5 = 2130837523;
        public static final int progress_6 = 2130837524;
        public static final int progress_7 = 2130837525;
        public static final int progress_8 = 2130837526;
        public static final int progress_9 = 2130837527;
    }
    public static final class id {
        public static final int errorPanel = 2131165187;
        public static final int errorText = 2131165188;
        public static final int id_tv_loadingmsg = 2131165191;
        public static final int ll_loadImgPanel_common = 2131165185;
        public static final int loadPanel = 2131165184;
        public static final int load_imgView = 2131165186;
        public static final int loadingImageView = 2131165190;
        public static final int webView = 2131165189;
    }
    public static final class layout {
        public static final int activity_load = 2130903040;
        public static final int activity_main = 2130903041;
        public static final int customprogressdialog = 2130903042;
    }
    public static final class string {
        public static final int app_name = 2131099649;
        public static final int hello = 2131099648;
        public static final int load_auth_fail = 2131099651;
        public static final int load_internet_fail = 2131099650;
        public static final int load_update_bar_content = 2131099653;
        public static final int load_update_bar_tit = 2131099652;
    }
    public static final class style {
        public static final int AppTheme = 2131034114;
        public static final int CustomDialog = 2131034112;
        public static final int CustomProgressDialog = 2131034113;
    }
}
