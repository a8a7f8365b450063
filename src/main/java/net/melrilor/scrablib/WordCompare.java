package net.melrilor.scrablib;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class WordCompare handling an internal word list.
 */
public class WordCompare {

	/**
	 * Class wordsArray handling words from 2 to 15 letters
	 */
	public class wordsArray {
		private List<String> wl = new ArrayList<String>();

		/**
		 * Get the list of word of N letters
		 * @return List containing words of N letters.
		 */
		public List<String> get(){
			return this.wl;
		}
	}

	/**
	 * Class anagramArray handling sorted words from 2 to 15 letters
	 */
	public class anagramArray {
		private List<String> ana = new ArrayList<String>();

		/**
		 * Get the anagram list of N letters, keep ordered position as for word list
		 * @return List<String> containing sorted words of N letters, keep same order as word's wordsArray
		 */
		public List<String> get(){
			return this.ana;
		}
	}

	private wordsArray[] words;
	private anagramArray[] anagrams;
	private int size = 0;
	/** Do the anagram part, maybe not always needed */
	private boolean doAnagram = false;

	/**
	 * Local Anagram constructor launching Init.
	 */
	public WordCompare() {
		init(false);
	}

	/**
	 * Local Anagram constructor launching Init.
	 * @param a 'true' to calculate anagram.
	 */
	public WordCompare(boolean a) {
		init(a);
	}

	/**
	 * Setting the initial object, 2 characters word to 15
	 * @param a 'true' to activate anagram generation
	 */
	private void init(boolean a) {
		// One bucket per length, indexed by length - 2: lengths 2..15 map to 0..13, e.g. a
		// 7-letter word goes to bucket 5.
		this.words = new wordsArray[14];
		for (int l = 0; l < 14; l++) {
			this.words[l] = new wordsArray();
		}

		doAnagram(a);
		if (doAnagram()) {
			// Anagram buckets exist only when generation is enabled; getAnagram needs an instance
			// built with true.
			this.anagrams = new anagramArray[14];
			for (int l = 0; l < 14; l++) {
				this.anagrams[l] = new anagramArray();
			}
		}
	}

	/**
	 * Setter for doAnagram option.
	 * @param a is the boolean value 'true' or 'false'.
	 */
	private void doAnagram(boolean a) {
		this.doAnagram = a;
	}

	/**
	 * Getter for doAnagram option.
	 * @return 'true' if anagram generation is activated
	 */
	private boolean doAnagram() {
		return this.doAnagram;
	}

	/**
	 * Generate the list of word from input file
	 * @param filename is the input file/word list.
	 */
	public void generateList(String filename) {
		BufferedReader br = null;

		try {
			br = new BufferedReader (new FileReader(filename));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		String line = null;
		try {
			while ((line = br.readLine()) != null) {
				// Length is taken from the raw line, so trailing spaces count and can push a word
				// out of the 2..15 range.
				generateList(line.length(), line.toUpperCase());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generate the list of word from inputStream list
	 * @param is is the input InputStream typically from JAR
	 */
	public void generateList(InputStream is) {

		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		String line = null;
		try {
			while ((line = br.readLine()) != null) {
				generateList(line.length(), line.toUpperCase());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add a word to the list at parser initializing
	 * @param length of word to add.
	 * @param word to add.
	 */
	public void generateList(int length, String word) {
		// Words outside 2..15 are dropped and not counted; duplicates are stored and counted each
		// time.
		if (length >= 2 && length <= 15) {
			this.size++;
			// Words and keys are appended in step, so the same index in both buckets pairs a key
			// with its word; getAnagram relies on this.
			words[length - 2].get().add(word.toUpperCase());

			// Sorting the letters gives the key shared by all anagrams, e.g. CHIEN and NICHE both
			// give CEHIN.
			if (doAnagram()) {
				// word splitting
				char [] wchar = word.toCharArray();
				// sort splitting
				Arrays.sort(wchar);
				// transform it back to a string
				String ana = new String(wchar);
				// add to list
				this.anagrams[length - 2].get().add(ana.toUpperCase());
			}
		}
	}

	/**
	 * Getter for the total number of words
	 * @return the total size
	 */
	public int getSize(){
		return this.size;
	}

	/**
	 * Search for given word
	 * @param w word to seek.
	 * @return true or false.
	 */
	public boolean test(String w){
		boolean test = false;
		if (w.length() >= 2 && w.length() <= 15) {
			String word = w.toUpperCase();
			if (this.words[word.length() - 2].get().contains(word)) {
				test = true;
			}
		}
		return test;
	}

	/**
	 * Search for anagram(s) within the word list
	 * @param word is the sorted letters to find anagrams of
	 * @return the list of N letters words in Words matching our input.
	 */
	public List<String> getAnagram(String word) {
		// The input must already be sorted, upper case and 2..15 long, since it is matched as is
		// against the stored keys.
		int s = word.length() - 2;
		List<String> entries = new ArrayList<String>();
		// Copies, so narrowing with subList below never alters the stored lists.
		List<String> tanagrams = new ArrayList<String>(this.anagrams[s].get());
		List<String> twords = new ArrayList<String>(this.words[s].get());
		int i = 0;

		// Each pass takes the word at the next matching index, then drops everything up to the
		// match from both lists to keep them aligned. Keys [AB, AB, CD] with "AB" give two
		// entries.
		while (i > -1) {
			i = tanagrams.indexOf(word);

			if (i > -1) {
				entries.add(twords.get(i));
				tanagrams = tanagrams.subList(i + 1, tanagrams.size());
				twords = twords.subList(i + 1, twords.size());
			}
		}

		return entries;
	}
}
