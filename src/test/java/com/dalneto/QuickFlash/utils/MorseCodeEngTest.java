/*
 * Checks MorseCodeEng's pure text and code functions: filtering input text, turning it into one
 * int array per character, turning those arrays into display strings, and the cancel pattern. No
 * Android classes are involved.
 */
package com.dalneto.QuickFlash.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MorseCodeEngTest {

	@Test
	public void filterUpperCasesDropsCharactersWithoutCodeAndGivesEmptyWhenNothingIsLeft() {
		assertEquals("SOS BC", MorseCodeEng.filterString("sos \u00c4B#c"));
		assertEquals("A1?", MorseCodeEng.filterString("a1?"));
		assertEquals("", MorseCodeEng.filterString("\uac00 \ub098"));
	}

	@Test
	public void lettersDigitsAndSpacesGiveOneArrayEachEndingWithAGap() {
		// Positive numbers are lengths (1 dot, 3 dash), -1 parts signs within a letter and -2 ends
		// it; a space is a lone -2, so "SOS 0" gives 5 arrays.
		List<int[]> mCodes = MorseCodeEng.stringToCodes("SOS 0");
		assertEquals(5, mCodes.size());
		assertArrayEquals(new int[] { 1, -1, 1, -1, 1, -2 }, mCodes.get(0));
		assertArrayEquals(new int[] { 3, -1, 3, -1, 3, -2 }, mCodes.get(1));
		assertArrayEquals(mCodes.get(0), mCodes.get(2));
		assertArrayEquals(new int[] { -2 }, mCodes.get(3));
		assertArrayEquals(new int[] { 3, -1, 3, -1, 3, -1, 3, -1, 3, -2 }, mCodes.get(4));
	}

	@Test
	public void noCodeHoldsMinusThreeSoRunnableMorseSendKeepsItsRows() {
		StringBuilder mAll = new StringBuilder();
		// Every printable ASCII character from space to '~' is run through the filter, so each
		// kept character must give exactly one array ending in a gap.
		for (char c = ' '; c < 127; c++) mAll.append(c);
		String strText = MorseCodeEng.filterString(mAll.toString());
		List<int[]> mCodes = MorseCodeEng.stringToCodes(strText);
		assertEquals(strText.length(), mCodes.size());
		for (int[] nCodes : mCodes) {
			assertTrue(Arrays.toString(nCodes), Arrays.stream(nCodes).noneMatch(n -> n == -3));
			assertTrue(nCodes[nCodes.length - 1] < 0);
		}
	}

	@Test
	public void textListHoldsDotsAndDashesForTheAdapterAndGapsOnlyWhenAsked() {
		List<int[]> mCodes = MorseCodeEng.stringToCodes("SO A");
		// Without gaps, -1 shows as "_", the -2 ending is left out and a space gives "".
		assertEquals(Arrays.asList("._._.", "---_---_---", "", "._---"), MorseCodeEng.codesToTextList(mCodes, false));
		assertEquals("._ _---_  ", MorseCodeEng.codesToTextList(mCodes, true).get(3));
	}

	@Test
	public void cancelIsEightDotsPartedByGaps() {
		// Unlike a letter, cancel has no ending gap: eight 1s parted by seven -1s, 15 entries in
		// all.
		assertArrayEquals(new int[] { 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1 }, MorseCodeEng.cancel());
	}
}
