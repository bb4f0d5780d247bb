package com.pritato.nip.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * uni-app中微信支付结果回调
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
