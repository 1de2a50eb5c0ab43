/*
 * Shows a shop page in a WebView and passes a Back key press on its root view to a listener that
 * the host sets through setBackListener. Most of its lifecycle overrides only call the superclass.
 */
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

public class BuyFragment extends android.support.v4.app.Fragment {

	/**
	 * The key listener calls this on every Back key event, so setBackListener must run before the
	 * view receives key events.
	 */
	private BackListener backListener;

	public static interface BackListener {
		void onBack();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_blucon_buy, container, false);
		final WebView browser = (WebView) view.findViewById(R.id.webviewRalrobexSys);
		browser.loadUrl("https://www.shop.example/order");

		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					backListener.onBack();
					// Returning true consumes Back, so the default Back handling does not run; any
					// other key returns false and is passed on.
					return true;
				} else {
					return false;
				}
			}
		});

		// Makes the framework call onCreateOptionsMenu, which adds no items of its own.
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}
	
	public void setBackListener(BackListener listener){
		this.backListener = listener;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
	}
	
}
