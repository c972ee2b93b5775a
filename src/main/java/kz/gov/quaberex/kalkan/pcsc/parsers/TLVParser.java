package kz.gov.quaberex.kalkan.pcsc.parsers;

import java.nio.ByteBuffer;

/**
 * Parser for TLV structure
 * 
 */
public class TLVParser {
	private short fileLen = -1;

	/**
	 * Creates a parser object
	 * 
	 * @param tlv	- file content
	 */
	public TLVParser(byte[] tlv) {		
		// Accepts only a 0x62 tag with a one-byte length matching the remaining bytes; fileLen
		// stays -1 otherwise.
		if(tlv != null && tlv.length > 2 && tlv[0] == 0x62 && tlv.length == tlv[1] + 2) {
			// When the first inner tag is 0x80, bytes 4 and 5 hold the length big-endian, for
			// example 0x01 0x2C gives 300.
			if (tlv[2] == (byte) 0x80){
				ByteBuffer bb = ByteBuffer.allocate(2);
				bb.put(tlv[4]);//hi byte
				bb.put(tlv[5]);//lo byte
				fileLen = bb.getShort(0);
			}
		}		
	}
	
	public short getFileLen() {
		return fileLen;
	}
}
