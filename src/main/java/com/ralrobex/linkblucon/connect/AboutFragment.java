/*
 * Shows the app version and the name and firmware version of the connected device, and keeps the
 * device details current while the fragment is in the foreground. onCreateView inflates the
 * layout, fills in the app version and stores the two device text views that refreshInfo writes
 * to. onResume registers a local broadcast receiver and refreshes; onPause unregisters it, so
 * connect and disconnect broadcasts re-read the service's values only between those two calls.
 */
package com.ralrobex.linkblucon.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.helper.ServiceUtils;
import com.ralrobex.linkblucon.service.BluConService;

public class AboutFragment extends android.support.v4.app.Fragment {
	
	private TextView connectedName;
	private TextView fwVersion;

	private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only the connected and disconnected actions, compared without regard to case,
			// trigger a refresh; any other delivered action is ignored.
			if(action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLUCON_CONNECTED") || action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLUCON_DISCONNECTED")){
				// refresh the shown device info
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshInfo();
					}
				});
			}
		}
	};
	
	/**
	 * Needs onCreateView to have set both text views first; each string resource formats what the
	 * service's static getter returns at call time.
	 */
	private void refreshInfo(){
		connectedName.setText(getString(R.string.about_connected_blucon, BluConService.getDeviceName()));
		fwVersion.setText(getString(R.string.about_fw_version, BluConService.getFirmwareVersion()));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// This hands over the same receiver instance that onResume passes together with the connection
		// filter.
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, ServiceUtils.getServiceIntentFilter());
		// Refreshes at once, since a connect or disconnect broadcast sent while the fragment was
		// paused was never received.
		refreshInfo();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_blucon_about, container, false);

		TextView appVersion = (TextView) view.findViewById(R.id.aboutAppVersion);
		
		appVersion.setText(getString(R.string.about_app_version, "3.0.3"));

		connectedName = (TextView) view.findViewById(R.id.aboutBluConName);
		fwVersion = (TextView) view.findViewById(R.id.aboutBluConFwVersion);
		
		refreshInfo();

		return view;
	}
	
}
