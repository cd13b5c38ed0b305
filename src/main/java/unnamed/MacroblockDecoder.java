/*
 * Decodes the macroblock layer of a block-based video bitstream: headers, motion vectors and
 * quantized DCT coefficients are read from a BitReader2 into MacroblockState objects. Intra
 * macroblocks go through readMacroblockHeader and then decodeResiduals, which predicts DC and AC
 * values from neighbouring blocks before dequantizing. decodeInterMacroblock handles the
 * single-reference path and decodeMotionBlock the forward, backward and direct-vector path; both
 * end in readBlockResiduals or decodeResiduals. Every coefficient read goes through
 * readCoefficientToken, which packs last, run and level into one int. FrameHeader2 carries state
 * shared between calls: the running quantizer h.quant is changed by headers and copied into each
 * block, and neighbour blocks must already be decoded because they supply predictors.
 */
package unnamed;

import java.util.Arrays;

final class MacroblockDecoder {
    /**
     * Maps a 2-bit quantizer-change code to its step: code 0 gives -1, 1 gives -2, 2 gives +1 and
     * 3 gives +2, so bits 11 raise a quantizer of 10 to 12.
     */
    private static final int[] stepDeltas = new int[] { -1, -2, 1, 2 };
    /**
     * Two lookup tables, selected by readCoefficientToken's inter flag, each with one entry for
     * every 12-bit value the reader can peek. An entry holds code length, last flag, run and level
     * in that order, and a level of 0 marks a pattern that begins no valid code.
     */
    private static final byte[][][] codeTable = new byte[2][4096][4];

    /*
     * Expands the coefficient codes into lookup tables indexed by the next 12 bits.
     */

    static {
        // Level 0 is set everywhere first because readCoefficientToken treats level 0 as "no code
        // starts here".
        for (int dm = 0; dm < 2; dm++) {
            for (int i = 0; i < 4096; i++) {
                codeTable[dm][i][3] = 0;
            }
        }

        // Each row of Tables.coefficientCodes holds prefix bits, prefix length, last, run and
        // level in columns 0 to 4; every 12-bit index that starts with the prefix gets the same
        // entry.
        for (int dm = 0; dm < 2; dm++) {
            for (int i = 0; i < 102; i++) {
                int len = Tables.coefficientCodes[dm][i][1];
                int last = Tables.coefficientCodes[dm][i][2];
                int run = Tables.coefficientCodes[dm][i][3];
                int level = Tables.coefficientCodes[dm][i][4];
                int prefix = Tables.coefficientCodes[dm][i][0];
                // The table index is 12 bits wide, so the code length must be at most 12; the
                // remaining ntrail bits belong to whatever follows and may take any value.
                int ntrail = 12 - len;

                // For example, a 4-bit prefix 0110 leaves 8 trailing bits, so all 256 indices
                // 0x600 to 0x6FF receive this entry. If two prefixes overlap, the later row
                // overwrites the earlier one.
                for (int j = 0; j < (1 << ntrail); j++) {
                    int idx = (prefix << ntrail) | j;

                    codeTable[dm][idx][0] = (byte) len;
                    codeTable[dm][idx][1] = (byte) last;
                    codeTable[dm][idx][2] = (byte) run;
                    codeTable[dm][idx][3] = (byte) level;
                }
            }
        }
    }

    /**
     * Reads the 4-bit pattern that callers shift into bits 5 to 2 of block.cbp; the next 6 bits
     * select a table row giving the pattern and the code length to consume.
     */
    private static int readDcDelta(BitReader2 ld, boolean luma) {
        int bits = ld.showBits(6);
        ld.skipBits(Tables.cbpyTable[bits][1]);

        int dc_diff = Tables.cbpyTable[bits][0];
        // When luma is false the pattern is inverted, so a table value of 6 becomes 9;
        // decodeInterMacroblock passes false for its non-intra types.
        return luma ? dc_diff : 15 - dc_diff;
    }

    /**
     * Reads DCT coefficients from the bitstream and dequantizes the values.
     */
    private static void readCoefficients(BitReader2 ld, short[] dct_block, int dm, int qp) {
        int last;
        int n = 0;
        // dm selects only the scan order here; readBlockResiduals passes 2 when alternate scan is
        // on and 0 otherwise.
        short[] alt_scan = Tables.scanTables[dm];

        // Non-matrix dequantization: magnitude becomes |level| * 2qp + delta, with delta equal to
        // qp when qp is odd and qp - 1 when it is even. With qp 5, a level of 3 gives 3 * 10 + 5 =
        // 35 and -3 gives -35; with qp 4, a level of 1 gives 8 + 3 = 11.
        int qscale = qp << 1;
        int delta = (qp & 1) != 0 ? qp : qp - 1;

        do {
            last = readCoefficientToken(ld, false);
            short level = (short) last;

            // In this loop, n is the index of the coefficient that we're at.
            // Add the number of leading zeros (run) to skip to the coefficient
            // specified by the run/level pair.
            n += runOf(last);
            // Catches any n outside 0 to 63. A lookup miss in readCoefficientToken returns run 64,
            // so it always ends the loop here as well.
            if ((n & ~63) != 0) {
                ErrorLog.report("invalid run or index");
                break;
            }

            if (level < 0) {
                int value = level * qscale - delta;
                // Negative results are clamped at -2048 and positive ones at 2047, which keeps the
                // value within 12-bit signed range.
                dct_block[alt_scan[n]] = (short) (value >= -2048 ? value : -2048);
            } else {
                int value = level * qscale + delta;
                dct_block[alt_scan[n]] = (short) (value <= 2047 ? value : 2047);
            }

            n++;
        } while ((last >> 24) == 0);
    }

    /**
     * Reads DCT coefficients from the bitstream, dequantizes them with the
     * given matrix, clamps the values into the valid range and toggles the
     * last coefficient when the sum of all coefficients is even.
     */
    private static void readDequantizedBlock(BitReader2 ld, short[] dct_block, int dm, int qp, short[] dequant_matrix) {
        int last;
        int n = 0;
        // Accumulates, through XOR, the low bit of the sum of all written coefficients; positions
        // never written are already zero, because readBlockResiduals fills the block first.
        int parity_sum = 0;
        short[] alt_scan = Tables.scanTables[dm];

        do {
            last = readCoefficientToken(ld, false);
            short level = (short) last;

            n += runOf(last);

            if ((n & ~63) != 0) {
                ErrorLog.report("invalid run or index");
                break;
            }

            if (level < 0) {
                // Matrix dequantization: (2|level| + 1) * weight * qp / 16, rounded down. A level
                // of 2 with weight 16 and qp 4 gives 5 * 16 * 4 = 320, shifted right by 4 gives
                // 20.
                int value = (2 * -level + 1) * dequant_matrix[alt_scan[n]] * qp >> 4;
                // The sign is applied after clamping the magnitude, so negatives may reach -2048
                // while positives stop at 2047.
                dct_block[alt_scan[n]] = (short) (value <= 2048 ? -value : -2048);
            } else {
                int value = (2 * level + 1) * dequant_matrix[alt_scan[n]] * qp >> 4;
                dct_block[alt_scan[n]] = (short) (value <= 2047 ? value : 2047);
            }

            // Reads back the stored, already clamped value, so the parity reflects what the block
            // actually holds.
            parity_sum ^= dct_block[alt_scan[n]];

            n++;
        } while ((last >> 24) == 0);

        // Flipping bit 0 of position 63 changes the block's total by exactly one, which makes the
        // sum odd.
        if ((parity_sum & 1) == 0) {
            dct_block[63] ^= 1;
        }
    }

