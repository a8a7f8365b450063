/*
 * Turns a list of news items into list rows, each built fresh from item_news with the item's title
 * as plain text and its content rendered from HTML.
 */
package net.melrilor.scrabblet;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.melrilor.scrablib.News;

public class NewsAdapter extends ArrayAdapter<News> {

	private final Context context;
	private final List<News> list;
	private LayoutInflater inflater = null;

	public NewsAdapter(Context context, List<News> values) {
		super(context, R.layout.item_player, values);
		this.context = context;
		list = values;
		inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// convertView n'est pas reutilise : la vue est recreee a chaque appel
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_news, null);
		TextView news_title = (TextView) view.findViewById(R.id.title);
		TextView news_content = (TextView) view.findViewById(R.id.content);

		news_title.setText(list.get(position).title());
		// Html.fromHtml turns the content's markup into formatted text instead of showing the
		// tags.
		news_content.setText(Html.fromHtml(list.get(position).content()));

		return view;
	}
}
