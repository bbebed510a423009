/*
 * Builds the bill address from two intent extras; a missing extra appears as the text null, as in
 * ?userId=null&serverId=3.
 */
package com.alterio.lovedance;

import com.alterio.autoupdate.AutoUpdate;

/**
 * 网页支付:显示版本XML中的 billurl,带上用户和服务器.
 */
public class WebPayActivity extends WebActivity {
	@Override
	protected String getUrl() {
		return AutoUpdate.config.billUrl + "?userId=" + getIntent().getStringExtra("USERID")
				+ "&serverId=" + getIntent().getStringExtra("SERVERID");
	}
}