    /**
     * Layout: last in bits 24 to 31, run in bits 16 to 23 and level as a signed 16-bit value in
     * the low half. packCode(-3, 5, 1) gives 0x0105FFFD; casting to short recovers -3, runOf gives
     * 5 and shifting right by 24 gives 1.
     */
    private static int packCode(int level, int run, int last) {
        return ((last & 0xFF) << 24) | ((run & 0xFF) << 16) | (level & 0xFFFF);
    }

    /**
     * The 0xFF mask keeps run 64, used for invalid codes, intact so that callers' range checks see
     * it.
     */
    private static int runOf(int token) {
        return (token >> 16) & 0xFF;
    }

    /**
     * Reads one coefficient code and returns its level, run and last flag
     * packed into one int.
     */
    private static int readCoefficientToken(BitReader2 ld, boolean inter) {
        short level;
        byte run;
        byte last;
        int code;
        byte[] table;
        int sign;
        // Table 0 serves intra reads and table 1 inter reads; the same dm also indexes the escape
        // tables maxLevel and maxRun.
        int dm = inter ? 1 : 0;

        // The 7-bit value 3 (0000011) is the escape prefix; any other value is decoded directly
        // from the table.
        if (ld.showBits(7) != 3) {
            table = codeTable[dm][ld.showBits(12)];
            level = table[3];

            if (level == 0) {
                return packCode(0, 64, 1); // no valid code
            }

            last = table[1];
            run = table[2];

            // The code is consumed first and then one sign bit; a set bit makes the level
            // negative.
            ld.skipBits(table[0]);
            sign = ld.readBit() ? -level : level;

            return packCode(sign, run, last);
        }

        // ESCAPE
        ld.skipBits(7);
        // After the escape prefix, a leading 0 bit (code 0 or 1) selects a level offset and
        // consumes one bit, 10 (code 2) selects a run offset and consumes two, and 11 (code 3)
        // selects the fixed-length form.
        code = ld.showBits(2);

        if (code < 3) {
            ld.skipBits(code == 2 ? 2 : 1);

            table = codeTable[dm][ld.showBits(12)];
            level = table[3];

            if (level == 0) {
                return packCode(0, 64, 1); // no valid code
            }

            last = table[1];
            run = table[2];
            int escape = table[0];

            ld.skipBits(escape);

            if (code < 2) {
                // The offset is looked up with the level still unsigned, before the sign bit is
                // read; for example, a table level of 2 plus a maximum level of 12 gives 14.
                level += Tables.maxLevel[dm][last][run];
            } else {
                // The run is pushed past the longest run the table can code for this last and
                // level, so a table run of 0 with maximum run 8 becomes 9.
                run += (Tables.maxRun[dm][last][level] + 1);
            }

            sign = ld.readBit() ? -level : level;
            return packCode(sign, run, last);
        }

        // The fixed-length form is 1 bit last, 6 bits run, a marker bit, a 12-bit two's-complement
        // level and another marker bit.
        ld.skipBits(2);
        last = (byte) ld.getBit();
        run = (byte) ld.getBits(6);
        ld.skipBits(1);
        // Shifting left 20 and then arithmetically right 20 sign-extends the 12-bit field: 0xFFE
        // becomes -2, while 0x005 stays 5.
        level = (short) ((ld.getBits(12) << 20) >> 20);
        ld.skipBits(1);

        return packCode(level, run, last);
    }

    private static int readMotionComponent(BitReader2 ld, int fcode) {
        int code, diff, delta;
        // half is the scale between magnitude steps and needs fcode of at least 1; for fcode 3 it
        // is 4.
        int half = 1 << (fcode - 1);
        int[] table;

        // A single 1 bit codes a difference of zero.
        if (ld.readBit()) {
            code = 0;
        } else {
            code = ld.showBits(12);

            // The peeked 12 bits are split by their leading zeros into three tables: values of 512
            // or more use the top 4 bits (2 to 15), values from 128 use the top 10 bits (32 to
            // 127), and values from 4 use all 12. Each table gives the signed code and its length.
            if (code >= 512) {
                code >>= 8;
                table = Tables.mvTableLarge[code - 2];
                ld.skipBits(table[1]);
                code = table[0];
            } else if (code >= 128) {
                code >>= 2;
                table = Tables.mvTableMedium[code - 32];
                ld.skipBits(table[1]);
                code = table[0];
            } else if (code >= 4) {
                table = Tables.mvTableSmall[code - 4];
                ld.skipBits(table[1]);
                code = table[0];
            } else {
                // Error
                code = 0;
            }
        }

        // With fcode 1 the code is the difference itself, and no residual bits follow.
        if (half == 1 || code == 0) {
            return code;
        }

        diff = ld.getBits(fcode - 1);
        // Example with fcode 3: code -2 and residual bits 01 give (2 - 1) * 4 + 1 + 1 = 6,
        // returned as -6.
        delta = (Math.abs(code) - 1) * half + diff + 1;

        return (code < 0) ? -delta : delta;
    }

    /**
     * Parses a resynchronization header, updating fields of h along the way, and returns the
     * macroblock address where the new packet starts. The three flags decide whether a
     * DC-threshold code and the forward and backward fcodes are present.
     */
    static int readBlockHeader(BitReader2 ld, FrameHeader2 h, int startcode, boolean fstore_flag, boolean fttype_flag, boolean newtab_flag) {
        int tmp, enc = 0, struct_bits;
        boolean cbpy;

        // The marker spans 17 + startcode bits after byte alignment; readMacroblockHeader passes
        // 0.
        struct_bits = 17 + startcode;

        // Address width is just enough bits to hold the highest macroblock index, mbWidth *
        // mbHeight - 1.
        int macroblock_address_increment = IntMath.log2(h.mbWidth * h.mbHeight - 1) + 1;

        ld.byteAlign();
        ld.skipBits(struct_bits);

        if (h.shape != 0) {
            enc = ld.readBit() ? 1 : 0;

            // When enc is set and spriteMode is not 1, four 13-bit fields each followed by a
            // marker bit are present, 56 bits in all, and all of them are skipped.
            if (enc != 0 && h.spriteMode != 1) {
                ld.skipBits(13);
                ld.skipBits(1);
                ld.skipBits(13);
                ld.skipBits(1);
                ld.skipBits(13);
                ld.skipBits(1);
                ld.skipBits(13);
                ld.skipBits(1);
            }
        }

        int address = ld.getBits(macroblock_address_increment);

        if (h.shape != 2) {
            // Updates the frame's running quantizer, which later macroblock headers adjust and
            // copy into each block.
            h.quant = ld.getBits(h.quantPrecision);
        }

        // The extension flag is an explicit bit only when shape is 0; otherwise it reuses enc.
        cbpy = h.shape == 0 ? ld.readBit() : enc != 0;

        if (cbpy) {
            // Consumes a run of 1 bits and the 0 that ends it; the count is discarded.
            while (ld.readBit()) {
            }

            ld.skipBits(1);

            if (h.timeIncrementBits != 0) {
                ld.getBits(h.timeIncrementBits);
            }

            ld.skipBits(1);
            // The 2-bit type decides which of the following optional fields are present.
            int motion_type = ld.getBits(2);

            if (h.shape != 0) {
                ld.skipBits(1);
                if (motion_type != 0) {
                    ld.skipBits(1);
                }
            }

            if (h.shape != 2) {
                if (newtab_flag) {
                    // Three bits index the DC-threshold table; decodeResiduals compares each
                    // block's quant against the result.
                    h.intraDcThreshold = Tables.intraDcThresholds[ld.getBits(3)];
                }

                if (h.spriteMode == 2 && motion_type == 3) {
                    // the sprite trajectory is not read
                    int warping_points = h.warpingPoints;
                }

                if (h.reducedResolution && h.shape == 0 && (motion_type == 1 || motion_type == 0)) {
                    ld.skipBits(1);
                }

                if (motion_type != 0 && fstore_flag) {
                    h.forwardFcode = ld.getBits(3);
                }

                if (motion_type == 2 && fttype_flag) {
                    h.backwardFcode = ld.getBits(3);
                }
            }
        }

        // These fields are read only to keep the reader aligned, each at most 15 bits wide; the
        // second one is present only when its flag bit is set.
        if (h.newPred) {
            tmp = Math.min(h.timeIncrementBits + 3, 15);

            ld.getBits(tmp);

            if (ld.readBit()) {
                tmp = Math.min(h.timeIncrementBits + 3, 15);
                ld.getBits(tmp);
            }

            ld.skipBits(1);
        }

        return address;
    }

