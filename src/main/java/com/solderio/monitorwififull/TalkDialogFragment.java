/*
 * A dialog fragment whose title, message and neutral-button label come from its arguments Bundle,
 * so Android can recreate it with the same text. Create it with newInstance. A neutral-button
 * click calls onDialogNeutralClick on the hosting activity. Dismissal is passed on to the host
 * when it implements OnDismissListener.
 */
package com.solderio.monitorwififull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The dialog shown while the parent talks to the baby. Its neutral button and its dismissal are
 * handed on to the activity that shows it.
 */
public class TalkDialogFragment extends DialogFragment {

	public interface TalkDialogListener {
		void onDialogNeutralClick(DialogFragment dialog);
	}

	public static TalkDialogFragment newInstance(String title, String message, String neutral) {
		TalkDialogFragment frag = new TalkDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("neutral", neutral);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getString("title"));
		builder.setMessage(args.getString("message"));
		// The host activity must implement TalkDialogListener, or this cast throws
		// ClassCastException when the button is clicked.
		builder.setNeutralButton(args.getString("neutral"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				((TalkDialogListener) getActivity()).onDialogNeutralClick(TalkDialogFragment.this);
			}
		});
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Forwarded only when the host implements the listener; otherwise the dismissal is handled
		// by the fragment alone.
		if (getActivity() instanceof DialogInterface.OnDismissListener) {
			((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
		}
	}
}
