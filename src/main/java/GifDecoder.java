/*
 * Decodes a GIF stream into full-size images, one per image block. decode resets the per-stream
 * state, then runs readHeader and readContents. readContents loops over block tags: graphics
 * control extensions set the disposal, transparency and delay for the next image, and each image
 * block is LZW-decoded into the shared pixels buffer, mapped through the active colour table and
 * drawn over a base taken from earlier frames as the previous disposal directs. All input passes
 * through readByte and readBlock, which set status on failure so the parsing loops stop.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Class GifDecoder - Decodes a GIF file into one or more frames.
 * 
 * <pre>
 *  Example:
 *     DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/test.gif"));
 *     GifDecoder d = new GifDecoder();
 *     d.decode(is);
 *  
 *     for (int i=0; i<d.getFrameCount(); i++) {
 *        g.drawImage(d.getFrame(i), i*200, 0, Graphics.TOP|Graphics.LEFT);
 *     }
 * </pre>
 * 
 */
public final class GifDecoder {
    /**
     * Disposal codes from the graphics control extension; code 1, which keeps the previous image,
     * appears as a literal in readContents.
     */
    private final static int DISPOSAL_UNSPECIFIED = 0;
    private final static int DISPOSAL_BGCOLOR     = 2;
    private final static int DISPOSAL_PREVIOUS    = 3;

    private DataInputStream input;

    /**
     * 0 while decoding is sound, 1 after a format or read error, 2 when decode got a null stream;
     * each parsing loop checks it through hasError.
     */
    private int     status;
    /** 画像の横幅 */
    private int     width;
    /** 画像の高さ */
    private int     height;

    private boolean hasGlobalTable;
    /** グローバルカラーテーブルサイズ */
    private int     globalTableSize;
    private int[]   globalTable;
    private int[]   localTable;
    /**
     * Both tables hold opaque ARGB ints in 256 slots. activeTable points at the local table when
     * the image has one, and otherwise at the global one.
     */
    private int[]   activeTable;
    /** 背景色ID */
    private int     bgIndex;
    /**
     * Opaque ARGB colour of the background index. It is set to 0 when the background index equals
     * the transparent index, and copied to prevBgColor after each frame for later clearing.
     */
    private int     bgColor;
    
    private int     prevBgColor;
    private boolean hasLocalTable;
    private boolean interlaced;
    private int     localTableSize;
    private int     frameX;
    private int     frameY;
    private int     frameWidth;
    private int     frameHeight;
    /**
     * Position and size of the frame just finished, used to clear its rectangle when the next
     * frame is built.
     */
    private int     prevX;
    private int     prevY;
    private int     prevWidth;
    private int     prevHeight;
    private Image   frameImage;
    private Image   prevImage;

    /**
     * Holds one data sub-block; a block's size byte is at most 255, so 256 bytes always fit.
     */
    private byte[]  blockBuffer   = new byte[256];
    private int     blockSize     = 0;
    private int     disposal      = DISPOSAL_UNSPECIFIED;
    private int     prevDisposal  = DISPOSAL_UNSPECIFIED;
    private boolean transparent   = false;
    private int     delay         = 0;
    private int     transparentIndex;
    /** デコーダ用バッファー*/
    private short[] prefixTable;
    /** デコーダ用バッファー*/
    private byte[]  suffixTable;
    /** デコーダ用バッファー*/
    private byte[]  stack;
    /** デコーダ用バッファー*/
    private byte[]  pixels;
    
    /**
     * Frame objects in decode order; frameCount equals its size once each frame is added.
     */
    private Vector  frames;
    private int     frameCount;

    /**
     * Returns the number of frames that have been decoded.
     */
    public final int getFrameCount() {
        return frameCount;
    }

    /**
     * Gets the image information
     * 
     * @param n
     *            Frame index number
     */
    public final Image getFrame(int n) {
        // Returns null, instead of throwing, for an index outside 0 to frameCount-1.
        Image im = null;
        if ( n >= 0 && n < frameCount )
            im = ((Frame) frames.elementAt(n)).image;
        return im;
    }

