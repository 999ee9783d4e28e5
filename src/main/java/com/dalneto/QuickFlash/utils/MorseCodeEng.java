package com.dalneto.QuickFlash.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * International Morse code for letters, digits and common punctuation. Codes are in
 * RunnableMorseSend's units: a positive n is light for n units (dot 1, dash 3), a negative n is
 * dark for 2 x |n| units. Each character's array ends with the gap that parts it from the next.
 */
public class MorseCodeEng {
	protected static final String DEBUG_TAG = "*** MorseCodeEng ***";

	private static final int DOT = 1;
	private static final int DASH = 3;
	private static final int GAP_ELEMENT = -1;
	// Never -3: RunnableMorseSend reads -3 as the start of another character.
	private static final int GAP_CHAR = -2;
	private static final int GAP_WORD = -2;

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?'!/()&:;=+-_\"$@";
	private static final String[] CODES = {
		".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--",
		"-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..",
		"-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----.",
		".-.-.-", "--..--", "..--..", ".----.", "-.-.--", "-..-.", "-.--.", "-.--.-", ".-...",
		"---...", "-.-.-.", "-...-", ".-.-.", "-....-", "..--.-", ".-..-.", "...-..-", ".--.-."
	};

	/**
	 * Upper case with each character that has no code dropped; spaces stay between the rest.
	 * Returns "" when nothing is left to send.
	 */
	public static String filterString(String strText) {
		StringBuilder mResult = new StringBuilder();
		for (char c : strText.toUpperCase(Locale.ENGLISH).toCharArray()) {
			if (c == ' ' || CHARS.indexOf(c) >= 0)
				mResult.append(c);
		}

		return mResult.toString().trim();
	}

	/**
	 * One array per character, in order: dots and dashes parted by gaps, ending with the gap to
	 * the next character. A space (or a character with no code) is a gap alone.
	 */
	public static List<int[]> stringToCodes(String strText) {
		List<int[]> mCodes = new ArrayList<int[]>();
		for (char c : strText.toUpperCase(Locale.ENGLISH).toCharArray()) {
			int nIndex = CHARS.indexOf(c);
			if (c == ' ' || nIndex < 0) {
				mCodes.add(new int[] { GAP_WORD });
				continue;
			}

			String strCode = CODES[nIndex];
			int[] nCodes = new int[strCode.length() * 2];
			for (int i = 0; i < strCode.length(); i++) {
				nCodes[i * 2] = (strCode.charAt(i) == '.') ? DOT : DASH;
				nCodes[i * 2 + 1] = (i < strCode.length() - 1) ? GAP_ELEMENT : GAP_CHAR;
			}
			mCodes.add(nCodes);
		}

		return mCodes;
	}

	/**
	 * One string per array: its light elements joined by "_", a dot as "." and a dash as one "-"
	 * per unit. With bWithGap the gaps go in too, as one " " per unit.
	 */
	public static List<String> codesToTextList(List<int[]> codes, boolean bWithGap) {
		List<String> mTexts = new ArrayList<String>();
		for (int[] nCodes : codes) {
			StringBuilder mText = new StringBuilder();
			for (int n : nCodes) {
				if (n < 0 && !bWithGap)
					continue;
				if (mText.length() > 0)
					mText.append('_');
				if (n == DOT) {
					mText.append('.');
				} else {
					for (int i = 0; i < Math.abs(n); i++)
						mText.append(n > 0 ? '-' : ' ');
				}
			}
			mTexts.add(mText.toString());
		}

		return mTexts;
	}

	/** The error signal: eight dots parted by gaps. */
	public static int[] cancel() {
		int[] nCodes = new int[15];
		for (int i = 0; i < nCodes.length; i++)
			nCodes[i] = (i % 2 == 0) ? DOT : GAP_ELEMENT;

		return nCodes;
	}
}