    /**
     * Peeks, without consuming any bits, whether stuffing up to the next byte boundary is followed
     * by a start code of 17 + code_bits bits.
     */
    static boolean hasStartCode(BitReader2 ld, int code_bits) {
        // Stuffing fills the rest of the current byte, or a whole byte when already aligned: 3
        // bits at bit offset 5, 8 bits at offset 0.
        int fill_bits = (ld.bitPosition & 7) > 0 ? (8 - (ld.bitPosition & 7)) : 8;
        int sc = ld.peekBits(code_bits + 17 + fill_bits);

        // Stuffing must read 0 followed by ones, such as 011 for three bits or 01111111 for eight.
        int mark = (1 << (fill_bits - 1)) - 1;
        int trailer = (1 << (code_bits + 17)) - 1;

        if ((sc >> (17 + code_bits)) != mark) {
            return false;
        }

        // The code must be all zeros except for a final 1, so with code_bits 0 the low 17 bits
        // must equal 1.
        return (sc & trailer) == 1;
    }

    static void readMacroblockHeader(BitReader2 ld, FrameHeader2 h, MacroblockState block) {
        // Each 9-bit 000000001 pattern is stuffing and is skipped until a real code follows.
        while (ld.showBits(9) == 0x0001) {
            // macroblock stuffing codes
            ld.skipBits(9);
        }

        // resync marker starts a new packet
        if (hasStartCode(ld, 0)) {
            // A new packet resets sliceStart, which decodeResiduals uses to keep prediction inside
            // the packet; for example, address 50 in a frame 22 macroblocks wide gives x 6 and y
            // 2.
            block.sliceStart = readBlockHeader(ld, h, 0, false, false, true);
            block.x = block.sliceStart % h.mbWidth;
            block.y = block.sliceStart / h.mbWidth;
        }

        // The top 6 of the 9 peeked bits index the table, whose row gives the packed info and the
        // number of bits to consume.
        int macroblock_type = ld.showBits(9) >> 3;

        ld.skipBits(Tables.mcbpcIntraTable[macroblock_type][1]);

        int mb_info = Tables.mcbpcIntraTable[macroblock_type][0];
        // Bits 0 to 2 of the info hold the macroblock type and bits 4 and up the two low cbp bits,
        // which cover blocks 4 and 5.
        block.mbType = mb_info & 7;
        int cbp = mb_info >>> 4;

        block.acPred = ld.readBit();
        // The order matters: the AC-prediction bit comes before the luma pattern, and the pattern
        // fills cbp bits 5 to 2 for blocks 0 to 3.
        block.cbp = (readDcDelta(ld, true) << 2) | cbp;

        if (block.mbType == 4) {
            // Type 4 carries a quantizer change; the result is clamped to 1 to 31 and written back
            // to h, so it carries over to following macroblocks.
            h.quant += stepDeltas[ld.getBits(2)];
            if (h.quant > 31) {
                h.quant = 31;
            } else if (h.quant <= 0) {
                h.quant = 1;
            }
        }

        block.quant = h.quant;

        // The vectors are zeroed so that inter neighbours using this block as a predictor see zero
        // motion.
        block.mvs[0].x = block.mvs[0].y = 0;
        block.mvs[1].x = block.mvs[1].y = 0;
        block.mvs[2].x = block.mvs[2].y = 0;
        block.mvs[3].x = block.mvs[3].y = 0;

        if (h.interlaced) {
            block.fieldDct = ld.readBit();
        }
    }

