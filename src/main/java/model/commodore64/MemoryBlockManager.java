package model.commodore64;

/**
 * Hands out the 16K RAM blocks. A block is created on first use and the same array is returned
 * for the same (type, id) ever after, so the CPU maps and the VIC-II banks share one RAM.
 * type is the bank group (16 = C64 RAM / C128 bank 0; 32, 48 and 64 = C128 banks 1-3) and id
 * the 16K block within it (12-15 are the normal 64K).
 */
public class MemoryBlockManager {
    private final int[][][] blocks = new int[5][16][];

    public int[] getMemoryBlock(int type, int id) {
        final int[][] group = blocks[(type >> 4) % blocks.length];
        if (group[id & 15] == null)
            group[id & 15] = new int[0x4000];
        return group[id & 15];
    }
}
