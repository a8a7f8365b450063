/*
 * Turns a list of GameTurn entries into rows of player name and a French action sentence, reusing
 * rows through a view holder kept in each row's tag. getView picks the sentence by the turn's
 * action: a pass with its count, a letter exchange, a played move with its words and score, tray
 * points lost or regained, or the end of the game with its reason from endGameReason. The holder
 * of the row bound last is also kept in a public field that getHolder returns.
 */
package net.melrilor.scrabblet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.melrilor.scrablib.GameTurn;
import net.melrilor.scrablib.Letter;
import net.melrilor.scrablib.Word;

public class GameTurnAdapter extends ArrayAdapter<GameTurn>
{
	private LayoutInflater inflater = null;
    private final Context context;
    private final List<GameTurn> list;
    /**
     * Overwritten on each getView call, so it only refers to the row bound most recently.
     */
    public GameTurnHolder holder;
	
	public GameTurnAdapter(Context context, List<GameTurn> values)
	{
        super(context, R.layout.item_gameturn, values);
        this.context = context;
        this.list = values;
        
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated only when none is offered for recycling; a recycled row already
		// carries its holder as its tag.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_gameturn, null);
			
			holder = new GameTurnHolder();
			
			holder.turn_player = (TextView) convertView.findViewById(R.id.playername);
			holder.turn_action = (TextView) convertView.findViewById(R.id.action);
			 
			convertView.setTag(holder);
		}
		else
		{
			holder = (GameTurnHolder) convertView.getTag();
		}
		
        holder.turn_player.setText(list.get(position).player().name());
        
        // Every action text starts with this space; an action matched by no case leaves only the
        // space.
        String action = " ";
        
        switch(list.get(position).action())
        {
        	case GameTurn.GAMETURN_ACTION_NOACTION:
        		action += String.format("passe son tour. [%d/%d]", list.get(position).forfaitCurrent(), list.get(position).forfaitMax());
        		break;
        	
        	case GameTurn.GAMETURN_ACTION_RESETTRAY:
        		action += "change ses lettres.";
        		break;
        	
        	case GameTurn.GAMETURN_ACTION_MOVE:
        		List<Word> words = list.get(position).words();
        		String wstr = "";
        		// A single word shows without its score, while several words each get theirs, e.g.
        		// three words give "A (5), B (3) et C (2)"; an empty list gives an empty string.
        		if(words.size() == 1)
        			wstr = words.get(0).getString();
        		
        		else
        		{
	        		for(int n = 0 ; n < words.size() ; n++)
	        		{
	        			wstr += String.format("%s (%d)", words.get(n).getString(), words.get(n).getScore());
	        			
	        			// Separators depend on position: ", " after each entry but the last two, "
	        			// et " between the last two, nothing after the last.
	        			if(n < (words.size()-2))
	        				wstr += ", ";
	        			
	        			else if (n == (words.size()-2))
	        				wstr += " et ";
	        		}
        		
        		}
        		
        		action += String.format("joue %s pour %d points", wstr, list.get(position).score());
        		break;
        		
        	case GameTurn.GAMETURN_ACTION_TRAYCOST:
        		Scrabblet.log("GAT !!");
        		List<Integer> tray = list.get(position).tray();
        		
                String lstr = "";
                
                for(int n = 0 ; n < tray.size() ; n++)
                {
	            	lstr += Letter.getChar(tray.get(n));
	
	    			if(n < (tray.size()-2))
	    				lstr += ", ";
	    			
	    			else if (n == (tray.size()-2))
	    				lstr += " et ";
                }
                
                // The singular wording is used only for exactly one letter; an empty tray takes
                // the plural form with an empty letter list.
                if(tray.size() == 1)
                	action += String.format("perd %s points de chevalet avec la lettre %s", list.get(position).score(), lstr);
                else
                	action += String.format("perd %s points de chevalet avec les lettres %s", list.get(position).score(), lstr);
        		break;
        	

			/* End of game */
        	case GameTurn.GAMETURN_ACTION_VICTORY:
        	// VICTORY falls through to DEFEAT, so both produce the same sentence.
        	case GameTurn.GAMETURN_ACTION_DEFEAT:
        		action += String.format("gagne cette partie (%s)", endGameReason(list.get(position).endGame()));
        		break;
        		
        	case GameTurn.GAMETURN_ACTION_TRAYGAIN:
        		action += String.format("recupere %s points de chevalet", list.get(position).score());
        		break;
        	
        	default: break;
        }
        
        holder.turn_action.setText(action);
        
        return convertView;
	}
	
	public GameTurnHolder getHolder()
	{
		return this.holder;
	}
	
	
	private String endGameReason(int reason)
	{
		// Reasons other than the three listed give an empty string inside the parentheses.
		String r = "";
				
		switch(reason)
		{
			case GameTurn.GAMETURN_ENDGAME_FORFAIT: r = "Forfait"; break;
			case GameTurn.GAMETURN_ENDGAME_EMPTYBAG: r = "Sac vide"; break;
			case GameTurn.GAMETURN_ENDGAME_TIMEUP: r = "Fin du temps"; break;
		}
		
		return r;
	}
	

	private static class GameTurnHolder
	{
		public TextView turn_player;
		public TextView turn_action;
	}
}