    static void decodeResiduals(BitReader2 ld, FrameHeader2 h, MacroblockState block, MacroblockState top_block, MacroblockState left_block, MacroblockState top_left_block) {
        int mbx, mby;
        int start_index;
        int dct_dc_size;
        int addr;
        int dc_dct_residual;
        short[] matrix;

        mbx = block.x;
        mby = block.y;
        // addr is this macroblock's raster index, which is compared with sliceStart to tell
        // whether a neighbour belongs to the same packet.
        addr = mby * h.mbWidth + mbx;

        for (int n = 0; n < 6; n++) {
            // The block is cleared because the coefficient loop writes only nonzero positions.
            Arrays.fill(block.coefficients[n], (short) 0);
            short[] border_top = Tables.emptyPrediction;
            short[] border_left = Tables.emptyPrediction;
            short[] border_top_left = Tables.emptyPrediction;
            MacroblockState top_macroblock = null;
            MacroblockState top_left_macroblock = null;
            MacroblockState left_macroblock = null;

            // If a neighbour is unusable, its quantizer defaults to the current one, and its
            // borders default to Tables.emptyPrediction.
            int left_qp = block.quant;
            int top_qp = block.quant;

            int qp = block.quant;
            boolean luma = (n < 4);

            int dc_scalar;

            // The DC scale depends on qp and plane. For qp under 5 it is 8; luma uses 2qp up to 8,
            // qp + 8 up to 24 and 2qp - 16 above; chroma uses (qp + 13) / 2 up to 24 and qp - 6
            // above. qp 10 gives 18 for luma and 11 for chroma.
            if (qp < 5) {
                dc_scalar = 8;
            } else if (qp < 25 && !luma) {
                dc_scalar = (qp + 13) / 2;
            } else if (qp < 9) {
                dc_scalar = 2 * qp;
            } else if (qp < 25) {
                dc_scalar = qp + 8;
            } else if (luma) {
                dc_scalar = 2 * qp - 16;
            } else {
                dc_scalar = qp - 6;
            }

            short[] prediction = block.prediction;

            // A neighbour is used only if it lies inside the frame and the current packet and has
            // type 3 or 4, the types whose first row and column are stored in acdcValues.
            if (mbx != 0 && addr >= block.sliceStart + 1 && (left_block.mbType == 3 || left_block.mbType == 4)) {
                left_macroblock = left_block;
                left_qp = left_macroblock.quant;
            }

            // The top neighbour must be at least one full row after the packet start, so blocks in
            // a packet's first row never predict from above.
            if (addr >= block.sliceStart + h.mbWidth && (top_block.mbType == 3 || top_block.mbType == 4)) {
                top_macroblock = top_block;
                top_qp = top_macroblock.quant;
            }

            if (mbx != 0 && addr >= block.sliceStart + h.mbWidth + 1 && (top_left_block.mbType == 3 || top_left_block.mbType == 4)) {
                top_left_macroblock = top_left_block;
            }

            // At the top of each iteration dst points to this macroblock's block 0 values; cases 1
            // to 3 use it as an in-macroblock neighbour before dst is reassigned to coefficients.
            short[] dst = block.acdcValues[0];

            switch (n) {
            case 0:
                if (left_macroblock != null) {
                    border_left = left_block.acdcValues[1];
                }

                if (top_macroblock != null) {
                    border_top = top_block.acdcValues[2];
                }

                if (top_left_macroblock != null) {
                    border_top_left = top_left_block.acdcValues[3];
                }
                break;

            // Luma blocks are laid out 0 1 over 2 3. Block 1 takes block 0 as its left neighbour,
            // and the top macroblock's blocks 3 and 2 as its top and top-left neighbours.
            case 1:
                border_left = dst;
                left_qp = qp;

                if (top_macroblock != null) {
                    border_top = top_block.acdcValues[3];
                    border_top_left = top_block.acdcValues[2];
                }

                break;

            // Block 2 takes its top from block 0, and its left and top-left from the left
            // macroblock's blocks 3 and 1.
            case 2:
                if (left_macroblock != null) {
                    border_left = left_block.acdcValues[3];
                    border_top_left = left_block.acdcValues[1];
                }

                border_top = dst;
                top_qp = qp;
                break;

            // Block 3 uses only blocks 2, 1 and 0 of its own macroblock, which must have been
            // filled in earlier iterations.
            case 3:
                border_left = block.acdcValues[2];
                left_qp = qp;

                border_top = block.acdcValues[1];
                top_qp = qp;

                border_top_left = dst;

                break;

            // Chroma blocks 4 and 5 have one block per macroblock, so each takes the same index
            // from its neighbours.
            case 4:
                if (left_macroblock != null) {
                    border_left = left_block.acdcValues[4];
                }

                if (top_macroblock != null) {
                    border_top = top_block.acdcValues[4];
                }

                if (top_left_macroblock != null) {
                    border_top_left = top_left_block.acdcValues[4];
                }
                break;

            case 5:
                if (left_macroblock != null) {
                    border_left = left_block.acdcValues[5];
                }

                if (top_macroblock != null) {
                    border_top = top_block.acdcValues[5];
                }

                if (top_left_macroblock != null) {
                    border_top_left = top_left_block.acdcValues[5];
                }
                break;
            }

            // If the DC values change less between left and top-left than between top-left and
            // top, prediction comes from the top block (direction 1); otherwise it comes from the
            // left block (direction 2).
            if (IntMath.abs(border_left[0] - border_top_left[0]) < IntMath.abs(border_top_left[0] - border_top[0])) {

                block.predictionDirection[n] = 1;
                // The stored DC is already scaled by dc_scalar, so it is divided back with
                // rounding away from zero: 100 with scale 8 gives 104 / 8 = 13, and -100 gives
                // -13.
                prediction[0] = (short) (border_top[0] > 0
                            ? (border_top[0] + (dc_scalar >>> 1)) / dc_scalar
                            : (border_top[0] - (dc_scalar >>> 1)) / dc_scalar);

                for (int j = 1; j < 8; j++) {
                    // Row values are stored unscaled, so they are rescaled by the ratio of
                    // quantizers with rounding: 3 stored at qp 10 and read at qp 5 gives (30 + 2)
                    // / 5 = 6.
                    int t = border_top[j] * top_qp;

                    prediction[j] = border_top[j] != 0
                            ? (short) (t > 0
                                    ? (t + (qp >>> 1)) / qp
                                    : (t - (qp >>> 1)) / qp)
                            : 0;
                }
            } else {

                block.predictionDirection[n] = 2;
                prediction[0] = (short) (border_left[0] > 0
                            ? (border_left[0] + (dc_scalar >>> 1)) / dc_scalar
                            : (border_left[0] - (dc_scalar >>> 1)) / dc_scalar);

                for (int j = 1; j < 8; j++) {
                    // Column values are kept at indices 8 to 14 of the border array.
                    int t = border_left[j + 7] * left_qp;
                    prediction[j] = border_left[j + 7] != 0
                            ? (short) (t > 0
                                    ? (t + (qp >>> 1)) / qp
                                    : (t - (qp >>> 1)) / qp)
                            : 0;
                }
            }

            // Without AC prediction the direction is reset to 0, but prediction[0] is still added
            // below, so DC is always predicted.
            if (!block.acPred) {
                block.predictionDirection[n] = 0;
            }

            // Below the threshold the DC is coded separately, and the AC loop then starts at
            // position 1.
            if (block.quant < h.intraDcThreshold) {

                if (n < 4) {
                    boolean found = false;
                    dct_dc_size = ld.showBits(11);

                    // A code of j - 1 zeros followed by a 1 gives size j + 1. For example, bits
                    // 00000001 followed by three more bits match at j = 8, consume 8 bits and give
                    // size 9.
                    for (int j = 11; j > 3; j--) {
                        if (dct_dc_size == 1) {
                            ld.skipBits(j);
                            dct_dc_size = j + 1;
                            found = true;
                            break;
                        }

                        dct_dc_size >>= 1;
                    }

                    if (!found) {
                        // Shorter codes are decoded from a table indexed by the 3 bits left after
                        // eight shifts.
                        ld.skipBits(Tables.dcLumaSizeTable[dct_dc_size][1]);
                        dct_dc_size = Tables.dcLumaSizeTable[dct_dc_size][0];
                    }
                } else {
                    boolean found = false;
                    dct_dc_size = ld.showBits(12);

                    // For chroma, j - 1 zeros followed by a 1 gives size j; 001 gives 3.
                    for (int j = 12; j > 2; j--) {
                        if (dct_dc_size == 1) {
                            ld.skipBits(j);
                            dct_dc_size = j;
                            found = true;
                            break;
                        }

                        dct_dc_size >>= 1;
                    }

                    if (!found) {
                        // Otherwise two fresh bits give the size directly: 11 gives 0, 10 gives 1
                        // and 01 gives 2.
                        dct_dc_size = 3 - ld.getBits(2);
                    }
                }

                if (dct_dc_size != 0) {
                    dc_dct_residual = ld.getBits(dct_dc_size);

                    // A leading 0 bit marks a negative value, which is recovered by inverting all
                    // bits: with size 3, 010 gives -(2 ^ 7) = -5, while 110 stays 6.
                    if (dc_dct_residual >> (dct_dc_size - 1) == 0) {
                        dc_dct_residual = -1 * (dc_dct_residual ^ ((1 << dct_dc_size) - 1));
                    }

                    short s = (short) dc_dct_residual;

                    // Sizes over 8 are followed by a marker bit.
                    if (dct_dc_size > 8) {
                        ld.skipBits(1);
                    }

                    dst = block.coefficients[n];
                    dst[0] = s;
                } else {
                    block.coefficients[n][0] = 0;
                }

                start_index = 1;
            } else {
                start_index = 0;
            }

            // Bit 5 - n of cbp says whether block n has coded coefficients, so 0b100001 codes
            // blocks 0 and 5.
            if ((block.cbp & (1 << (5 - n))) != 0) {
                dst = block.coefficients[n];
                // The prediction direction also picks the scan order, unless alternate scan is on.
                matrix = Tables.scanTables[h.alternateScan ? 2 : block.predictionDirection[n]];

                int last;
                int level;
                int i = start_index;

                do {
                    last = readCoefficientToken(ld, true);
                    level = (short) last;

                    // `i` is the index of the coefficient that we're at.
                    // The run specifies the number of coefficients to skip
                    // (or number of leading zeros) specified by the run/level
                    // pair.
                    i += runOf(last);
                    if ((i & ~63) != 0) {
                        ErrorLog.report("invalid run or index");
                        break;
                    }

                    // Levels are stored undequantized in this step, because prediction is added to
                    // quantized values before scaling.
                    dst[matrix[i]] = (short) level;

                    if (level < -2047 || level > 2047) {
                        ErrorLog.report("intra_overflow: " + String.valueOf(level));
                    }

                    i++;
                } while ((last >> 24) == 0);
            }

            // Add the prediction and keep the first row and column for later prediction
            {
                int idx = h.version;

                MacroblockState bl = block;
                dst = block.coefficients[n];
                byte dir = (byte) bl.predictionDirection[n];
                short[] recon_block = bl.acdcValues[n];

                dst[0] += bl.prediction[0];
                // The border copy keeps DC multiplied by dc_scalar and AC unscaled, matching how
                // the prediction code above reads them back.
                recon_block[0] = (short) (dst[0] * dc_scalar);

                // The DC copy is clamped to -2048 to 2047 only when h.version is 0 or greater than
                // 34.
                if (idx == 0 || idx > 34) {
                    recon_block[0] = (recon_block[0] < -2048) ? -2048
                                : (recon_block[0] > 2047) ? 2047
                                : recon_block[0];
                }

                // Prediction is added to the first row (positions 1 to 7) for direction 1 or the
                // first column (8, 16 and on to 56) for direction 2. The row and column are saved
                // either way, as neighbours of later blocks.
                if (dir == 1) {
                    for (int j = 1; j < 8; j++) {
                        dst[j] += bl.prediction[j];
                        recon_block[j] = dst[j];
                        recon_block[j + 7] = dst[j << 3];
                    }
                } else if (dir == 2) {
                    for (int j = 1; j < 8; j++) {
                        dst[j << 3] += bl.prediction[j];
                        recon_block[j + 7] = dst[j << 3];
                        recon_block[j] = dst[j];
                    }
                } else {
                    for (int j = 1; j < 8; j++) {
                        recon_block[j] = dst[j];
                        recon_block[j + 7] = dst[j << 3];
                    }
                }
            }

            // Dequantization
            if (!h.mpegQuant) {
                // Same non-matrix rule as readCoefficients, except that DC is scaled by dc_scalar:
                // qp 5 turns level 3 into 35.
                dst = block.coefficients[n];

                qp = block.quant;
                int qs = dc_scalar;

                int qscale = qp << 1;
                int sign_bias = (qp & 1) != 0 ? qp : (qp - 1);

                // DC is scaled by dc_scalar and clamped, the same way in both dequantization
                // branches.
                dst[0] = (short) IntMath.clamp(dst[0] * qs, -2048, 2047);

                for (int i = 1; i < 64; i++) {
                    short level;
                    int intermediate_coef;

                    level = dst[i];

                    if (level == 0) {
                        dst[i] = 0;
                    } else if (level < 0) {
                        intermediate_coef = qscale * (-level) + sign_bias;
                        dst[i] = (short) (intermediate_coef <= 2048 ? -intermediate_coef : -2048);
                    } else {
                        intermediate_coef = qscale * level + sign_bias;
                        dst[i] = (short) (intermediate_coef <= 2047 ? intermediate_coef : 2047);
                    }
                }
            } else {
                dst = block.coefficients[n];

                qp = block.quant;
                int qs = dc_scalar;

                dst[0] = (short) IntMath.clamp(dst[0] * qs, -2048, 2047);

                for (int i = 1; i < 64; i++) {
                    if (dst[i] == 0) {
                        dst[i] = 0;
                    } else if (dst[i] < 0) {
                        // The intra matrix is indexed by raster position: level 2 with weight 16
                        // at qp 4 gives 128 >> 3 = 16.
                        int intermediate_coef = ((-dst[i] * h.intraMatrix[i]) * qp) >> 3;
                        dst[i] = (short) (intermediate_coef <= 2048 ? -(short) intermediate_coef : -2048);
                    } else {
                        int intermediate_coef = ((dst[i] * h.intraMatrix[i]) * qp) >> 3;
                        dst[i] = (short) (intermediate_coef <= 2047 ? intermediate_coef : 2047);
                    }
                }
            }
        }
    }

