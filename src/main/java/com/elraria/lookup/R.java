package com.elraria.lookup;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int gradient_bg=0x7f020000;
        public static final int ic_menu_refresh=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int market_header=0x7f020003;
    }
    public static final class id {
        public static final int btn_share=0x7f050003;
        public static final int btn_uninstall=0x7f050002;
        public static final int cancel_btn=0x7f050006;
        public static final int list_res=0x7f05000a;
        public static final int result_btn=0x7f050009;
        public static final int scan_btn=0x7f050005;
        public static final int scan_result=0x7f050008;
        public static final int scan_type=0x7f050007;
        public static final int text_app=0x7f050000;
        public static final int text_package=0x7f050001;
        public static final int txt_title=0x7f050004;
    }
    public static final class layout {
        public static final int header=0x7f030000;
        public static final int list_item=0x7f030001;
        public static final int main=0x7f030002;
        public static final int result=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int app_title=0x7f040001;
        public static final int cancel=0x7f040003;
        public static final int check_update=0x7f04000f;
        public static final int go_result=0x7f04000b;
        public static final int has_update=0x7f040012;
        public static final int no_sdcard_prompt=0x7f040011;
        public static final int no_update=0x7f04000d;
        public static final int ok=0x7f040013;
        public static final int scan=0x7f040002;
        public static final int scan_done=0x7f040006;
        public static final int scan_no_result=0x7f040007;
        public static final int scan_prompt=0x7f040004;
        public static final int scan_result_num=0x7f040008;
        public static final int scanning=0x7f040005;
        public static final int share=0x7f04000a;
        public static final int share_str=0x7f04000c;
        public static final int uninstall=0x7f040009;
        public static final int update_available=0x7f040010;
        public static final int update_background=0x7f040014;
        public static final int waiting=0x7f04000e;
    }
}
