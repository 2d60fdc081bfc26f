/*
 * Stand-in for the outside hex dump encoder of com.ibm.misc, which writes the hex dumps
 * of debug output: it hands the work to java.util.HexFormat.
 */
package com.ibm.misc;

import java.util.HexFormat;

public class HexDumpEncoder {

	private static final HexFormat HEX = HexFormat.ofDelimiter(" ");

	public HexDumpEncoder() {
	}

	/** The bytes as hex, sixteen to a line, each line after its offset. */
	public String encodeBuffer(byte[] data) {
		StringBuilder out = new StringBuilder();
		for (int off = 0; off < data.length; off += 16) {
			int end = Math.min(off + 16, data.length);
			out.append(String.format("%04X: ", off)).append(HEX.formatHex(data, off, end))
					.append(System.lineSeparator());
		}
		return out.toString();
	}

	public String encode(byte[] data) {
		return HEX.formatHex(data);
	}
}