    /**
     * Decodes one macroblock of the single-reference path: header, quantizer change, interlace
     * flags, motion vectors and residuals. Types 0, 1 and 2 are motion-compensated; any other
     * coded type is passed to decodeResiduals as intra.
     */
    static void decodeInterMacroblock(BitReader2 ld, FrameHeader2 h, int fcode, MacroblockState block, MacroblockState top_block, MacroblockState left_block, MacroblockState top_left_block, MacroblockState top_right_block) {
        int tmp;

        // A 0 bit means the macroblock is coded; a 1 bit leads to the not-coded path at the end.
        if (!ld.readBit()) {
            block.coded = true;
            // Any 9-bit value of 256 or more, meaning a leading 1, shares table entry 256.
            tmp = Math.min(ld.showBits(9), 256);
            ld.skipBits(Tables.mcbpcInterTable[tmp][1]);
            int mb_info = Tables.mcbpcInterTable[tmp][0];
            block.mbType = mb_info & 7;
            int cbp = mb_info >>> 4;
            boolean dc_luma;

            // Types 3 and 4 read an AC-prediction bit and use the luma pattern unchanged; other
            // types get it inverted by readDcDelta.
            dc_luma = block.mbType == 3 || block.mbType == 4;
            if (dc_luma) {
                block.acPred = ld.readBit();
            }

            block.globalMotion = false;
            block.cbp = (readDcDelta(ld, dc_luma) << 2) | cbp;

            // Types 1 and 4 carry a quantizer change, clamped to 1 to 31 and kept in h for the
            // following macroblocks.
            if (block.mbType == 1 || block.mbType == 4) {
                int delta = stepDeltas[ld.getBits(2)];

                h.quant += delta;

                if (h.quant > 31) {
                    h.quant = 31;
                } else if (h.quant <= 0) {
                    h.quant = 1;
                }
            }

            block.quant = h.quant;

            if (h.interlaced) {
                // The field-DCT bit is present only when some block is coded or the macroblock is
                // intra.
                if (block.cbp != 0 || dc_luma) {
                    block.fieldDct = ld.readBit();
                }

                if (block.mbType == 0 || block.mbType == 1) {
                    block.fieldPrediction = ld.readBit();

                    if (block.fieldPrediction) {
                        block.topFieldSelect = ld.readBit();
                        block.bottomFieldSelect = ld.readBit();
                    }
                }
            }

            // intra macroblocks carry no motion vectors
            if (block.mbType != 0 && block.mbType != 1 && block.mbType != 2) {
                block.mvs[0].x = block.mvs[0].y = 0;
                block.mvs[1].x = block.mvs[1].y = 0;
                block.mvs[2].x = block.mvs[2].y = 0;
                block.mvs[3].x = block.mvs[3].y = 0;

                // The neighbours' fields checked inside decodeResiduals decide which of them serve
                // as predictors.
                decodeResiduals(ld, h, block, top_block, left_block, top_left_block);
                return;
            }

            if (block.mbType != 0 && block.mbType != 1) {
                // Type 2 reads four vectors in block order, because blocks 1 to 3 predict from
                // this macroblock's earlier vectors.
                if (block.mbType == 2) {
                    readMotionVector(ld, 0, block.mvs[0], fcode, block, top_block, left_block, top_right_block);
                    readMotionVector(ld, 1, block.mvs[1], fcode, block, top_block, left_block, top_right_block);
                    readMotionVector(ld, 2, block.mvs[2], fcode, block, top_block, left_block, top_right_block);
                    readMotionVector(ld, 3, block.mvs[3], fcode, block, top_block, left_block, top_right_block);
                }
            } else if (h.interlaced && block.fieldPrediction) {
                int max_r, min_r, max_rr;
                int ll = 0, uu = 1;
                MotionVector pmv0, pmv1, pmv2, mv;

                // Vectors are kept in [min_r, max_r] by wrapping with max_rr: fcode 1 gives -32 to
                // 31 with period 64, fcode 2 gives -64 to 63 with period 128.
                max_r = ((1 << (fcode - 1)) << 5) - 1;
                min_r = (1 << (fcode - 1)) * -32;
                max_rr = (1 << (fcode - 1)) << 6;

                MotionVector pmv[] = new MotionVector[4];

                for (int i = 0; i < 4; i++) {
                    pmv[i] = MacroblockState.newVector();
                }

                // The candidates are the left macroblock's vector 1 and the top and top-right
                // macroblocks' vector 2, or each neighbour's field vector when it uses field
                // prediction.
                if (left_block != null) {
                    ll++;
                    if (left_block.fieldPrediction) {
                        pmv[1] = left_block.fieldMv;
                    } else {
                        pmv[1] = left_block.mvs[1];
                    }
                } else {
                    pmv[1] = Tables.zeroVector;
                }

                if (top_block != null) {
                    ll++;
                    uu = 2;
                    if (top_block.fieldPrediction) {
                        pmv[2] = top_block.fieldMv;
                    } else {
                        pmv[2] = top_block.mvs[2];
                    }
                } else {
                    pmv[2] = Tables.zeroVector;
                }

                if (top_right_block != null) {
                    ll++;
                    uu = 3;
                    if (top_right_block.fieldPrediction) {
                        pmv[3] = top_right_block.fieldMv;
                    } else {
                        pmv[3] = top_right_block.mvs[2];
                    }
                } else {
                    pmv[3] = Tables.zeroVector;
                }

                // The min/max form is the median of three: for 1, 5 and 3 it gives min(5, min(5,
                // 3)) = 3. With one or no candidate, the last available one is used, which is the
                // zero vector when none is available.
                if (ll > 1) {
                    pmv[0].x = Math.min(Math.max(pmv[1].x, pmv[2].x),
                            Math.min(Math.max(pmv[2].x, pmv[3].x), Math.max(pmv[1].x, pmv[3].x)));
                    pmv[0].y = Math.min(Math.max(pmv[1].y, pmv[2].y),
                            Math.min(Math.max(pmv[2].y, pmv[3].y), Math.max(pmv[1].y, pmv[3].y)));

                    pmv0 = pmv[0];
                } else {
                    pmv0 = pmv[uu];
                }

                mv = MacroblockState.newVector();
                pmv1 = MacroblockState.newVector();
                pmv2 = MacroblockState.newVector();

                if (!block.fieldPrediction) {
                    mv.x = readMotionComponent(ld, fcode);
                    mv.y = readMotionComponent(ld, fcode);

                    mv.x += pmv0.x;
                    mv.y += pmv0.y;

                    if (mv.x < min_r) {
                        mv.x += max_rr;
                    } else if (mv.x > max_r) {
                        mv.x -= max_rr;
                    }

                    if (mv.y < min_r) {
                        mv.y += max_rr;
                    } else if (mv.y > max_r) {
                        mv.y -= max_rr;
                    }

                    block.mvs[0] = block.mvs[1] = block.mvs[2] = block.mvs[3] = mv;

                } else {
                    // one vector per field
                    pmv1.x = readMotionComponent(ld, fcode);
                    pmv1.y = readMotionComponent(ld, fcode);

                    pmv1.x += pmv0.x;
                    // Field vertical components are built from half the predictor: a predictor of
                    // 7 and a difference of 1 give 2 * (1 + 3) = 8.
                    pmv1.y = 2 * (pmv1.y + pmv0.y / 2);

                    if (pmv1.x < min_r) {
                        pmv1.x += max_rr;
                    } else if (pmv1.x > max_r) {
                        pmv1.x -= max_rr;
                    }

                    if (pmv1.y < min_r) {
                        pmv1.y += max_rr;
                    } else if (pmv1.y > max_r) {
                        pmv1.y -= max_rr;
                    }

                    pmv2.x = readMotionComponent(ld, fcode);
                    pmv2.y = readMotionComponent(ld, fcode);

                    pmv2.x += pmv0.x;
                    pmv2.y = 2 * (pmv2.y + pmv0.y / 2);

                    if (pmv2.x < min_r) {
                        pmv2.x += max_rr;
                    } else if (pmv2.x > max_r) {
                        pmv2.x -= max_rr;
                    }

                    if (pmv2.y < min_r) {
                        pmv2.y += max_rr;
                    } else if (pmv2.y > max_r) {
                        pmv2.y -= max_rr;
                    }

                    // Field vectors 0 and 1 replace the array entries, while entries 2 and 3 are
                    // zeroed.
                    block.mvs[0] = pmv1;
                    block.mvs[1] = pmv2;
                    block.mvs[3].x = block.mvs[2].x = 0;
                    block.mvs[3].y = block.mvs[2].y = 0;
                }
            } else {
                // A single vector, predicted as block 0, is copied to all four entries, so
                // neighbours read the same value whichever index they pick.
                readMotionVector(ld, 0, block.mvs[0], fcode, block, top_block, left_block, top_right_block);

                block.mvs[1].x = block.mvs[2].x = block.mvs[3].x = block.mvs[0].x;
                block.mvs[1].y = block.mvs[2].y = block.mvs[3].y = block.mvs[0].y;
            }

            if (!block.fieldPrediction) {
                // Coded motion-compensated blocks are read by readBlockResiduals, which
                // dequantizes with the block's quant.
                readBlockResiduals(ld, h, block);
                return;
            }

            readBlockResiduals(ld, h, block);
            return;
        }

        // not coded
        block.mbType = 16;
        // A not-coded macroblock keeps the current quantizer and zero motion; with cbp 0,
        // readBlockResiduals only clears all six blocks.
        block.quant = h.quant;

        block.mvs[0].x = block.mvs[0].y = 0;
        block.mvs[1].x = block.mvs[1].y = 0;
        block.mvs[2].x = block.mvs[2].y = 0;
        block.mvs[3].x = block.mvs[3].y = 0;

        block.cbp = 0;

        readBlockResiduals(ld, h, block);
    }

