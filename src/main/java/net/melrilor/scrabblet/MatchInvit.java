/*
 * Shows an invitation dialog on the Lobby activity, with "Accepter" calling matchInvitYes and
 * "Refuser" cancelling the dialog and calling matchInvitNo.
 */
package net.melrilor.scrabblet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class MatchInvit {
	private Handler dialogHandler;
	private Lobby base;
	private AlertDialog dialog;

	public MatchInvit(Lobby b) {
		base = b;

		// The no-argument Handler binds to the constructing thread's looper, so construction needs
		// a looper thread; its messages are ignored.
		dialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};
	}

	public void initDialog() {
		View content = base.getLayoutInflater().inflate(
				R.layout.dialog_matchinvit, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(base);
		builder.setView(content).setTitle("Invitation");

		builder.setPositiveButton("Accepter",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						base.matchInvitYes();
					}
				});

		builder.setNegativeButton("Refuser",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						base.matchInvitNo();
					}
				});

		dialog = builder.show();
	}

	/**
	 * Valid only after initDialog has created dialog.
	 */
	public void remove() {
		dialog.dismiss();
	}
}
