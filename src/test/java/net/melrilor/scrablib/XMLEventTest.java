/*
 * Tests of XMLEvent's line parsing and generation: the root tag sets the type, and nodes are read
 * by name, with defaults for those that are missing. Values written by generate() are escaped and
 * read back intact.
 */
package net.melrilor.scrablib;

import static org.junit.Assert.*;

import org.junit.Test;

public class XMLEventTest {

	@Test
	public void parsesRootTypeChildrenAndRepeatedTags() {
		XMLEvent xml = new XMLEvent();
		xml.parseLine("<game><gameid>3</gameid><move><nb>2</nb><letters><l1><char>A</char></l1><l1><char>B</char></l1></letters></move><endturn/></game>");
		assertEquals(XMLEvent.XML_TYPE_GAME, xml.getType());
		assertEquals(3, xml.node("gameid").getInt());
		assertEquals(2, xml.node("move").node("nb").getInt());
		// The second of the two l1 siblings is reached through node("l10").
		assertEquals("B", xml.node("move").node("letters").node("l10").node("char").getString());
		assertTrue(xml.isNode("endturn"));
		// Missing nodes chain without null and read as "" or 0.
		assertEquals("", xml.node("missing").node("deeper").getString());
		assertEquals(0, xml.node("missing").getInt());
	}

	@Test
	public void generatedValuesAreEscapedAndReadBack() {
		// true escapes the value. false inserts the children as they are.
		String line = XMLEvent.generate("daemon", XMLEvent.generate("cast", "a<b & c", true), false);
		assertEquals("<daemon><cast>a&lt;b &amp; c</cast></daemon>", line);
		XMLEvent xml = new XMLEvent();
		xml.parseLine(line);
		assertEquals("a<b & c", xml.node("cast").getString());
		assertEquals("<lobby><status>init</status></lobby>", XMLEvent.generate(XMLEvent.XML_TYPE_LOBBY, "<status>init</status>"));
	}

	@Test
	public void aMalformedLineKeepsTheUnknownType() {
		XMLEvent xml = new XMLEvent();
		// A closing tag that does not match leaves XML_TYPE_UNKNOWN. A root that is not recognized
		// gives type 0.
		xml.parseLine("<daemon><ping>1</daemon>");
		assertEquals(XMLEvent.XML_TYPE_UNKNOWN, xml.getType());
		xml.parseLine("<other><x>1</x></other>");
		assertEquals(0, xml.getType());
	}
}