    private static void readMotionVector(BitReader2 ld, int block_mv, MotionVector pmv, int fcode, MacroblockState block, MacroblockState top_block, MacroblockState left_block, MacroblockState top_right_block) {
        int max_r, min_r, max_rr;
        // The predictor may be a neighbour's vector or Tables.zeroVector itself; it is only read
        // here, never written.
        MotionVector pmv0 = predictMotionVector(block_mv, block, top_block, left_block, top_right_block);

        max_r = ((1 << (fcode - 1)) << 5) - 1;
        min_r = (1 << (fcode - 1)) * -32;
        max_rr = (1 << (fcode - 1)) << 6;

        MotionVector pmvfast_diamond_motion_vec_array;
        pmvfast_diamond_motion_vec_array = MacroblockState.newVector();

        pmvfast_diamond_motion_vec_array.x = readMotionComponent(ld, fcode);
        pmvfast_diamond_motion_vec_array.y = readMotionComponent(ld, fcode);

        pmvfast_diamond_motion_vec_array.x += pmv0.x;
        pmvfast_diamond_motion_vec_array.y += pmv0.y;

        // Wrapping: with fcode 2, predictor 60 plus difference 10 gives 70, which is above 63 and
        // becomes 70 - 128 = -58.
        pmvfast_diamond_motion_vec_array.x = pmvfast_diamond_motion_vec_array.x < min_r
                ? pmvfast_diamond_motion_vec_array.x + max_rr
                : pmvfast_diamond_motion_vec_array.x;
        pmvfast_diamond_motion_vec_array.x = pmvfast_diamond_motion_vec_array.x > max_r
                ? pmvfast_diamond_motion_vec_array.x - max_rr
                : pmvfast_diamond_motion_vec_array.x;
        pmvfast_diamond_motion_vec_array.y = pmvfast_diamond_motion_vec_array.y < min_r
                ? pmvfast_diamond_motion_vec_array.y + max_rr
                : pmvfast_diamond_motion_vec_array.y;
        pmvfast_diamond_motion_vec_array.y = pmvfast_diamond_motion_vec_array.y > max_r
                ? pmvfast_diamond_motion_vec_array.y - max_rr
                : pmvfast_diamond_motion_vec_array.y;

        // The result is copied into the caller's vector, so later calls for the same macroblock
        // see it as a candidate.
        pmv.x = pmvfast_diamond_motion_vec_array.x;
        pmv.y = pmvfast_diamond_motion_vec_array.y;
    }

