/*
 * Shows a "match found" dialog that lists the players with their ready icon and rating, and passes
 * accept or refuse to the Lobby for the current game id. Players are queued with addPlayer, then
 * initDialog builds and shows the dialog. readyPlayer and readyNotPlayer update a player's state
 * and redraw the list. initDialog must run before displayPlayers, readyPlayer or readyNotPlayer,
 * since it sets the container they redraw.
 */
package net.melrilor.scrabblet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ReadyCheck {

	/**
	 * First view id given to the player rows, so they get 1111, 1112 and so on; the BELOW layout
	 * rules point at these ids.
	 */
	private static final int BASEID_DISPLAYPLAYERS = 1111;
	
	private Lobby base = null;
	private List<GamePlayerInfos> playersInfos = new ArrayList<GamePlayerInfos>();
	private AlertDialog.Builder builder; 
	private Bitmap checkMMok;
	private Bitmap checkMMno;
	private Button positiveButton;
	private Button negativeButton;
	private RelativeLayout displayPlayers;
	private int gameID;
	private AlertDialog dialog;
	
	public ReadyCheck(Lobby b)
	{	
		base = b;
		// Both icons are decoded and scaled to 30x30 once, then shared by every row on each
		// redraw.
		checkMMok = Scrabblet.getResizedBitmap(BitmapFactory.decodeResource(base.getResources(), R.drawable.check_ok), 30, 30);
		checkMMno = Scrabblet.getResizedBitmap(BitmapFactory.decodeResource(base.getResources(), R.drawable.check_no), 30, 30);		
	}
	
	public void initDialog(int GID)
	{
		gameID = GID;
		
		View view = base.getLayoutInflater().inflate(R.layout.dialog_readycheck, null);

		displayPlayers = (RelativeLayout)view.findViewById(R.id.displayPlayers);  
		
		builder = new AlertDialog.Builder(base);
		builder.setView(view)
		       .setTitle("Partie trouvee");
		       
		builder.setPositiveButton("Accepter", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// Replaced below by a View listener so the dialog stays open after accepting
			}
		});
		builder.setNegativeButton("Refuser", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// Refusing sends the stored game id to the lobby, then closes the dialog.
				base.readyCheckNo(gameID);
				dialog.cancel();
			}
		});
  		// The rows are built before show, so the dialog opens with the current list.
  		displayPlayers();
		dialog = builder.show();
		// getButton returns the buttons only once the dialog is shown, so this listener must be
		// set after builder.show().
		positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Scrabblet.log("!!!!1");
				Scrabblet.log("!!!!2"+gameID);
				Scrabblet.log("!!!!3"+base);
				Scrabblet.log("!!!!4");
				base.readyCheckYes(gameID);
				// Both buttons are disabled once the player accepts, so the game cannot be
				// accepted twice or refused afterwards; negativeButton is read at click time,
				// after it is set below.
				positiveButton.setEnabled(false);
				negativeButton.setEnabled(false);
			}
		});
		negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	}

	public void displayPlayers()
	{
		LayoutInflater inflater = (LayoutInflater) base.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		
		// Each call rebuilds every row from playersInfos.
		displayPlayers.removeAllViews();
		
		int i = BASEID_DISPLAYPLAYERS;
		int prec_i = 0;
		for (GamePlayerInfos gpi : playersInfos)
		{
			View viewGPI = inflater.inflate(R.layout.layout_playerscheck, null);	
			
			TextView playername = (TextView)viewGPI.findViewById(R.id.playername);
			TextView playerelo = (TextView)viewGPI.findViewById(R.id.playerelo);
			ImageView playerready = (ImageView)viewGPI.findViewById(R.id.playerready);
			
			// Until a player's ready state is set, the icon keeps the layout's default.
			if (gpi.readySet())
			{
				if (gpi.ready())
					playerready.setImageBitmap(checkMMok);
				else
					playerready.setImageBitmap(checkMMno);
			}
			
			playername.setText(gpi.getPlayername());
			// With current 1500, defeat 1488 and victory 1512 the text is "1500 (-12/+12)"; a
			// rating of zero or below leaves the text unset.
			if (gpi.getCurrentELO() > 0)
				playerelo.setText(String.format("%d (%d/+%d)",
							gpi.getCurrentELO(),
							gpi.getDefeatELO() - gpi.getCurrentELO(),
							gpi.getVictoryELO() - gpi.getCurrentELO()));
			
			viewGPI.setId(i);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			// prec_i stays 0 only for the first row, because ids start at 1111, so the first row
			// is pinned to the top and each later row sits below the one before it.
			if (prec_i>0)
				params.addRule(RelativeLayout.BELOW, prec_i);
			else
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			displayPlayers.addView(viewGPI, params);
			prec_i = i;
			i++;
		}
	}

	public void addPlayer(GamePlayerInfos gpi)
	{
		playersInfos.add(gpi);		
	}
	
	/**
	 * Every player with a matching uid is marked; if none matches, the list is still redrawn.
	 */
	public void readyPlayer(int uid)
	{
		for (GamePlayerInfos gpi : playersInfos)
		{
			if (gpi.getUID() == uid)
				gpi.ready(true);
		}
		
		displayPlayers();
	}
	
	public void readyNotPlayer(int uid)
	{
		for (GamePlayerInfos gpi : playersInfos)
		{
			if (gpi.getUID() == uid)
				gpi.ready(false);
		}		
		displayPlayers();
	}
	
	public void remove()
	{
		// Both references are dropped afterwards, so initDialog must run again before the dialog
		// is shown again.
		dialog.dismiss();
		dialog.cancel();
		dialog = null;
		builder = null;
	}
}
