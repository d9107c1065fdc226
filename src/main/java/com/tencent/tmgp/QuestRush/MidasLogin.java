/*
 * Activity that inflates the midas_login layout in onCreate and keeps its QQ and WeChat buttons in
 * fields; setContentView must come before the findViewById calls, or those lookups return null.
 */
package com.tencent.tmgp.QuestRush;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

public class MidasLogin extends Activity {

	private Button login_btn_mobileqq;
	private Button login_btn_wechat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.midas_login);
		login_btn_mobileqq = (Button) findViewById(R.id.midas_btn_mobileqq);
		login_btn_wechat = (Button) findViewById(R.id.midas_btn_wechat);
		
	}

	public void MidasLoginQQ()
	{

	}

	public void MidasLoginWeChat()
	{

	}

	public void MidasLoginGuest()
	{

	}
}