    private static MotionVector predictMotionVector(int block_mv, MacroblockState block, MacroblockState top_block, MacroblockState left_block, MacroblockState top_right_block) {
        // uu ends as the index of the last available candidate; with fewer than two candidates,
        // that one or the zero vector is returned.
        int num_candidate_blocks = 0, uu = 1;
        MotionVector[] pmv = new MotionVector[4];

        for (int i = 0; i < 4; i++) {
            pmv[i] = MacroblockState.newVector();
        }

        // Block 0 uses the left macroblock's vector 1, the top macroblock's vector 2 and the
        // top-right macroblock's vector 2.
        if (block_mv == 0) {

            if (left_block != null) {
                num_candidate_blocks++;
                pmv[1] = left_block.mvs[1];
            } else {
                pmv[1] = Tables.zeroVector;
            }

            if (top_block != null) {
                num_candidate_blocks++;
                uu = 2;
                pmv[2] = top_block.mvs[2];
            } else {
                pmv[2] = Tables.zeroVector;
            }

            if (top_right_block != null) {
                num_candidate_blocks++;
                uu = 3;
                pmv[3] = top_right_block.mvs[2];
            } else {
                pmv[3] = Tables.zeroVector;
            }

        } else if (block_mv == 1) {

            // Block 1 uses its own block 0's vector as the left candidate, plus the top
            // macroblock's vector 3 and the top-right macroblock's vector 2.
            if (block != null) {
                num_candidate_blocks++;
                pmv[1] = block.mvs[0];
            } else {
                pmv[1] = Tables.zeroVector;
            }

            if (top_block != null) {
                num_candidate_blocks++;
                uu = 2;
                pmv[2] = top_block.mvs[3];
            } else {
                pmv[2] = Tables.zeroVector;
            }

            if (top_right_block != null) {
                num_candidate_blocks++;
                uu = 3;
                pmv[3] = top_right_block.mvs[2];
            } else {
                pmv[3] = Tables.zeroVector;
            }

        } else if (block_mv == 2) {

            if (left_block != null) {
                num_candidate_blocks++;
                pmv[1] = left_block.mvs[3];
            } else {
                pmv[1] = Tables.zeroVector;
            }

            // For block 2 the top and top-right candidates are replaced by this macroblock's
            // vectors 0 and 1, which are already decoded.
            top_block = block;
            if (top_block != null) {
                num_candidate_blocks++;
                uu = 2;
                pmv[2] = top_block.mvs[0];
            } else {
                pmv[2] = Tables.zeroVector;
            }

            top_right_block = block;
            if (top_right_block != null) {
                num_candidate_blocks++;
                uu = 3;
                pmv[3] = top_right_block.mvs[1];
            } else {
                pmv[3] = Tables.zeroVector;
            }

        } else {

            // Block 3 takes all three candidates from its own macroblock: vectors 2, 0 and 1.
            left_block = block;
            if (left_block != null) {
                num_candidate_blocks++;
                pmv[1] = left_block.mvs[2];
            } else {
                pmv[1] = Tables.zeroVector;
            }

            top_block = block;
            if (top_block != null) {
                num_candidate_blocks++;
                uu = 2;
                pmv[2] = top_block.mvs[0];
            } else {
                pmv[2] = Tables.zeroVector;
            }

            top_right_block = block;
            if (top_right_block != null) {
                num_candidate_blocks++;
                uu = 3;
                pmv[3] = top_right_block.mvs[1];
            } else {
                pmv[3] = Tables.zeroVector;
            }

        }

        // The median is written into a fresh vector, so neighbours' vectors are never changed.
        if (num_candidate_blocks > 1) {

            pmv[0].x = medianOf3(pmv[1].x, pmv[2].x, pmv[3].x);
            pmv[0].y = medianOf3(pmv[1].y, pmv[2].y, pmv[3].y);

            return pmv[0];

        } else {
            return pmv[uu];
        }
    }

    private static int medianOf3(int a, int b, int c) {
        // Each of ab, ac and bc is the difference when it is negative and 0 otherwise, that is
        // min(x - y, 0).
        int ab = a - b < 0 ? a - b : 0;
        int ac = a - c < 0 ? a - c : 0;
        int bc = b - c < 0 ? b - c : 0;

        int t = a - b + bc - ac;
        int u = b - a + (t < 0 ? t : 0) + ab - bc;

        // Trace for 1, 5 and 3: ab = -4, ac = -2 and bc = 0, so t = -2, u = 4 - 2 - 4 = -2, and
        // the result is 1 + 4 - 2 = 3, the median.
        return a - ab + (u < 0 ? u : 0);
    }

