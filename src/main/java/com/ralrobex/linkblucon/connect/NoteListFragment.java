/*
 * Lists the logbook entries from the database and offers an add-note button that logs the click
 * and asks MainActivity to show page 11. refreshNotes reloads the list from anywhere through a
 * static adapter.
 */
package com.ralrobex.linkblucon.connect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.adapter.NoteListAdapter;
import com.ralrobex.linkblucon.data.SensorSummary;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;

import java.util.List;

public class NoteListFragment extends android.support.v4.app.Fragment {

	private Context context;
	/**
	 * Static so that refreshNotes can reach it without an instance; it holds the adapter of the
	 * most recently created view.
	 */
	private static NoteListAdapter noteAdapter;
	private GlucoseDatabase dbHelper = null;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_note, container, false);
		dbHelper = new GlucoseDatabase(getActivity());
		
		// Entries are read once, on the UI thread, when the view is created.
		List<SensorSummary> values = dbHelper.getLogbookEntries(getActivity());
		
		noteAdapter = new NoteListAdapter(getActivity(),R.layout.fragment_note_list_items, values);
		ListView listView = (ListView) view.findViewById(R.id.listNote);
		listView.setAdapter(noteAdapter);
		
		view.findViewById(R.id.fragmentAddNoteButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dbHelper.logEvent(context, AppUtils.formatDate(System.currentTimeMillis()),
						AppUtils.formatTime(System.currentTimeMillis()), "logVerbose", "Add Note Clicked.", false, null);
				((MainActivity)getActivity()).showPage(11);
			}
		});
		return view;
	}
	
	/**
	 * Requires onCreateView to have run at least once; before that noteAdapter is null and this
	 * call throws NullPointerException.
	 */
	public static void refreshNotes(){
		
		noteAdapter.reload();
	}
	

}
