package com.prilalix.a37_inapp.wxapi;

/**
 * The WeChat callback activity under this app's package, where WeChat looks for it.
 */
public class WXEntryActivity extends com.prilalix.mf.sll.WXEntryActivity {
}
