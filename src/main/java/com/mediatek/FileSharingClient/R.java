package com.mediatek.FileSharingClient;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int file=0x7f020000;
        public static final int folder=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int path=0x7f020003;
        public static final int up=0x7f020004;
    }
    public static final class id {
        public static final int ftp_main_view=0x7f050000;
        public static final int tv_path=0x7f050001;
        public static final int lv_itemlist=0x7f050002;
        public static final int lv_item_image=0x7f050003;
        public static final int lv_item_name=0x7f050004;
        public static final int lv_item_size=0x7f050005;
        public static final int ftp_upload_view=0x7f050006;
        public static final int upload_tv_path=0x7f050007;
        public static final int upload_lv_itemlist=0x7f050008;
        public static final int upload_bottom_bar=0x7f050009;
        public static final int upload_btn_upload=0x7f05000a;
        public static final int upload_lv_item_image=0x7f05000b;
        public static final int upload_lv_item_name=0x7f05000c;
        public static final int upload_lv_item_state=0x7f05000d;
        public static final int upload_lv_item_size=0x7f05000e;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int simpleadapter=0x7f030001;
        public static final int upload=0x7f030002;
        public static final int uploadsimpleadapter=0x7f030003;
    }
    public static final class string {
        public static final int dialog_connect_text=0x7f040000;
        public static final int dialog_connect_title=0x7f040001;
        public static final int dialog_browse_text=0x7f040002;
        public static final int dialog_browse_title=0x7f040003;
        public static final int dialog_download_text=0x7f040004;
        public static final int dialog_download_title=0x7f040005;
        public static final int dialog_upload_text=0x7f040006;
        public static final int dialog_upload_title=0x7f040007;
        public static final int dialog_delete_text=0x7f040008;
        public static final int dialog_delete_title=0x7f040009;
        public static final int menu_title=0x7f04000a;
        public static final int menu_download=0x7f04000b;
        public static final int menu_delete=0x7f04000c;
        public static final int optmenu_upload=0x7f04000d;
        public static final int optmenu_exit=0x7f04000e;
        public static final int app_name=0x7f04000f;
        public static final int upload_name=0x7f040010;
        public static final int dialog_cannot_connect=0x7f040011;
        public static final int toast_sdcard_unavailable=0x7f040012;
        public static final int toast_cannot_delete=0x7f040013;
        public static final int dlg_delete_confirm_title=0x7f040014;
        public static final int dlg_delete_confirm_text=0x7f040015;
        public static final int btn_yes=0x7f040016;
        public static final int btn_no=0x7f040017;
    }
}
