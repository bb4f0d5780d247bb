package com.pritato.nip.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 *
 * uni-app中微信登录回调处理
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}
