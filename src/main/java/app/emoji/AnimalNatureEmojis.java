/*
 * Holds one fixed, ordered array of emoji entries. The whole array is built eagerly when the class
 * is initialized. Entries above 0xFFFF are made with fromCodePoint and the few single-char values
 * with fromChar. Callers read the public array directly, so its element order is the order they
 * see.
 */
package app.emoji;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

/**
 * The array has 116 entries, written as 23 rows of five plus one final entry, and eight of them
 * come from fromChar. In Java a code point above 0xFFFF takes two chars (a surrogate pair), while
 * the fromChar entries fit in one char. Code that measures or slices the emoji text by char count
 * will therefore see lengths of two and one. emojis[0] is the entry built from 0x1F436, and the
 * last one is built from 0x1F30A.
 */
public class AnimalNatureEmojis {
	// region List of emojis
	public static final Emojicon[] emojis = new Emojicon[]{
		Emojicon.fromCodePoint(0x1F436), Emojicon.fromCodePoint(0x1F43A), Emojicon.fromCodePoint(0x1F431), Emojicon.fromCodePoint(0x1F42D), Emojicon.fromCodePoint(0x1F439),
		Emojicon.fromCodePoint(0x1F430), Emojicon.fromCodePoint(0x1F438), Emojicon.fromCodePoint(0x1F42F), Emojicon.fromCodePoint(0x1F428), Emojicon.fromCodePoint(0x1F43B),
		Emojicon.fromCodePoint(0x1F437), Emojicon.fromCodePoint(0x1F43D), Emojicon.fromCodePoint(0x1F42E), Emojicon.fromCodePoint(0x1F417), Emojicon.fromCodePoint(0x1F435),
		Emojicon.fromCodePoint(0x1F412), Emojicon.fromCodePoint(0x1F434), Emojicon.fromCodePoint(0x1F411), Emojicon.fromCodePoint(0x1F418), Emojicon.fromCodePoint(0x1F43C),
		Emojicon.fromCodePoint(0x1F427), Emojicon.fromCodePoint(0x1F426), Emojicon.fromCodePoint(0x1F424), Emojicon.fromCodePoint(0x1F425), Emojicon.fromCodePoint(0x1F423),
		Emojicon.fromCodePoint(0x1F414), Emojicon.fromCodePoint(0x1F40D), Emojicon.fromCodePoint(0x1F422), Emojicon.fromCodePoint(0x1F41B), Emojicon.fromCodePoint(0x1F41D),
		Emojicon.fromCodePoint(0x1F41C), Emojicon.fromCodePoint(0x1F41E), Emojicon.fromCodePoint(0x1F40C), Emojicon.fromCodePoint(0x1F419), Emojicon.fromCodePoint(0x1F41A),
		Emojicon.fromCodePoint(0x1F420), Emojicon.fromCodePoint(0x1F41F), Emojicon.fromCodePoint(0x1F42C), Emojicon.fromCodePoint(0x1F433), Emojicon.fromCodePoint(0x1F40B),
		Emojicon.fromCodePoint(0x1F404), Emojicon.fromCodePoint(0x1F40F), Emojicon.fromCodePoint(0x1F400), Emojicon.fromCodePoint(0x1F403), Emojicon.fromCodePoint(0x1F405),
		Emojicon.fromCodePoint(0x1F407), Emojicon.fromCodePoint(0x1F409), Emojicon.fromCodePoint(0x1F40E), Emojicon.fromCodePoint(0x1F410), Emojicon.fromCodePoint(0x1F413),
		Emojicon.fromCodePoint(0x1F415), Emojicon.fromCodePoint(0x1F416), Emojicon.fromCodePoint(0x1F401), Emojicon.fromCodePoint(0x1F402), Emojicon.fromCodePoint(0x1F432),
		Emojicon.fromCodePoint(0x1F421), Emojicon.fromCodePoint(0x1F40A), Emojicon.fromCodePoint(0x1F42B), Emojicon.fromCodePoint(0x1F42A), Emojicon.fromCodePoint(0x1F406),
		Emojicon.fromCodePoint(0x1F408), Emojicon.fromCodePoint(0x1F429), Emojicon.fromCodePoint(0x1F43E), Emojicon.fromCodePoint(0x1F490), Emojicon.fromCodePoint(0x1F338),
		Emojicon.fromCodePoint(0x1F337), Emojicon.fromCodePoint(0x1F340), Emojicon.fromCodePoint(0x1F339), Emojicon.fromCodePoint(0x1F33B), Emojicon.fromCodePoint(0x1F33A),
		Emojicon.fromCodePoint(0x1F341), Emojicon.fromCodePoint(0x1F343), Emojicon.fromCodePoint(0x1F342), Emojicon.fromCodePoint(0x1F33F), Emojicon.fromCodePoint(0x1F33E),
		Emojicon.fromCodePoint(0x1F344), Emojicon.fromCodePoint(0x1F335), Emojicon.fromCodePoint(0x1F334), Emojicon.fromCodePoint(0x1F332), Emojicon.fromCodePoint(0x1F333),
		Emojicon.fromCodePoint(0x1F330), Emojicon.fromCodePoint(0x1F331), Emojicon.fromCodePoint(0x1F33C), Emojicon.fromCodePoint(0x1F310), Emojicon.fromCodePoint(0x1F31E),
		Emojicon.fromCodePoint(0x1F31D), Emojicon.fromCodePoint(0x1F31A), Emojicon.fromCodePoint(0x1F311), Emojicon.fromCodePoint(0x1F312), Emojicon.fromCodePoint(0x1F313),
		Emojicon.fromCodePoint(0x1F314), Emojicon.fromCodePoint(0x1F315), Emojicon.fromCodePoint(0x1F316), Emojicon.fromCodePoint(0x1F317), Emojicon.fromCodePoint(0x1F318),
		Emojicon.fromCodePoint(0x1F31C), Emojicon.fromCodePoint(0x1F31B), Emojicon.fromCodePoint(0x1F319), Emojicon.fromCodePoint(0x1F30D), Emojicon.fromCodePoint(0x1F30E),
		Emojicon.fromCodePoint(0x1F30F), Emojicon.fromCodePoint(0x1F30B), Emojicon.fromCodePoint(0x1F30C), Emojicon.fromCodePoint(0x1F320), Emojicon.fromChar('\u2b50'),
		Emojicon.fromChar('\u2600'), Emojicon.fromChar('\u26c5'), Emojicon.fromChar('\u2601'), Emojicon.fromChar('\u26a1'), Emojicon.fromChar('\u2614'),
		Emojicon.fromChar('\u2744'), Emojicon.fromChar('\u26c4'), Emojicon.fromCodePoint(0x1F300), Emojicon.fromCodePoint(0x1F301), Emojicon.fromCodePoint(0x1F308),
		Emojicon.fromCodePoint(0x1F30A)
	};
	// endregion List of emojis
}
