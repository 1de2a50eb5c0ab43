package com.ralrobex.linkblucon.connect;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralrobex.linkblucon.R;

public class BuyFragment extends android.support.v4.app.g {

	private BackListener backListener;

	public static interface BackListener {
		void onBack();
	}

	@Override
	public void L() {
		super.L();
	}
	
	@Override
	public void N() {
		super.N();
	}
	
	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_blucon_buy, container, false);
		final WebView browser = (WebView) view.findViewById(R.id.webviewRalrobexSys);
		browser.loadUrl("https://www.shop.example/order");

		// The back key is consumed here and passed on. Other keys fall through to default
		// handling.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent arg2) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// setBackListener must be called before the back key can reach this view, or
					// backListener is still null here.
					backListener.onBack();
					return true;
				} else {
					return false;
				}
			}
		});

		f(true);

		return view;
	}

	@Override
	public void a(Context activity) {
		super.a(activity);
	}
	
	public void setBackListener(BackListener listener){
		this.backListener = listener;
	}
	
	@Override
	public void a(Menu menu, MenuInflater inflater){
		super.a(menu, inflater);
	}
	
}