    /**
     * GIFデータをデコードし、GifDecoderオブジェクト内のイメージバッファーに保存します。
     * 
     * <li>status
     * <table border=1>
     *   <tr><td>0</td><td>No Error</td></tr>
     *   <tr><td>1</td><td>Format Error</td></tr>
     *   <tr><td>2</td><td>Open Error</td></tr>
     * </table>
     * <ul>
     * 
     * @param in
     * @return 正常終了の場合「0」を返します。フォーマットエラーの場合[1]、入力がnullの場合[2]を返します。
     */
    public final int decode(DataInputStream in) {
        // Per-stream state is reset so one decoder can be reused; the LZW tables and pixel buffer
        // are kept, and the pixel buffer grows only when a larger frame needs it.
        status = 0;
        frameCount = 0;
        frames = new Vector();
        globalTable = null;
        localTable = null;
        if (in != null) {
            this.input = in;
            readHeader();
            if (!hasError()) {
                readContents();
                if (frameCount < 0) {
                    status = 1;
                }
            }
        } else {
            status = 2;
        }
        try {
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    private boolean hasError() {
        return (status != 0);
    }

    /**
     * Reads a single byte from the input stream.
     */
    private int readByte() {
        // At end of stream read returns -1, which is passed back unchanged; only an exception sets
        // status 1. In readContents a -1 tag reaches the default case and stops decoding.
        int curByte = 0;
        try {
            curByte = input.read();
        } catch (Exception e) {
            status = 1;
        }
        return curByte;
    }

    /**
     * Reads next variable length block from input.
     */
    private int readBlock() {
        // Reads a length byte, then loops until that many bytes are in blockBuffer, because one
        // read may return fewer. A short block sets status 1. Returns the byte count, which is 0
        // for the terminator block.
        blockSize = readByte();
        int n = 0;
        if (blockSize > 0) {

            try {
                int count = 0;
                while (n < blockSize) {
                    count = input.read(blockBuffer, n, blockSize - n);
                    if (count == -1)
                        break;
                    n += count;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (n < blockSize) {
                status = 1;
            }
        }
        return n;
    }

    /**
     * Reads color table as 256 RGB integer values
     * 
     * @param ncolors
     * @return
     */
    private int[] readColorTable(int ncolors) {
        // Packs each RGB triple as 0xFFRRGGBB into a 256-slot table, so any 8-bit index can be
        // looked up even when the GIF table is smaller; for example, bytes 0x12 0x34 0x56 become
        // 0xFF123456. Unused slots stay 0, which the frame builder treats as transparent.
        int nbytes = 3 * ncolors;
        byte[] tab = new byte[nbytes];
        try {
            input.readFully(tab);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int[] tab2 = new int[256];
        int i = 0;
        int j = 0;
        int alpha = 0xFF000000;
        int red = 0, green = 0, blue = 0;
        while (i < ncolors) {
            red = tab[j++] & 0xff;
            green = tab[j++] & 0xff;
            blue = tab[j++] & 0xff;
            tab2[i++] = alpha | (red << 16) | (green << 8) | blue;
        }
        return tab2;
    }

    /**
     * Main file parser. Reads GIF content blocks.
     */
    private void readContents() {
        // read GIF file content blocks
        boolean done = false;
        while (!(done || hasError())) {
            
            switch (readByte()) {

            case 0x21: // Extension
                switch (readByte()) {
                case 0xf9: // graphics control extension
                    readByte(); // block size
                    int packed = readByte(); // packed fields
                    // Disposal is bits 2 to 4 of the packed byte; for example, packed 0x09 gives
                    // 0x08>>2 = 2 (restore to background), and its bit 0 marks transparency.
                    disposal = (packed & 0x1c) >> 2; // disposal method
                    if (disposal == DISPOSAL_UNSPECIFIED) {
                        disposal = 1; // elect to keep old image if discretionary
                    }
                    transparent = (packed & 1) != 0;
                    // The GIF value counts hundredths of a second, so 5 becomes 50.
                    delay = readShort() * 10; // delay in milliseconds
                    transparentIndex = readByte();
                    readByte(); // block terminator
                    break;

                case 0xff: // application extension
                    readBlock();
                    // The first 11 bytes of the application block name the extension; the
                    // NETSCAPE2.0 sub-blocks are read and discarded like the rest.
                    String app = "";
                    for (int i = 0; i < 11; i++) {
                        app += (char) blockBuffer[i];
                    }
                    if (app.equals("NETSCAPE2.0")) {
                        readNetscapeExt();
                    } else {
                        skipBlocks(); // don't care
                    }
                    break;

                default: // uninteresting extension
                    skipBlocks();
                }
                break;

            case 0x2C: // image separator
                frameX = readShort(); // (sub)image position & size
                frameY = readShort();
                frameWidth = readShort();
                frameHeight = readShort();
                int packed = readByte();
                hasLocalTable = (packed & 0x80) != 0; // 1 - local color table flag
                interlaced = (packed & 0x40) != 0; // 2 - interlace flag
                // The low three bits n give 2^(n+1) entries; for example, 7 gives 2<<7 = 256.
                localTableSize = 2 << (packed & 7); // 6-8 - local color table size
                if (hasLocalTable) {
                    // Read table
                    localTable = readColorTable(localTableSize);
                    activeTable = localTable;
                } else {
                    activeTable = globalTable;
                    // When the background index is also the transparent index, bgColor becomes 0,
                    // so clearing this frame's area later writes transparent pixels.
                    if (bgIndex == transparentIndex) {
                        bgColor = 0;
                    }
                }
                if (activeTable == null) {
                    status = 1; // no color table defined
                }
                if (hasError()) {
                    break;
                }
                int save = 0;
                // The transparent slot is zeroed so the copy loop below skips it. The original
                // colour is restored after the frame is built, because the table is shared with
                // later frames.
                if (transparent) {
                    save = activeTable[transparentIndex];
                    activeTable[transparentIndex] = 0; // set transparent color if specified
                }

                // decode pixel data
                int pixLen = frameWidth * frameHeight;
                if (pixels == null || pixels.length < pixLen) {
                    pixels = new byte[pixLen]; // allocate new pixel array
                }

                // LZW codes are at most 12 bits wide, so the tables hold 4096 entries.
                if (prefixTable == null) prefixTable = new short[4096];
                if (suffixTable == null) suffixTable = new byte[4096];
                if (stack == null)       stack = new byte[4097];

                // Initialize GIF data stream decoder.

                int data_size = readByte(); // initial code size
                // Codes below clear stand for themselves; for example, a minimum code size of 2
                // gives clear 4, end 5, first free code 6, and 3-bit codes with mask 7.
                int clear = 1 << data_size; // clear code
                int end_of_information = clear + 1; // end of information
                int available = clear + 2; // next available code
                int old_code = -1; // old code
                int code_size = data_size + 1; // current code size in bits
                int code_mask = (1 << code_size) - 1;
                for (int code = 0; code < clear; code++) {
                    prefixTable[code] = 0;
                    suffixTable[code] = (byte) code;
                }

                // Decode GIF pixel stream
                int bi = 0; // blockIndex
                int pi = 0; // pixel index
                int top = 0; // stack top index
                int first = 0;
                int count = 0;
                int bits = 0;
                int datum = 0;
                // Each pass does one of three things: it adds a byte of input bits, decodes one
                // code onto the stack when the stack is empty, or pops one pixel. A string is
                // pushed last byte first, so popping yields it in order.
                for (int i = 0; i < pixLen;) {
                    if (top == 0) {
                        if (bits < code_size) {
                            // ブロックの最後まで読んだ場合
                            if (count == 0) {
                                count = readBlock();
                                if (count <= 0) {
                                    break;
                                }
                                bi = 0;
                            }
                            // Codes are packed least significant bit first, so each new byte goes
                            // above the bits already held, and codes are taken from the low end.
                            datum
                                    += (blockBuffer[bi] & 0xff) << bits; 
                            bits += 8;
                            bi++;
                            count--;
                            continue;
                        }
                        // Get the next code
                        int code = datum & code_mask;
                        datum >>= code_size; // 右へシフト
                        bits -= code_size; // カウンターを減らす
                        
                        // A code above the next free one cannot be valid, and end of information
                        // closes the image; either way the remaining pixels are zero-filled below.
                        if (code > available || code == end_of_information) {
                            break;
                        }
                        
                        if (code == clear) { // Reset decoder 
                            code_size = data_size + 1;
                            code_mask = (1 << code_size) - 1;
                            available = clear + 2;
                            old_code = -1;
                            continue;
                        }

                        // The first code after a clear is always a literal, so it is output
                        // directly and starts the chain.
                        if (old_code == -1) {
                            stack[top++] = suffixTable[code];
                            old_code = code;
                            first = code;
                            continue;
                        }

                        int in_code = code;

                        // This code is the one about to be defined, so its string is the previous
                        // string plus that string's first byte, which is pushed now.
                        if (code >= available) {
                            stack[top++] = (byte) first;
                            code = old_code;
                        }

                        // Walks the prefix chain, pushing suffix bytes until a root code is
                        // reached.
                        while (code > clear) {
                            stack[top++] = suffixTable[code];
                            code = prefixTable[code];
                        }

                        first = suffixTable[code] & 0xff;

                        // Add a new string to the string table,

                        if (available >= 4096) {
                            break;
                        }

                        stack[top++] = (byte) first;
                        prefixTable[available] = (short) old_code;
                        suffixTable[available] = (byte) first;
                        available++;

                        // Widens codes by one bit when the next free code needs it; for example,
                        // with 3-bit codes, available reaching 8 gives code_size 4 and code_mask
                        // 7+8 = 15.
                        if ((available & code_mask) == 0 && available < 4096) {
                            code_size++;
                            code_mask += available;
                        }

                        old_code = in_code;

                    } // if top == 0

                    // Pop a pixel off the pixel stack.

                    top--;
                    pixels[pi++] = stack[top]; // Pop a value on the stack
                    i++;
                } // while decoding

                for (int i = pi; i < pixLen; i++) {
                    pixels[i] = 0; // clear missing pixels
                }
                
                // Consumes the remaining data sub-blocks through the zero-length terminator, so
                // the next tag byte is read in step.
                skipBlocks();
                if (hasError()) {
                    break;
                }

                frameCount++;

                // (new frame for each frame)
                frameImage = Image.createImage(width, height);

                // Each output frame covers the whole logical screen and starts as all 0, unless
                // the previous disposal copies in an earlier image.
                int[] dest = new int[width * height];

                // Disposal 1 uses the previous frame as the base. Disposal 2 does the same, then
                // clears that frame's rectangle to the old background, or to 0 when this frame is
                // transparent. Disposal 3 goes back one frame further: when the third frame is
                // built, frameCount is 3, n is 1, and frame 0 becomes the base.
                if (prevDisposal > DISPOSAL_UNSPECIFIED) {
                    if (prevDisposal == DISPOSAL_PREVIOUS) {
                        int n = (frameCount - 2);
                        if (n > 0) {
                            prevImage = getFrame(n - 1);
                        } else {
                            prevImage = null;
                        }
                    }

                    if (prevImage != null) {
                        prevImage.getRGB(dest, 0, width, 0, 0, width, height);
                        if ( prevDisposal == DISPOSAL_BGCOLOR ) {
                            int c = 0;
                            if (!transparent) {
                                c = prevBgColor;
                            }
                            for (int i = 0; i < prevHeight; i++) {
                                // Clears the previous frame's rectangle row by row; rows are width
                                // pixels apart in dest.
                                int n1 = (prevY + i) * width + prevX;
                                int n2 = n1 + prevWidth;
                                for (int k = n1; k < n2; k++) {
                                    dest[k] = c;
                                }
                            }
                        }
                    }
                }

                int pass = 1;
                int inc = 8;
                int iline = 0;
                for (int i = 0; i < frameHeight; i++) {
                    int line = i;
                    if (interlaced) {
                        if (iline >= frameHeight) {
                            pass++;
                            switch (pass) {
                            case 2:
                                iline = 4;
                                break;
                            case 3:
                                iline = 2;
                                inc = 4;
                                break;
                            case 4:
                                iline = 1;
                                inc = 2;
                                break;
                            default:
                                break;
                            }
                        }
                        line = iline;
                        iline += inc;
                    }
                    line += frameY;
                    if (line < height) {
                        int k = line * width;
                        int dx = k + frameX; // start of line in dest
                        int dlim = dx + frameWidth; // end of dest line
                        // Clips the row at the canvas's right edge, so a frame that overhangs does
                        // not spill into the next row.
                        if ((k + width) < dlim) {
                            dlim = k + width; // past dest edge
                        }
                        int sx = i * frameWidth; // start of line in source
                        while (dx < dlim) {
                            // map color and insert in destination
                            int index = pixels[sx++] & 0xff;
                            int c = activeTable[index];
                            // A 0 entry, whether the transparent slot or an unset slot, leaves the
                            // base pixel in place.
                            if (c != 0) {
                                dest[dx] = c;
                            }
                            dx++;
                        }
                    }
                }
                frameImage = Image.createRGBImage(dest, this.width, this.height, false);

                frames.addElement(new Frame(frameImage, delay)); // add image to frame list

                if (transparent) {
                    activeTable[transparentIndex] = save;
                }
                // Records this frame's disposal, area and background for building the next frame,
                // then resets the per-image extension values so a following image with no graphics
                // control extension gets defaults.
                prevDisposal = disposal;
                prevX = frameX;
                prevY = frameY;
                prevWidth = frameWidth;
                prevHeight = frameHeight;
                prevImage = frameImage;
                prevBgColor = bgColor;
                disposal = DISPOSAL_UNSPECIFIED;
                transparent = false;
                delay = 0;
                localTable = null;
                break;

            case 0x3b: // ターミネータ
                done = true;
                break;

            case 0x00: // 読み飛ばす
                break;
            // Any other tag, including -1 at end of stream, is a format error.
            default:
                status = 1;
            }
        }
    }

    /**
     * Reads a GIF header.
     */
    private void readHeader() {
        // Only the "GIF" prefix of the 6-byte signature is checked; the version letters are not.
        String id = "";
        for (int i = 0; i < 6; i++) {
            id += (char) readByte();
        }
        if (!id.startsWith("GIF")) {
            status = 1;
            return;
        }

        // Logical screen size, which every output frame uses.
        width = readShort();
        height = readShort();

        int packed = readByte();
        hasGlobalTable = (packed & 0x80) != 0; // 1   : global color table flag
        globalTableSize = 2 << (packed & 7); // 2- 8 : global color table size
        bgIndex = readByte(); // background color index (subscript)
        readByte(); // pixel aspect ratio

        if (hasGlobalTable) {
            if (!hasError()) {
                globalTable = readColorTable(globalTableSize);
                bgColor = globalTable[bgIndex];
            }
        }
    }

    /**
     * Skips the blocks of the Netscape extension.
     */
    private void readNetscapeExt() {
        // The sub-blocks are read and discarded, so the extension's settings play no part in
        // decoding.
        do {
            readBlock();
        } while (blockSize > 0 && !hasError());
    }

    /**
     * GIF stores 16-bit values little-endian: bytes 0x40 0x01 give 0x0140 = 320.
     */
    private int readShort() {
        return readByte() | (readByte() << 8);
    }

    /**
     * Skips variable length blocks up to and including next zero length block.
     */
    private void skipBlocks() {
        do {
            readBlock();
        } while (blockSize > 0 && !hasError());
    }
}
