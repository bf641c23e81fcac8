/*
 * Loads a GZIP-compressed binary map and draws it in map-pixel coordinates relative to a movable
 * view rectangle. loadData inflates the named resource, then parses it into either per-cell tile
 * grids (TILE_MAP) or lists of freely placed image parts (IMAGE_MAP), plus per-cell flags and
 * landform IDs shared by both kinds. The caller sets the view origin with setViewPosInMap, then
 * calls drawLayer0, drawLayer1 and drawLayer2, which all read that shared origin and the loaded
 * arrays. Passability, landform, flag and tile setters read or edit the same grids, and closeMap
 * releases the bitmaps.
 */
package com.fenroto.map;

import android.graphics.Bitmap;

import com.fenroto.common.GZIP;
import com.fenroto.common.Graphics;
import com.fenroto.common.Tool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class GameMap
{
    public static final byte TILE_MAP = 0;
    public static final byte IMAGE_MAP = 1;

    public static final byte LAYER_0 = 0;
    public static final byte LAYER_1 = 1;
    public static final byte LAYER_2 = 2;

    /**
     * Indexed by the image numbers decoded from cell bytes and part bytes, and filled in file
     * order. A slot whose bitmap failed to load stays null.
     */
    Bitmap mapImages[];

    public byte mapType;
    public short sCellWidth;
    public short sCellHeight;
    public short sCellXCount;
    public short sCellYCount;
    public short sMapWidth;
    public short sMapHeight;
    public int iBGColor;

    /**
     * Top-left corner of the view in map pixels, set by setViewPosInMap and read by every draw
     * method to turn map coordinates into screen coordinates.
     */
    private short sViewMapX;
    private short sViewMapY;
    private short sViewWidth;
    private short sViewHeight;

    private byte[][] bCellImageID;                   // 矩块使用的图像编号
    private byte[][] bLayer0TileID;                 // 第一层使用的矩块编号
    private byte[][] bLayer1TileID;                 // 第二层使用的矩块编号
    private byte[][] bLayer2TileID;                 // 第三层使用的矩块编号
    private byte[][] bLayer0ImageID;                   // 矩块使用的图像编号
    private byte[][] bLayer1ImageID;                   // 矩块使用的图像编号
    private byte[][] bLayer2ImageID;                   // 矩块使用的图像编号
    private byte[][] bLayer0TileTransformType;      // 第一层矩块方向类型
    private byte[][] bLayer1TileTransformType;      // 第二层矩块方向类型
    private byte[][] bLayer2TileTransformType;      // 第三层矩块方向类型
    private boolean[][] isLayer0Flag;               // 第一层旗标
    private boolean[][] isLayer1Flag;               // 第二层旗标
    private boolean[][] isLayer2Flag;               // 第三层旗标
    private byte[][] bCellLandformID;               // 矩块地形ID

    /**
     * Parallel arrays, one entry per part. The data byte holds the image index in its high nibble
     * and the transform in its low nibble. PosX/PosY are the part's top-left corner in map pixels.
     * They are filled only for IMAGE_MAP.
     */
    private byte[] bLayer0PartData;                     //图像碎片数据
    private short[] bLayer0PartPosX;
    private short[] bLayer0PartPosY;

    private byte[] bLayer1PartData;                     //图像碎片数据
    private short[] bLayer1PartPosX;
    private short[] bLayer1PartPosY;

    private byte[] bLayer2PartData;                     //图像碎片数据
    private short[] bLayer2PartPosX;
    private short[] bLayer2PartPosY;

    public GameMap(int w, int h)
     {
        // The view size is stored as short, so widths or heights above 32767 wrap.
        sViewWidth = (short)w;
        sViewHeight = (short)h;
     }

    public void loadData(String param)
     {
        /**载入压缩的地图文件*/
        String mapName = "map"+param;
        // The resource name is "map" followed by the parameter, e.g. "3" gives "map3". Any
        // exception from reading or inflating is printed and not rethrown.
        System.out.println("Load Map = " + mapName);

        try {
            byte[] loadData = GZIP.inflate(Tool.getBytesFromInput(Tool.getResourceAsStream(mapName)));
            loadData(loadData);
		}catch (Exception e) {
             e.printStackTrace();
		}
    }

    public void loadData(byte[] loadData){
        // 获取相关数据
        ByteArrayInputStream bin = new ByteArrayInputStream(loadData);
        // Layout in order: type byte, image count byte, image names, four shorts for cell size and
        // counts, an int colour, then the type-specific cell and part data. Fields are read
        // strictly in this order, so any change to the format must keep it.
        DataInputStream din = new DataInputStream(bin);
        try {

            // 读取地图相关参数
            mapType = din.readByte();           // 地图类型

            /**载入地图相关图像*/
            int imageCount = din.readByte();
            mapImages = new Bitmap[imageCount];
            for (int i = 0; i < imageCount; i++)
            {
                String imageStr = din.readUTF();
                // Keeps the name up to and including one character after the first dot, e.g.
                // "abc.png" has its dot at index 3, so substring(0, 5) gives "abc.p", which is
                // then loaded as "mapabc.p".
                String imageName = imageStr.substring(0, imageStr.indexOf('.') + 2);
                try {
                     // A failed load is caught per image, so parsing continues and that slot stays
                     // null for the draw calls.
                     mapImages[i]= Tool.loadPImage("map"+imageName);
                }
                catch (Exception m){
                    m.printStackTrace();
                    System.out.println("Can't find " + "map" + imageName);
                }
            }

            sCellWidth = din.readShort();      // 矩块宽度
            sCellHeight = din.readShort();     // 矩块高度
            sCellXCount = din.readShort();     // 矩块X数量
            sCellYCount = din.readShort();     // 矩块Y数量
            iBGColor = din.readInt();          // 地图背景颜色
            // 载入地图数据
            if(mapType == TILE_MAP)
            {
                // The tile, image and transform grids are allocated only for TILE_MAP, so
                // drawMapNoBuffer and setMapCell need a tile map. All grids are indexed
                // [column][row].
                bCellImageID = new byte[sCellXCount][sCellYCount];
                bLayer0TileID = new byte[sCellXCount][sCellYCount];
                bLayer1TileID = new byte[sCellXCount][sCellYCount];
                bLayer2TileID = new byte[sCellXCount][sCellYCount];
                byte[][] sCellData = new byte[sCellXCount][sCellYCount];
                bLayer0ImageID = new byte[sCellXCount][sCellYCount];
                bLayer1ImageID = new byte[sCellXCount][sCellYCount];
                bLayer2ImageID = new byte[sCellXCount][sCellYCount];
                bLayer0TileTransformType = new byte[sCellXCount][sCellYCount];
                bLayer1TileTransformType = new byte[sCellXCount][sCellYCount];
                bLayer2TileTransformType = new byte[sCellXCount][sCellYCount];
                isLayer0Flag = new boolean[sCellXCount][sCellYCount];
                isLayer1Flag = new boolean[sCellXCount][sCellYCount];
                isLayer2Flag = new boolean[sCellXCount][sCellYCount];
                bCellLandformID = new byte[sCellXCount][sCellYCount];

                byte layer2Attr;
                // Cells are read column by column (x outer, y inner), eight bytes each: image
                // byte, layer 2 image, three tile IDs, attribute byte, layer 2 attribute,
                // landform.
                for (int i = 0; i < sCellXCount; i++)
                    for (int j = 0; j < sCellYCount; j++){
                        bCellImageID[i][j] = din.readByte();
                        // The low nibble is the layer 0 image and the high nibble is the layer 1
                        // image. Masking with 0xff before the shift stops sign extension, e.g.
                        // 0xA3 gives image 3 for layer 0 and 10 for layer 1.
                        bLayer0ImageID[i][j] = (byte)(bCellImageID[i][j] & 0xf);
                        bLayer1ImageID[i][j] = (byte)(( bCellImageID[i][j] & 0xff) >> 4);
                        bLayer2ImageID[i][j] = din.readByte();
                        bLayer0TileID[i][j] = din.readByte();
                        bLayer1TileID[i][j] = din.readByte();
                        bLayer2TileID[i][j] = din.readByte();
                        sCellData[i][j] = din.readByte();
                        layer2Attr = din.readByte();
                        bLayer0TileTransformType[i][j] = (byte) getCellTransType(sCellData[i][j], LAYER_0);
                        bLayer1TileTransformType[i][j] = (byte) getCellTransType(sCellData[i][j], LAYER_1);
                        // Bits 1–2 give the layer 2 transform, e.g. attribute 0x0A (binary 1010)
                        // gives (010) >> 1 = 1.
                        bLayer2TileTransformType[i][j] = (byte)(((layer2Attr)& 7)>> 1);
                        isLayer0Flag[i][j] = getCellFlag(sCellData[i][j], LAYER_0);
                        isLayer1Flag[i][j] = getCellFlag(sCellData[i][j], LAYER_1);
                        // True only when the bits from bit 3 upward equal exactly 1: 0x0A >> 3 = 1
                        // is true, but 0x18 >> 3 = 3 is false.
                        isLayer2Flag[i][j] = ((byte)(layer2Attr >> 3) == 1);
                        bCellLandformID[i][j] = din.readByte();
                    }
            }
            else if (mapType == IMAGE_MAP)
            {
                byte[][] sCellData = new byte[sCellXCount][sCellYCount];
                isLayer0Flag = new boolean[sCellXCount][sCellYCount];
                isLayer1Flag = new boolean[sCellXCount][sCellYCount];
                isLayer2Flag = new boolean[sCellXCount][sCellYCount];
                bCellLandformID = new byte[sCellXCount][sCellYCount];
                // Image maps store two bytes per cell: a flag byte (bit 0 for layer 0, bit 1 for
                // layer 1, and the bits from 2 up equal to 1 for layer 2), then the landform ID.
                for (int i = 0; i < sCellXCount; i++)
                    for (int j = 0; j < sCellYCount; j++){
                        sCellData[i][j] = din.readByte();
                        bCellLandformID[i][j] = din.readByte();
                        isLayer0Flag[i][j] = ( (byte)(sCellData[i][j] & 1) == 1);
                        isLayer1Flag[i][j] = ((byte)((sCellData[i][j] >> 1) & 1) == 1);
                        isLayer2Flag[i][j] = ((byte)(sCellData[i][j] >> 2) == 1);
                    }
                // Each part count is read unsigned, so 0–255 parts per layer. Each part takes five
                // bytes: a data byte and two shorts.
                int partN = din.readByte() & 0xff;
                bLayer0PartData = new byte[partN];
                bLayer0PartPosX = new short[partN];
                bLayer0PartPosY = new short[partN];
                for (int i = 0; i < partN; i++){
                    bLayer0PartData[i] = din.readByte();
                    bLayer0PartPosX[i] = din.readShort();
                    bLayer0PartPosY[i] = din.readShort();
                }

                partN = din.readByte() & 0xff;
                bLayer1PartData = new byte[partN];
                bLayer1PartPosX = new short[partN];
                bLayer1PartPosY = new short[partN];
                for (int i = 0; i < partN; i++){
                    bLayer1PartData[i] = din.readByte();
                    bLayer1PartPosX[i] = din.readShort();
                    bLayer1PartPosY[i] = din.readShort();
                }

                partN = din.readByte() & 0xff;
                bLayer2PartData = new byte[partN];
                bLayer2PartPosX = new short[partN];
                bLayer2PartPosY = new short[partN];
                for (int i = 0; i < partN; i++){
                    bLayer2PartData[i] = din.readByte();
                    bLayer2PartPosX[i] = din.readShort();
                    bLayer2PartPosY[i] = din.readShort();
                }
            }

            // 计算地图尺寸数据
            sMapWidth = (short)(sCellWidth * sCellXCount);
            // The product is cast to short, so, for example, 64 × 600 = 38400 wraps to a negative
            // size.
            sMapHeight = (short)(sCellHeight * sCellYCount);

            // The streams are closed only when parsing succeeds. An IOException partway through
            // leaves the fields read so far in place.
            bin.close();
            din.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    } // end of loadData()

    // 设置地图视图区域位置
    public void setViewPosInMap(int x, int y)
    {
        sViewMapX = (short) x;
        sViewMapY = (short) y;
    } // end of setViewPosInMap()

    public short getTileX(short x) {
        // Integer division truncates toward zero, so x from -15 to 15 with 16-pixel cells all give
        // 0, and more negative x gives negative tiles.
        return (short) (x / sCellWidth);
    }

    public short getTileY(short y) {
        return (short) (y / sCellHeight);
    }

    private int getPartImageID(byte partData){
        // Masking with 0xff before the shift keeps the index in 0–15, e.g. 0xF2 gives image 15
        // rather than a negative value.
        return (partData & 0xff) >> 4;
    }

    private int getPartTransType(byte partData){
        return partData & 0xF;
    }

    public void drawMapBackground(Graphics g) {       // clear the view area
        g.setColor(0x000000);
        // Fills with black at the origin over the view size; it ignores the draw offset and
        // iBGColor.
        g.fillRect(0, 0, sViewWidth, sViewHeight);
    }

    public void drawLayer0(Graphics g, int x, int y) {
        // Only layer 0 clips to the view at the draw offset and then restores. Layers 1 and 2 draw
        // without their own clip.
        g.setClip(x, y, sViewWidth, sViewHeight);
        int curViewMapX = sViewMapX;
        int curViewMapY = sViewMapY;
        if (mapType == GameMap.IMAGE_MAP){
            for(int i = 0; i < bLayer0PartData.length; i ++){
                Bitmap img = mapImages[getPartImageID(bLayer0PartData[i])];
                // Parts whose bitmap bounds miss the view rectangle are skipped. A part is placed
                // at its map position minus the view origin plus the offset.
                if(Tool.isRectIntersected(curViewMapX, curViewMapY, sViewWidth, sViewHeight,
                        bLayer0PartPosX[i], bLayer0PartPosY[i], img.getWidth(), img.getHeight())){
                    Tool.drawImage(g, img,  bLayer0PartPosX[i] - curViewMapX + x, bLayer0PartPosY[i] - curViewMapY + y, getPartTransType(bLayer0PartData[i]));
                }
            }
        }
        else{
            drawMapNoBuffer(g,x,y, LAYER_0);
        }
        g.restore();
    } // end of drawLayer0()

    public void drawLayer1(Graphics g, int x, int y) {
        if(mapType == GameMap.IMAGE_MAP){
            for(int i = 0; i < bLayer1PartData.length; i ++){
                Bitmap img = mapImages[getPartImageID(bLayer1PartData[i])];
                // Unlike layer 0, this reads the short fields directly and draws without setting a
                // clip.
                if(Tool.isRectIntersected(sViewMapX, sViewMapY, sViewWidth, sViewHeight, bLayer1PartPosX[i], bLayer1PartPosY[i], img.getWidth(), img.getHeight())){
                    Tool.drawImage(g, img, bLayer1PartPosX[i] - sViewMapX+x, bLayer1PartPosY[i] - sViewMapY+y, getPartTransType(bLayer1PartData[i]));
                }
            }
        } else
            drawMapNoBuffer(g,x,y, LAYER_1);
    } // end of drawLayer1()

    public void drawLayer2(Graphics g,int x, int y) {
       if(mapType == GameMap.IMAGE_MAP){
            for(int i = 0; i < bLayer2PartData.length; i ++){
                Bitmap img = mapImages[getPartImageID(bLayer2PartData[i])];
                if(Tool.isRectIntersected(sViewMapX, sViewMapY, sViewWidth, sViewHeight, bLayer2PartPosX[i], bLayer2PartPosY[i], img.getWidth(), img.getHeight()))
                    Tool.drawImage(g, img, bLayer2PartPosX[i] - sViewMapX+x, bLayer2PartPosY[i] - sViewMapY+y, getPartTransType(bLayer2PartData[i]));
            }
       } else
           drawMapNoBuffer(g,x,y, LAYER_2);
    } // end of drawLayer2()

    public void drawMapNoBuffer(Graphics g,int x, int y, byte layerIndex) {
        // 提高画图效率，判断当前区域与地图的相交部分
        int cellStartX = getTileX(sViewMapX);
        int cellStartY = getTileY(sViewMapY);

        // 起始格点不小于0
        if(cellStartX < 0)
            cellStartX = 0;
        if(cellStartY<0)
            cellStartY = 0;

        // The extra +1 includes the partly visible last cell, and min keeps the end inside the
        // grid.
        int cellEndX = Math.min(sCellXCount, getTileX((short) (sViewMapX + sViewWidth)) + 1);
        int cellEndY = Math.min(sCellYCount, getTileY((short) (sViewMapY + sViewHeight)) + 1);

        for (int i = cellStartX; i < cellEndX; i++)
            for (int j = cellStartY; j < cellEndY; j++){
                if(i < 0 || j < 0 || i >= sCellXCount || j >= sCellYCount)
                    continue;
                int cellX = sCellWidth * i - sViewMapX + x;
                int cellY = sCellHeight * j - sViewMapY + y;  //x,y 为绘图偏移
                if(layerIndex == LAYER_1){
                    // Tile IDs are stored one-based: after unsigned masking, 0 becomes -1 and
                    // means an empty cell, and 1–255 become frames 0–254.
                    int tileID = (bLayer1TileID[i][j] & 0xff) - 1;
                    if (tileID >= 0 && isLayer1Flag[i][j])
                        Tool.drawTile(g, mapImages[bLayer1ImageID[i][j]], tileID, sCellWidth, sCellHeight, bLayer1TileTransformType[i][j], cellX, cellY);
                }else if(layerIndex == LAYER_2){
                    int tileID = (bLayer2TileID[i][j] & 0xff) - 1;
                    if (tileID >= 0 && isLayer2Flag[i][j])
                        Tool.drawTile(g, mapImages[bLayer2ImageID[i][j]], tileID, sCellWidth, sCellHeight, bLayer2TileTransformType[i][j], cellX, cellY);
                }else{ // 画3层
                    int tileID = (bLayer0TileID[i][j] & 0xff) - 1;
                    // The layer 0 flag is not checked here; it only controls passability in
                    // canBlockPass.
                    if (tileID >= 0)
                        Tool.drawTile(g, mapImages[bLayer0ImageID[i][j]], tileID, sCellWidth, sCellHeight, bLayer0TileTransformType[i][j], cellX, cellY);
                    tileID = (bLayer1TileID[i][j] & 0xff) - 1;
                    if (tileID >= 0 && !isLayer1Flag[i][j])
                        Tool.drawTile(g, mapImages[bLayer1ImageID[i][j]], tileID, sCellWidth, sCellHeight, bLayer1TileTransformType[i][j], cellX, cellY);
                    tileID = (bLayer2TileID[i][j] & 0xff) - 1;
                    if (tileID >= 0 && !isLayer2Flag[i][j])
                        Tool.drawTile(g, mapImages[bLayer2ImageID[i][j]], tileID, sCellWidth, sCellHeight, bLayer2TileTransformType[i][j], cellX, cellY);
                }
            }
    } // end of drawMapNoBuffer()

    /**获得指定图层的当前单元块的旗标值
     * @param data - 当前单元块的旗标数据
     * @param layer - 0：背景层 1：前景层
     * @return 当前单元块的旗标值
     */
    private boolean getCellFlag(short data, byte layer) {
        boolean flag = false;
        if (layer == LAYER_0)
            flag = ((((data & 0xFF) >> 3) & 1) == 1);
        else // layer == 1
            flag = ((((data & 0xFF) >> 7) & 1) == 1);
        return flag;
    } // end of getCellFlag()

    private int getCellTransType(short data,byte layer) {
        // Layer 0 takes bits 0–2 and other layers take bits 4–6. For 0x9B (1001 1011) that gives 3
        // for layer 0 and 1 for layer 1.
        return (layer == LAYER_0) ? (((data & 0xff) & 7)) : ((((data & 0xff) >> 4) & 7));
    }

    public int getCellLandform( int x,int y){
       // The byte is signed, so stored values 128–255 come back negative. Indices outside the grid
       // throw.
       return bCellLandformID[x][y];
    }

    // 检测是否可穿越
    public boolean canPointPass(int mapX, int mapY)
    {
        // Converts pixels to a cell by division. Negative coordinates above -cellWidth round to
        // cell 0, and anything outside the grid throws.
        return canBlockPass(mapX / sCellWidth, mapY / sCellHeight);
    }

    // 判断该格点是否可以穿越：第一层旗标为真时不可穿越
    public boolean canBlockPass(int col, int row)
    {
        return !isLayer0Flag[col][row];
    }

    // 设置该格点指定层的旗标
    public void setMapFlag(int col, int row,int layerIndex,boolean isSetFlag){
        // Any layerIndex other than 0 or 1 writes the layer 2 flag.
        if(layerIndex ==LAYER_0){
            isLayer0Flag[col][row]=isSetFlag;
        }
        else {
            if(layerIndex ==LAYER_1)
                isLayer1Flag[col][row]=isSetFlag;
            else
                isLayer2Flag[col][row]=isSetFlag;
        }
    } // end of setMapFlag()

    // 设置指定层格点的矩块编号与方向类型
    public void setMapCell(int layerIndex,  int mx, int my, int realid, int transType){
        if(layerIndex == LAYER_0){
            // realid is stored raw, so the draw code treats 0 as empty and realid n as frame n-1.
            // Values above 255 wrap when cast to byte.
            bLayer0TileID[mx][my] = (byte) realid;
            bLayer0TileTransformType[mx][my] = (byte) transType;
        }else if(layerIndex == LAYER_1){
            bLayer1TileID[mx][my] = (byte) realid;
            bLayer1TileTransformType[mx][my] = (byte) transType;
        }else{
            bLayer2TileID[mx][my] = (byte) realid;
            bLayer2TileTransformType[mx][my] = (byte) transType;
        }
    }

    // 关闭地图
    public void closeMap()
    {
        // Each loaded bitmap is recycled and its slot cleared. Afterwards mapImages is null, so
        // drawing or calling closeMap again needs a fresh loadData first.
        for(int i=0;i<mapImages.length;i++){
            if(mapImages[i]!=null){
                mapImages[i].recycle();
                mapImages[i]=null;
            }
        }
        mapImages = null;
    } // end of closeMap()
} // end of Class