    /**
     * Decodes one macroblock of the two-reference path. left_index1_mv and left_index2_mv are
     * running forward and backward predictors that are updated in place, and left_block supplies
     * the co-located vectors for direct prediction.
     */
    static void decodeMotionBlock(BitReader2 ld, FrameHeader2 h, int fcodemax, int bfcodemax, MacroblockState block, MacroblockState left_block, MotionVector left_index1_mv, MotionVector left_index2_mv) {
        MotionVector delta_mv;
        delta_mv = MacroblockState.newVector();

        boolean direct_mode = false;

        // A leading 1 bit selects type 4 with no coded blocks, so the vectors come from the direct
        // computation below with delta_mv as newVector returns it.
        if (ld.readBit()) {
            block.mbType = 4;
            block.cbp = 0;
        } else {
            direct_mode = ld.readBit();

            {
                int i;
                boolean found = false;

                // The type is the number of 0 bits before the first 1: 1 gives 0, 01 gives 1 and
                // 0001 gives 3. Four zeros give -1, which reaches the default case and returns
                // without reading residuals.
                for (i = 0; i <= 3; i++) {
                    if (ld.readBit()) {
                        found = true;
                        break;
                    }
                }

                block.mbType = !found ? -1 : i;
            }

            if (!direct_mode) {
                // Six cbp bits are read only when the bit before the type was clear.
                block.cbp = ld.getBits(6);
            } else {
                block.cbp = 0;
            }

            if (block.mbType != 0
                    && block.cbp != 0) {
                int delta = 0;
                int var118;

                // Quantizer change: 0 means none, 10 means -2 and 11 means +2. It is clamped to 1
                // to 31 and changes only this block's quant, not h.quant.
                var118 = ld.readBit() ? 1 : 0;

                if (var118 != 0) {
                    var118 = ld.readBit() ? 1 : 0;
                    delta = var118 == 0 ? -2 : 2;
                }

                block.quant += delta;
                if (block.quant > 31) {
                    block.quant = 31;
                } else if (block.quant <= 0) {
                    block.quant = 1;
                }
            }

            if (h.interlaced) {
                if (block.cbp != 0) {
                    block.fieldDct = ld.readBit() ? true : false;
                }

                if (block.mbType != 0) {
                    block.fieldPrediction = ld.readBit();

                    if (block.fieldPrediction) {
                        block.topFieldSelect = ld.readBit();
                        block.bottomFieldSelect = ld.readBit();
                    }
                }
            }
        }

        switch (block.mbType) {
        case 0:
            // Type 0 reads a delta with fcode 1 against a zero predictor and then uses the direct
            // computation after the switch.
            readMotionDelta(ld, delta_mv, 1, Tables.zeroVector);
            break;

        case 1:
            // Forward and backward vectors each use their own fcode and running predictor; the
            // predictors are overwritten so that the next macroblock predicts from these values.
            readMotionDelta(ld, block.mvs[0], fcodemax, left_index1_mv);

            block.mvs[1].x = block.mvs[2].x = block.mvs[3].x = block.mvs[0].x;
            left_index1_mv.x = block.mvs[0].x;

            block.mvs[1].y = block.mvs[2].y = block.mvs[3].y = block.mvs[0].y;
            left_index1_mv.y = block.mvs[0].y;

            readMotionDelta(ld, block.backwardMvs[0], bfcodemax, left_index2_mv);

            block.backwardMvs[1].x = block.backwardMvs[2].x = block.backwardMvs[3].x = block.backwardMvs[0].x;
            left_index2_mv.x = block.backwardMvs[0].x;

            block.backwardMvs[1].y = block.backwardMvs[2].y = block.backwardMvs[3].y = block.backwardMvs[0].y;
            left_index2_mv.y = block.backwardMvs[0].y;

            readBlockResiduals(ld, h, block);
            return;

        case 2:
            // The backward-only type stores its vector in mvs, not backwardMvs, and advances only
            // the backward predictor.
            readMotionDelta(ld, block.mvs[0], bfcodemax, left_index2_mv);

            block.mvs[1].x = block.mvs[2].x = block.mvs[3].x = block.mvs[0].x;
            left_index2_mv.x = block.mvs[0].x;

            block.mvs[1].y = block.mvs[2].y = block.mvs[3].y = block.mvs[0].y;
            left_index2_mv.y = block.mvs[0].y;

            readBlockResiduals(ld, h, block);
            return;

        case 3:
            readMotionDelta(ld, block.mvs[0], fcodemax, left_index1_mv);

            block.mvs[1].x = block.mvs[2].x = block.mvs[3].x = block.mvs[0].x;
            left_index1_mv.x = block.mvs[0].x;

            block.mvs[1].y = block.mvs[2].y = block.mvs[3].y = block.mvs[0].y;
            left_index1_mv.y = block.mvs[0].y;

            readBlockResiduals(ld, h, block);
            return;

        case 4:
            break;

        default:
            return;
        }

        // direct mode: scale the co-located vectors and add the delta
        for (int i = 0; i < 4; i++) {
            // The co-located vector is scaled by trb / trd with integer division, so trd must not
            // be 0. With a co-located x of 8, trb 1, trd 2 and no delta, forward x is 4 and
            // backward x is 8 * -1 / 2 = -4; with a delta of 1, forward x is 5 and backward x is 5
            // - 8 = -3.
            block.mvs[i].x = left_block.mvs[i].x * h.trb / h.trd + delta_mv.x;
            block.mvs[i].y = left_block.mvs[i].y * h.trb / h.trd + delta_mv.y;

            block.backwardMvs[i].x = delta_mv.x != 0
                    ? block.mvs[i].x - left_block.mvs[i].x
                    : left_block.mvs[i].x * (h.trb - h.trd) / h.trd;
            block.backwardMvs[i].y = delta_mv.y != 0
                    ? block.mvs[i].y - left_block.mvs[i].y
                    : left_block.mvs[i].y * (h.trb - h.trd) / h.trd;
        }

        readBlockResiduals(ld, h, block);
    }

    /**
     * Same decoding and wrapping as readMotionVector, but against a caller-given predictor; the
     * result goes into delta_mv.
     */
    private static void readMotionDelta(BitReader2 ld, MotionVector delta_mv, int fcode, MotionVector pmv0) {
        int max_r, min_r, max_rr;
        int diff_x, diff_y;
        max_r = ((1 << (fcode - 1)) << 5) - 1;
        min_r = (1 << (fcode - 1)) * -32;
        max_rr = (1 << (fcode - 1)) << 6;

        diff_x = readMotionComponent(ld, fcode);
        diff_y = readMotionComponent(ld, fcode);

        diff_x += pmv0.x;
        diff_y += pmv0.y;

        diff_x = (diff_x) < min_r ? diff_x + max_rr : diff_x;
        diff_x = (diff_x) > max_r ? diff_x - max_rr : diff_x;
        diff_y = (diff_y) < min_r ? diff_y + max_rr : diff_y;
        diff_y = (diff_y) > max_r ? diff_y - max_rr : diff_y;

        delta_mv.x = diff_x;
        delta_mv.y = diff_y;
    }

    static void readBlockResiduals(BitReader2 ld, FrameHeader2 h, MacroblockState block) {
        int qp;
        int chroma;

        qp = block.quant;

        // This index is passed as dm to the coefficient readers, where it picks the scan table: 2
        // for alternate scan, otherwise 0.
        if (h.alternateScan) {
            chroma = 2;
        } else {
            chroma = 0;
        }

        // Each of the six blocks is cleared first, so uncoded blocks end up all zero.
        for (int n = 0; n < 6;) {

            Arrays.fill(block.coefficients[n], (short) 0);

            if ((block.cbp & (1 << (5 - n))) != 0) {

                // Matrix dequantization uses h.interMatrix and also adjusts coefficient 63 for
                // parity; the other path applies the fixed 2qp rule.
                if (h.mpegQuant) {
                    readDequantizedBlock(ld, block.coefficients[n], chroma, qp, h.interMatrix);
                } else {
                    readCoefficients(ld, block.coefficients[n], chroma, qp);
                }
            }

            n++;
        }
    }
}
