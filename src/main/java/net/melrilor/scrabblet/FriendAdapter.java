/*
 * Adapts a list of Friend objects to rows built from the player item layout, showing each player's
 * name, ELO, level and a status line. The status line is first set to online or offline and is
 * then overwritten when the friendship is pending or requested.
 */
package net.melrilor.scrabblet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.melrilor.scrablib.Friend;

public class FriendAdapter extends ArrayAdapter<Friend>
{
	private LayoutInflater inflater = null;
    private final Context context;
    private final List<Friend> list;
	
	public FriendAdapter(Context context, List<Friend> values)
	{
        super(context, R.layout.item_player, values);
        this.context = context;
        this.list = values;
        
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A fresh row is inflated on every call whatever convertView holds, so rows are never
		// recycled.
		View rowView = inflater.inflate(R.layout.item_player, null);
        
		TextView friend_playername = (TextView) rowView.findViewById(R.id.playername);
        TextView friend_elo = (TextView) rowView.findViewById(R.id.elo);
        TextView friend_level = (TextView) rowView.findViewById(R.id.level);
        TextView friend_status = (TextView) rowView.findViewById(R.id.status);
        
        friend_playername.setText(list.get(position).player().name());
        friend_elo.setText(String.valueOf(list.get(position).player().elo()));
        // For a player at level 7 this shows "Level 7".
        friend_level.setText(String.format("Level %d", list.get(position).player().level()));
        
        if(list.get(position).player().online())
        	friend_status.setText("En ligne");
        else
        	friend_status.setText("Hors ligne");
        
        /* Friendship status: 1 = request pending, 2 = request to confirm */
        switch(list.get(position).status())
        {
        	// Any other status value leaves the online or offline text in place.
        	case Friend.FRIEND_STATUS_PENDING: friend_status.setText("Confirmer la demande"); break;
        	case Friend.FRIEND_STATUS_REQUEST: friend_status.setText("Demande en cours"); break;
        }
        
        return rowView;
	}
	
}
