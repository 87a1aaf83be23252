package app.strings;

public class StringDecoder {

	private static final String[] chars = {""};

	private static final String[] indexes = {""};

	private static final String[] offsets = {""};

	public static String decode(int index) {
		// Entry index and entry index+1 are both read from offsets, at 4096 entries per block and
		// two chars per entry, so the end entry may lie in the next block.
		int offsetBlock = index / 4096;
		int offsetPos = index % 4096;
		int nextIndex = index + 1;
		int nextBlock = nextIndex / 4096;
		int nextPos = nextIndex % 4096;

		String offsetStr = offsets[offsetBlock];
		String nextOffsetStr = offsets[nextBlock];

		// each offset is stored as two chars: low 16 bits first, then high 16 bits
		int startLow = (int) offsetStr.charAt(offsetPos * 2) & 0xFFFF;
		int start = (((int) offsetStr.charAt(offsetPos * 2 + 1) & 0xFFFF) << 16) | startLow;

		// The length is the next entry's start minus this one's, e.g. starts 10 and 15 give 5
		// chars.
		int length = (((int) nextOffsetStr.charAt(nextPos * 2) | (((int) nextOffsetStr.charAt(nextPos * 2 + 1)) << 16))) - start;

		char[] result = new char[length];

		for (int i = 0; i < length; i++) {
			int pos = start + i;
			// Each output char takes two lookups: its position into indexes, then that value into
			// chars, both at 8192 per block.
			int idxBlock = pos / 8192;
			int idxPos = pos % 8192;
			int val = (int) indexes[idxBlock].charAt(idxPos) & 0xFFFF;

			int charBlock = val / 8192;
			int charPos = val % 8192;
			result[i] = chars[charBlock].charAt(charPos);
		}

		return new String(result);
	}

}
