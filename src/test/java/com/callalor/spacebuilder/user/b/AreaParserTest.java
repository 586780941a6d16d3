/*
 * Checks AreaParser on XML passed in as UTF-8 bytes. Nested Area elements become a tree that is
 * read back level by level through getSubAreas, and a malformed document yields an empty list.
 */
package com.callalor.spacebuilder.user.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callalor.spacebuilder.core.bean.AreaBean;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** The area XML */
public class AreaParserTest {

	static List<AreaBean> parse(String xml) {
		return AreaParser.parseAreas(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void areasFormATree() {
		// The DOCTYPE names a DTD file that does not exist, yet the parse succeeds with both
		// top-level areas.
		List<AreaBean> areas = parse("<?xml version=\"1.0\"?><!DOCTYPE Areas SYSTEM \"no-such-areas.dtd\">"
				+ "<Areas><Area AreaCode=\"11\" AreaName=\"北京\"><Area AreaCode=\"1101\" AreaName=\"东城\">"
				+ "<Area AreaCode=\"110101\" AreaName=\"东华门\"/></Area><Area AreaCode=\"1102\" AreaName=\"西城\"/></Area>"
				+ "<Area AreaCode=\"31\" AreaName=\"上海\"/></Areas>");
		assertEquals(2, areas.size());
		// The children keep document order, so 东城 comes before 1102, and a leaf such as 上海 has an
		// empty sub-area list.
		List<AreaBean> beijing = AreaParser.getSubAreas(areas.get(0));
		assertEquals("东城", beijing.get(0).getAreaName());
		assertEquals("1102", beijing.get(1).getAreaCode());
		assertEquals("东华门", AreaParser.getSubAreas(beijing.get(0)).get(0).getAreaName());
		assertTrue(AreaParser.getSubAreas(areas.get(1)).isEmpty());
	}

	@Test
	public void brokenXmlGivesAnEmptyList() {
		// The inner Area is never closed, so the document is not well-formed.
		assertTrue(parse("<Areas><Area AreaCode=\"11\"></Areas>").isEmpty());
	}
}
