package com.zenvarex.roadqu;

import android.os.Bundle;
import android.webkit.WebView;

import com.zenvarex.roadqu.core.HttpClient;

/**
 * 用户协议
 */
public class AgreementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement);
		WebView webview = (WebView) findViewById(R.id.agreement_webview);
		webview.loadUrl(HttpClient.serverUrl("https://www.travelapp.example/pages/agreement/agreementmobile.htm"));
	}
}
