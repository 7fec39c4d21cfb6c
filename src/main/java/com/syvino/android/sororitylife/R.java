package com.syvino.android.sororitylife;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int splash=0x7f020001;
    }
    public static final class layout {
        public static final int contactlist=0x7f030000;
        public static final int contactrow=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class id {
        public static final int closebutton=0x7f060001;
        public static final int contactspinner=0x7f060003;
        public static final int list=0x7f060000;
        public static final int progressbar=0x7f060005;
        public static final int row_entry=0x7f060002;
        public static final int splashview=0x7f060004;
        public static final int version=0x7f060006;
        public static final int webview=0x7f060007;
    }
    public static final class string {
        public static final int config_auth_url=0x7f040007;
        public static final int config_server=0x7f040000;
        public static final int contact_picker_title=0x7f04000c;
        public static final int linkNumber=0x7f040005;
        public static final int ui_contact_list_close_str=0x7f04000d;
        public static final int ui_contact_unselected_str=0x7f04000e;
        public static final int config_server_app_name=0x7f040003;
        public static final int config_splash_version_color=0x7f04000a;
        public static final int config_storage_blobs=0x7f040010;
        public static final int config_webview_bkgrnd_color=0x7f04000b;
        public static final int config_platform=0x7f040006;
        public static final int starting_credits=0x7f040004;
        public static final int config_app_url=0x7f040008;
        public static final int config_skip_auth=0x7f04000f;
        public static final int config_server_only=0x7f040001;
        public static final int app_name=0x7f040002;
        public static final int config_splash_bkgrnd_color=0x7f040009;
    }
    public static final class style {
        public static final int Theme_NoBackground=0x7f050001;
        public static final int Theme_NoBackground_NoTitleBar_Fullscreen=0x7f050000;
    }
    public static final class attr {
    }
}
