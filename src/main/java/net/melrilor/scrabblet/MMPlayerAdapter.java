/*
 * Turns a list of matchmaking invitations into list rows showing each player's name, elo, level
 * and group status. Each row is built fresh from item_player and filled from the invitation at
 * that position.
 */
package net.melrilor.scrabblet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.melrilor.scrablib.MMInvitation;
import net.melrilor.scrablib.Scrablib;

public class MMPlayerAdapter extends ArrayAdapter<MMInvitation> {

	/**
	 * Stored but not read here; getView uses only the inflater obtained from it.
	 */
	private final Context context;
	private final List<MMInvitation> list;
	private LayoutInflater inflater = null;

	public MMPlayerAdapter(Context context, List<MMInvitation> values) {
		super(context, R.layout.item_player, values);
		this.context = context;
		list = values;
		inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// convertView n'est pas reutilise : la vue est recreee a chaque appel
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_player, null);
		TextView player_playername = (TextView) view.findViewById(R.id.playername);
		TextView player_elo = (TextView) view.findViewById(R.id.elo);
		TextView player_level = (TextView) view.findViewById(R.id.level);
		TextView player_status = (TextView) view.findViewById(R.id.status);

		player_playername.setText(list.get(position).player().name());
		player_elo.setText(String.valueOf(list.get(position).player().elo()));
		// String.format uses the default locale; level 3 gives "Level 3".
		player_level.setText(String.format("Level %d",
				list.get(position).player().level()));

		// A status other than these five leaves the status field with the text the layout gives
		// it.
		switch (list.get(position).status()) {
		case Scrablib.PLAYER_MMGROUP_LEAD:
			player_status.setText("Leader du groupe");
			break;
		case Scrablib.PLAYER_MMGROUP_PENDING:
			player_status.setText("Invitation envoyee");
			break;
		case Scrablib.PLAYER_MMGROUP_NOTREADY:
			player_status.setText("Ce joueur n'est pas pret");
			break;
		case Scrablib.PLAYER_MMGROUP_READY:
			player_status.setText("Ce joueur est pret");
			break;
		case Scrablib.PLAYER_MMGROUP_GONE:
			player_status.setText("Ce joueur a ete kick");
			break;
		}

		return view;
	}
}
