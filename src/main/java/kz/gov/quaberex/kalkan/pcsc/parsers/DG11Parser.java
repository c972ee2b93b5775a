/*
 * Pulls three UTF-8 name fields out of a DG11 TLV buffer by searching for fixed tag bytes in
 * sequence; the getters return empty strings when the buffer is rejected.
 */
package kz.gov.quaberex.kalkan.pcsc.parsers;

import java.io.UnsupportedEncodingException;

import kz.gov.quaberex.kalkan.util.ByteUtils;

/**
 * Parser for DG11 data group
 * 
 */
public class DG11Parser {
	
	private String lastname = "";
	private String firstname = "";
	private String secondname = "";
	
	/**
	 * Creates a parser object
	 * 
	 * @param tlv	- file content
	 */
	public DG11Parser(byte[] tlv) {	
		// A length byte of 0x80 or more reads as negative, so such buffers are rejected.
		if(tlv != null && tlv.length > 2 && tlv[0] == 0x6B && tlv.length == tlv[1] + 2) {	
			int i = ByteUtils.indexOf(tlv, new byte[]{0x5F,0xE,0x5F,0x2B,(byte) 0xA0}, 0);
			try {
				i = ByteUtils.indexOf(tlv, new byte[]{0x5F,0xE}, i+5);
				// The byte after the two tag bytes is the value length, and the text starts three
				// bytes past the tag.
				lastname = new String( tlv, i+3, tlv[i+2], "UTF-8" );
				i = ByteUtils.indexOf(tlv, new byte[]{0x5F,0xF}, i+3);
				secondname = new String( tlv, i+3, tlv[i+2], "UTF-8" );
				// The first 0x5F 0x0F value becomes secondname and the next one becomes firstname.
				i = ByteUtils.indexOf(tlv, new byte[]{0x5F,0xF}, i+3);
				firstname = new String( tlv, i+3, tlv[i+2], "UTF-8" );
			} catch(UnsupportedEncodingException e){
			}
		}		
	}

	public String getLastname() {
		return lastname;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getSecondname() {
		return secondname;
	}	
	
}
