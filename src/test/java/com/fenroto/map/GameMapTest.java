/*
 * Writes small gzip map files in the byte layout that GameMap.loadData reads, saves them under
 * map/ at the class path root, and checks what the loaded map reports. Each test calls header,
 * then writes its cells into the shared stream, then calls load, which closes the stream to finish
 * the gzip data.
 */
package com.fenroto.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;

/** Maps packed as the game packs them, read from map/ on the class path. */
public class GameMapTest {
	private ByteArrayOutputStream bytes;
	private DataOutputStream out;

	/** Header of a 3x2 map of 16x8 cells, no images. */
	private void header(int type) throws Exception {
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(new GZIPOutputStream(bytes));
		out.writeByte(type);
		out.writeByte(0);
		out.writeShort(16);
		out.writeShort(8);
		out.writeShort(3);
		out.writeShort(2);
		// This int is read back as iBGColor.
		out.writeInt(0x123456);
	}

	private GameMap load(String name) throws Exception {
		out.close();
		File dir = new File(getClass().getResource("/").toURI().getPath(), "map");
		dir.mkdirs();
		FileOutputStream f = new FileOutputStream(new File(dir, name));
		f.write(bytes.toByteArray());
		f.close();
		GameMap map = new GameMap(100, 100);
		map.loadData("/" + name);
		return map;
	}

	@Test
	public void tileMapGivesSizeBlockedCellsAndLandform() throws Exception {
		header(GameMap.TILE_MAP);
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 2; y++) {
				boolean blocked = (x == 1 && y == 0) || (x == 2 && y == 1);
				// image ids, layer-2 image, three tile ids, flags (bit 3 = blocked), layer 2, landform
				out.write(new byte[] { 0, 0, 1, 0, 0, (byte) (blocked ? 0x08 : 0x00), 0,
						(byte) (x * 10 + y) });
			}
		}
		GameMap map = load("unit_tile.m");
		// Pixel size is cells times cell size: 3 x 16 = 48 wide, 2 x 8 = 16 high.
		assertEquals(48, map.sMapWidth);
		assertEquals(16, map.sMapHeight);
		assertEquals(0x123456, map.iBGColor);
		assertFalse(map.canBlockPass(1, 0));
		// Point (20, 3) lies in cell (20/16, 3/8) = (1, 0), the blocked cell; (40, 3) lies in cell
		// (2, 0), which is open.
		assertFalse(map.canPointPass(20, 3));
		assertFalse(map.canBlockPass(2, 1));
		assertTrue(map.canBlockPass(0, 0));
		assertTrue(map.canPointPass(40, 3));
		// Landform was written as x*10+y, so cell (2, 1) holds 21.
		assertEquals(21, map.getCellLandform(2, 1));
	}

	@Test
	public void imageMapTakesBlockedFromBitZero() throws Exception {
		header(GameMap.IMAGE_MAP);
		for (int i = 0; i < 6; i++) {
			// Cell 3 gets flag 1, the only blocked one, and every landform byte is 7.
			out.writeByte(i == 3 ? 1 : 0);
			out.writeByte(7);
		}
		out.write(new byte[] { 0, 0, 0 });
		GameMap map = load("unit_image.m");
		assertEquals(GameMap.IMAGE_MAP, map.mapType);
		// cell 3 in column-major order is column 1, row 1
		assertFalse(map.canBlockPass(1, 1));
		assertTrue(map.canBlockPass(1, 0));
		assertEquals(7, map.getCellLandform(2, 1));
	}
}
