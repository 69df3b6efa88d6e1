package com.sy37.sdk.qihu;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int qihoo360_a_bg=0x7f020000;
        public static final int qihoo360_a_orange_icon=0x7f020001;
        public static final int qihoo360_a_upglide=0x7f020002;
    }
    public static final class layout {
        public static final int push_sdk_big_img_headup_view=0x7f030000;
        public static final int push_sdk_big_img_view=0x7f030001;
        public static final int push_sdk_icon_text_headup_view=0x7f030002;
        public static final int push_sdk_icon_text_view=0x7f030003;
    }
    public static final class id {
        public static final int FrameLayout1=0x7f0a0004;
        public static final int headup2=0x7f0a0003;
        public static final int headup_line=0x7f0a0002;
        public static final int puchBigImg=0x7f0a0001;
        public static final int puchIconImg=0x7f0a0006;
        public static final int pushContentTV=0x7f0a000b;
        public static final int pushTitleTV=0x7f0a0009;
        public static final int pushTsTv=0x7f0a000a;
        public static final int titleLayout=0x7f0a0008;
        public static final int welfare_itemLayout=0x7f0a0000;
        public static final int welfare_linearLayout=0x7f0a0007;
        public static final int welfareframelayout_root=0x7f0a0005;
    }
    public static final class xml {
        public static final int qihoo_game_sdk_authenticator=0x7f050000;
        public static final int qihoo_game_sdk_sync_adapter=0x7f050001;
    }
}
