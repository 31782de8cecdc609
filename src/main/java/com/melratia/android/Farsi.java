package com.melratia.android;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Persian text support: the font the app shows it in, and the joining of Arabic-script letters
 * into their presentation forms where the platform does not shape them.
 */
public class Farsi {
	static final String FONT = "fonts/DejaVuSans.ttf";
	static Typeface font;

	/**
	 * Letter, then its isolated, final, initial and medial forms. A letter without initial and
	 * medial forms joins only to the letter before it.
	 */
	static final char[][] FORMS = {
		{'\u0621', '\uFE80', 0, 0, 0},
		{'\u0622', '\uFE81', '\uFE82', 0, 0},
		{'\u0623', '\uFE83', '\uFE84', 0, 0},
		{'\u0624', '\uFE85', '\uFE86', 0, 0},
		{'\u0625', '\uFE87', '\uFE88', 0, 0},
		{'\u0626', '\uFE89', '\uFE8A', '\uFE8B', '\uFE8C'},
		{'\u0627', '\uFE8D', '\uFE8E', 0, 0},
		{'\u0628', '\uFE8F', '\uFE90', '\uFE91', '\uFE92'},
		{'\u0629', '\uFE93', '\uFE94', 0, 0},
		{'\u062A', '\uFE95', '\uFE96', '\uFE97', '\uFE98'},
		{'\u062B', '\uFE99', '\uFE9A', '\uFE9B', '\uFE9C'},
		{'\u062C', '\uFE9D', '\uFE9E', '\uFE9F', '\uFEA0'},
		{'\u062D', '\uFEA1', '\uFEA2', '\uFEA3', '\uFEA4'},
		{'\u062E', '\uFEA5', '\uFEA6', '\uFEA7', '\uFEA8'},
		{'\u062F', '\uFEA9', '\uFEAA', 0, 0},
		{'\u0630', '\uFEAB', '\uFEAC', 0, 0},
		{'\u0631', '\uFEAD', '\uFEAE', 0, 0},
		{'\u0632', '\uFEAF', '\uFEB0', 0, 0},
		{'\u0633', '\uFEB1', '\uFEB2', '\uFEB3', '\uFEB4'},
		{'\u0634', '\uFEB5', '\uFEB6', '\uFEB7', '\uFEB8'},
		{'\u0635', '\uFEB9', '\uFEBA', '\uFEBB', '\uFEBC'},
		{'\u0636', '\uFEBD', '\uFEBE', '\uFEBF', '\uFEC0'},
		{'\u0637', '\uFEC1', '\uFEC2', '\uFEC3', '\uFEC4'},
		{'\u0638', '\uFEC5', '\uFEC6', '\uFEC7', '\uFEC8'},
		{'\u0639', '\uFEC9', '\uFECA', '\uFECB', '\uFECC'},
		{'\u063A', '\uFECD', '\uFECE', '\uFECF', '\uFED0'},
		{'\u0641', '\uFED1', '\uFED2', '\uFED3', '\uFED4'},
		{'\u0642', '\uFED5', '\uFED6', '\uFED7', '\uFED8'},
		{'\u0643', '\uFED9', '\uFEDA', '\uFEDB', '\uFEDC'},
		{'\u0644', '\uFEDD', '\uFEDE', '\uFEDF', '\uFEE0'},
		{'\u0645', '\uFEE1', '\uFEE2', '\uFEE3', '\uFEE4'},
		{'\u0646', '\uFEE5', '\uFEE6', '\uFEE7', '\uFEE8'},
		{'\u0647', '\uFEE9', '\uFEEA', '\uFEEB', '\uFEEC'},
		{'\u0648', '\uFEED', '\uFEEE', 0, 0},
		{'\u0649', '\uFEEF', '\uFEF0', 0, 0},
		{'\u064A', '\uFEF1', '\uFEF2', '\uFEF3', '\uFEF4'},
		{'\u067E', '\uFB56', '\uFB57', '\uFB58', '\uFB59'},
		{'\u0686', '\uFB7A', '\uFB7B', '\uFB7C', '\uFB7D'},
		{'\u0698', '\uFB8A', '\uFB8B', 0, 0},
		{'\u06A9', '\uFB8E', '\uFB8F', '\uFB90', '\uFB91'},
		{'\u06AF', '\uFB92', '\uFB93', '\uFB94', '\uFB95'},
		{'\u06CC', '\uFBFC', '\uFBFD', '\uFBFE', '\uFBFF'},
	};

	/** Loaded once from the assets and kept, so later callers without a context get it too. */
	public static Typeface GetFarsiFont(Context context) {
		if (font == null) font = Typeface.createFromAsset(context.getAssets(), FONT);
		return font;
	}

	static char[] forms(char c) {
		for (char[] f : FORMS)
			if (f[0] == c) return f;
		return null;
	}

	/** Whether the letter at i joins to the letter after it. */
	static boolean joinsNext(String s, int i) {
		char[] f = i < 0 ? null : forms(s.charAt(i));
		char[] next = i + 1 < s.length() ? forms(s.charAt(i + 1)) : null;
		return f != null && f[3] != 0 && next != null && next[2] != 0;
	}

	public static String Convert(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char[] f = forms(s.charAt(i));
			if (f == null) {
				out.append(s.charAt(i));
				continue;
			}
			boolean before = joinsNext(s, i - 1);
			boolean after = joinsNext(s, i);
			if (before && after) out.append(f[4]);
			else if (before) out.append(f[2]);
			else if (after) out.append(f[3]);
			else out.append(f[1]);
		}
		return out.toString();
	}
}
