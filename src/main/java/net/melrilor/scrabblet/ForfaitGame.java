/*
 * Asks the player, through an alert dialog built from a layout, whether to abandon the game, and
 * passes the answer to the Lobby: the positive button calls forfaitGameYes and the negative one
 * forfaitGameNo. initDialog must run before remove, since the dialog reference stays null until
 * builder.show() returns it.
 */
package net.melrilor.scrabblet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class ForfaitGame
{
	private Lobby base = null;
	private Handler dialogHandler;
	
	private AlertDialog dialog = null;
	
	
	public ForfaitGame(Lobby base)
	{
		this.base = base;
		
		dialogHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
			}
		};
	}
	
	public void initDialog()
	{
		View popup = base.getLayoutInflater().inflate(R.layout.dialog_forfaitgame, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(base);
        builder.setView(popup)
        		.setTitle("Abandonner");
        
        builder.setPositiveButton("Accepter", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				base.forfaitGameYes();
			}
		});
		
		builder.setNegativeButton("Refuser", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				base.forfaitGameNo();
			}
		});
		
		// show() creates and displays the dialog in one step and returns it.
		this.dialog = builder.show();
	}
	
	public void remove()
	{
		dialog.dismiss();
	}
}
