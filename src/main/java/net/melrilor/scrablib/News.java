/*
 * Plain holder for a news item's id, title, content and date, with same-name overloads as getter
 * and setter. The date is kept as a String exactly as given, and the text fields start empty
 * rather than null.
 */
package net.melrilor.scrablib;

public class News {
	
	private int newsid;
	private String title = "";
	private String content = "";
	private String date = "";
	
	public void id(int id) {
		this.newsid = id;
	}
	
	public int id() {
		return this.newsid;
	}
	
	public void title(String title) {
		this.title = title;
	}
	
	public String title() {
		return this.title;
	}
	
	public void content(String txt) {
		this.content = txt;
	}
	
	public String content() {
		return this.content;
	}
	
	public void date(String d) {
		this.date = d;
	}
	
	public String date() {
		return this.date;
	}

}
