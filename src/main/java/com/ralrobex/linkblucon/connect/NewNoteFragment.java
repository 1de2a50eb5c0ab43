/*
 * Shows the current time and date above a set of note-type tiles and opens a time picker dialog
 * for the tile that is tapped. The cancel button asks MainActivity to show page 8. The context
 * kept in onAttach is used for the date and time formatting in onCreateView.
 */
package com.ralrobex.linkblucon.connect;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.dialog.TimePickerDialog;

public class NewNoteFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
	
	private Context context;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept for the formatting in onCreateView, which the fragment lifecycle runs after
		// onAttach.
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_note, container, false);
		
		TextView noteTime = (TextView) view.findViewById(R.id.noteTime);
		// Both fields show the moment the view is built, in the device's locale format, and are
		// not updated afterwards.
		noteTime.setText(DateUtils.formatDateTime(context,System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
		
		TextView noteDate = (TextView) view.findViewById(R.id.noteDate);
		noteDate.setText(DateUtils.formatDateTime(context,System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
		
		TextView noteHeader = (TextView) view.findViewById(R.id.noteTitle);
		noteHeader.setText(R.string.Note);
		
		//setting the onClick Listener
		view.findViewById(R.id.noteCancle).setOnClickListener(this);
		view.findViewById(R.id.viewNoteFood).setOnClickListener(this);
		view.findViewById(R.id.viewNoteRapidInsulin).setOnClickListener(this);
		view.findViewById(R.id.viewNoteLongInsulin).setOnClickListener(this);
		view.findViewById(R.id.viewNoteExercise).setOnClickListener(this);
		view.findViewById(R.id.viewNoteComment).setOnClickListener(this);
		view.findViewById(R.id.viewNoteMedicine).setOnClickListener(this);
		view.findViewById(R.id.viewNoteBloodGlucose).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		// Each note tile passes its own number from 0 to 6 to TimePickerDialog; blood glucose uses
		// 5 and medicine uses 6. Only the constructor is called, and the dialog object is not
		// kept.
		switch (view.getId()) {
		case R.id.noteCancle:
			((MainActivity)getActivity()).showPage(8);
			break;
		case R.id.viewNoteFood:
			new TimePickerDialog(getActivity(), 0);
			break;
		case R.id.viewNoteRapidInsulin:
			new TimePickerDialog(getActivity(), 1);
			break;
		case R.id.viewNoteLongInsulin:
			new TimePickerDialog(getActivity(), 2);
			break;
		case R.id.viewNoteExercise:
			new TimePickerDialog(getActivity(), 3);
			break;
		case R.id.viewNoteComment:
			new TimePickerDialog(getActivity(), 4);
			break;
		case R.id.viewNoteBloodGlucose:
			new TimePickerDialog(getActivity(), 5);
			break;
		case R.id.viewNoteMedicine://medicine
			new TimePickerDialog(getActivity(), 6);
			break;
		default:
			break;
		}
		
	}

}
