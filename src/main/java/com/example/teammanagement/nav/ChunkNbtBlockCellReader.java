/*
 * Reads block-state sections from chunk NBT so navigation can ask for the BlockCell at any block
 * position without a loaded level. The constructor decodes each section into a Section keyed by
 * its Y value, classifying palette names with SemanticBlockNameClassifier. cellAt picks the
 * section by floor-dividing y by 16 and unpacks the palette index from the section's long array. A
 * missing section yields PASSABLE, and a packed index outside the palette yields SOLID.
 */
package com.example.teammanagement.nav;

import com.example.teammanagement.nav.ChunkVoxelGridBuilder.BlockCell;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Decodes the subset of chunk NBT needed by navigation builds.
 * Missing or undecodable sections read as passable cells.
 */
public final class ChunkNbtBlockCellReader {
    private static final int SECTION_SIZE = 16;
    private final Map<Integer, Section> sections = new HashMap<>();

    public ChunkNbtBlockCellReader(CompoundTag chunkTag) {
        // 9 = list tag, 10 = compound tag
        if (chunkTag == null || !chunkTag.m_128425_("sections", 9)) {
            return;
        }
        ListTag list = chunkTag.m_128437_("sections", 10);
        for (int i = 0; i < list.size(); i++) {
            // Sections without block_states or with an empty palette decode to null and are left
            // out, so their blocks read as PASSABLE; a later section with the same Y replaces an
            // earlier one.
            Section section = Section.decode(list.m_128728_(i));
            if (section != null) {
                sections.put(section.sectionY, section);
            }
        }
    }

    public BlockCell cellAt(int x, int y, int z) {
        // floorDiv keeps negative heights in the right section: y = -1 gives section -1 and local
        // y 15 through the & 15 mask, where plain division would give section 0.
        int sectionY = Math.floorDiv(y, SECTION_SIZE);
        Section section = sections.get(sectionY);
        if (section == null) {
            return BlockCell.PASSABLE;
        }
        return section.cellAt(x & 15, y & 15, z & 15);
    }

    private static BlockCell toBlockCell(SemanticNavCell cell) {
        return ChunkVoxelGridBuilder.toBlockCell(cell);
    }

    private record Section(int sectionY, SemanticNavCell[] palette, long[] data, int bitsPerEntry) {
        private static Section decode(CompoundTag sectionTag) {
            if (sectionTag == null || !sectionTag.m_128425_("block_states", 10)) {
                return null;
            }
            CompoundTag blockStates = sectionTag.m_128469_("block_states");
            if (!blockStates.m_128425_("palette", 9)) {
                return null;
            }
            ListTag paletteTag = blockStates.m_128437_("palette", 10);
            if (paletteTag.isEmpty()) {
                return null;
            }
            SemanticNavCell[] palette = new SemanticNavCell[paletteTag.size()];
            for (int i = 0; i < paletteTag.size(); i++) {
                palette[i] = SemanticBlockNameClassifier.classify(paletteTag.m_128728_(i).m_128461_("Name"));
            }
            // 12 = long array tag
            long[] data = blockStates.m_128425_("data", 12) ? blockStates.m_128467_("data") : new long[0];
            return new Section(sectionTag.m_128445_("Y"), palette, data, bitsPerEntry(palette.length));
        }

        private BlockCell cellAt(int localX, int localY, int localZ) {
            int paletteIndex = paletteIndex(localX, localY, localZ);
            if (paletteIndex < 0 || paletteIndex >= palette.length) {
                return BlockCell.SOLID;
            }
            return toBlockCell(palette[paletteIndex]);
        }

        private int paletteIndex(int localX, int localY, int localZ) {
            // A single-entry palette or absent data means every block in the section uses entry 0.
            if (palette.length == 1 || data.length == 0) {
                return 0;
            }
            // Blocks are ordered y, then z, then x; with 4 bits per entry (16 per long), block (3,
            // 1, 2) has index 256 + 32 + 3 = 291, so it sits in long 18 at bit offset (291 % 16) ×
            // 4 = 12.
            int blockIndex = localY * SECTION_SIZE * SECTION_SIZE + localZ * SECTION_SIZE + localX;
            int entriesPerLong = 64 / bitsPerEntry;
            int longIndex = blockIndex / entriesPerLong;
            int bitOffset = (blockIndex % entriesPerLong) * bitsPerEntry;
            // An index past the stored array falls back to entry 0 rather than throwing.
            if (longIndex < 0 || longIndex >= data.length) {
                return 0;
            }
            long mask = (1L << bitsPerEntry) - 1L;
            long value = (data[longIndex] >>> bitOffset) & mask;
            int spill = bitOffset + bitsPerEntry - 64;
            if (spill > 0 && longIndex + 1 < data.length) {
                long nextMask = (1L << spill) - 1L;
                value |= (data[longIndex + 1] & nextMask) << (bitsPerEntry - spill);
            }
            return (int) value;
        }

        private static int bitsPerEntry(int paletteSize) {
            // Bits for the highest index, floored at 4: a palette of 17 needs indexes up to 16,
            // which takes 5 bits, while palettes of 1 to 16 all use 4.
            int bits = 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1));
            return Math.max(4, bits);
        }
    }
}
