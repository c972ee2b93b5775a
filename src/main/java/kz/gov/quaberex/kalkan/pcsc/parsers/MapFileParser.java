package kz.gov.quaberex.kalkan.pcsc.parsers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Mapfile parser
 * 
 */
public class MapFileParser {
	
	/** Header of MapFile */
	private static final byte[] MAPFILE_HEADER = {0x01, 0x00, 0x00, 0x10};
	private HashMap<Byte, String> mapFile = null;
	private HashMap<String, Byte> revMapFile = null;
	private byte lastId = 0;
	private byte newId = 0;
	private short size = 0;
	private byte[] mapData = null;
	
	/**
	 * Create mapfile parser object
	 * @param map Mapfile content
	 */
	public MapFileParser(byte[] map) {	
		int offset = 4;
		mapFile = new HashMap<Byte, String>();
		revMapFile = new HashMap<String, Byte>();
		if(map == null)
			map = MAPFILE_HEADER;
		mapData = map;
		size = (short) map.length;		
		// Entries follow the four header bytes as an id byte, alias bytes and a zero terminator;
		// bytes after the last zero are ignored.
		for(int i=4; i< map.length; i++) {
			if(map[i] == 0) {				
				// The alias is decoded with the platform default charset.
				mapFile.put(map[offset], new String(map, offset+1, i-offset-1));
				revMapFile.put(new String(map, offset+1, i-offset-1), map[offset]);
				lastId = map[offset];
				offset = i+1;			
			}
		}
		// The new id is one past the last entry read, not the largest id; it wraps from 127 to
		// -128 as a byte.
		newId = (byte)(lastId + 1);
	}

	/**
	 * Get last Id value
	 * @return 	lastId
	 */
	public byte getLastId() {
		return lastId;
	}
	
	/**
	 * Get new Id value
	 * @return 	newId
	 */
	public byte getNewId() {
		return newId;
	}	
	
	/**
	 * Get Mapfile size
	 * @return 	size
	 */
	public short getSize() {
		return size;
	}
	
	/**
	 * Get Mapfile content
	 * @return 	mapData
	 */
	public byte[] getMapData() {
		return mapData;
	}
	
	/**
	 * Get all mapfile aliases list
	 * @return 	map of IDs and aliases
	 */
	public HashMap<Byte, String> getMapFile() {
		return mapFile;
	}
	
	/**
	 * Get all mapfile aliases list
	 * @return 	map of aliases and IDs
	 */
	public HashMap<String, Byte> getRevMapFile() {
		return revMapFile;
	}	
	
	/**
	 * Update mapfile content
	 * @param alias	- an alias for adding or removing
	 * @param isRemoval	- indicates a removing state (true) 
	 * @return 	mapData
	 * @throws IOException 
	 */
	public byte[] updateData(String alias, boolean isRemoval) throws IOException {
		ByteArrayOutputStream newMap = new ByteArrayOutputStream();
		if(isRemoval) {
			// Removal rebuilds the file from the id map, so entry order follows HashMap iteration
			// rather than the old layout.
			mapFile.remove(revMapFile.get(alias));
			revMapFile.remove(alias);
			newMap.write(MAPFILE_HEADER);
			for (Map.Entry<Byte, String> entry : mapFile.entrySet()) {
				newMap.write(entry.getKey());
				newMap.write(entry.getValue().getBytes());
				newMap.write(0);
			}
		}else {
			// Appending writes the new alias under newId, which is not advanced here; a second
			// append on the same parser reuses the same id.
			newMap.write(getMapData());
			newMap.write(getNewId());
			newMap.write(alias.getBytes());
			newMap.write(0);
			newMap.close();
		}
		mapData = newMap.toByteArray();
		// The size is cut to a short, so content above 32767 bytes gives a wrong value.
		size = (short) mapData.length;		
		return getMapData();
	}
}
