/*
 * Shows a zoomable grid of chunks centred on the player's chunk and lets the user pick a rectangle
 * of chunks, either by clicking two corners or by typing corner coordinates, then sends those
 * chunks with a Y range to the server as a C2SCreateNavRegion. Clicks write into selectionBounds
 * and are copied into the four coordinate boxes. While drawing, boxes that all parse override the
 * clicked selection, and on creation the typed corners are copied back into selectionBounds.
 * computeGridBounds sets the grid geometry that drawing, hit testing and widget placement share,
 * so it runs before widgets are placed and again after each zoom step.
 */
package com.example.teammanagement.client.gui;

import com.example.teammanagement.nav.ChunkSelectionBounds;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2SCreateNavRegion;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

public class NavMapScreen extends Screen {
    /**
     * Cell sizes are in pixels and change in steps of 2, so from the default of 18 the reachable
     * sizes are the even numbers 6 to 28.
     */
    private static final int MIN_CELL_SIZE = 6;
    private static final int MAX_CELL_SIZE = 28;
    private static final int DEFAULT_CELL_SIZE = 18;
    private static final int GRID_TOP = 42;
    /**
     * Height kept free below the grid for the rows of boxes and buttons.
     */
    private static final int GRID_BOTTOM_MARGIN = 96;

    /**
     * Holds the clicked corners; typed corners replace it only when a region is created.
     */
    private final ChunkSelectionBounds selectionBounds = new ChunkSelectionBounds();
    private EditBox minYBox;
    private EditBox maxYBox;
    private EditBox pos1XBox;
    private EditBox pos1ZBox;
    private EditBox pos2XBox;
    private EditBox pos2ZBox;

    /**
     * Recomputed on every draw from the mouse position, and null while the mouse is outside the
     * grid.
     */
    private ChunkPos hoveredChunk;
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    private int cellSize = DEFAULT_CELL_SIZE;

    public NavMapScreen() {
        super(Component.m_237113_("Nav Map"));
    }

    @Override
    protected void m_7856_() {
        // Fallback Y range, used only when f_96541_ or its f_91073_ is null; otherwise the level's
        // own limits replace it.
        int defaultMinY = -64;
        int defaultMaxY = 320;
        if (f_96541_ != null && f_96541_.f_91073_ != null) {
            defaultMinY = f_96541_.f_91073_.m_141937_();
            defaultMaxY = f_96541_.f_91073_.m_151558_();
        }
        // Must run first, because every widget position below is taken from gridX, gridY and
        // gridHeight.
        computeGridBounds();

        // Boxes and the Clear and zoom buttons sit 18 px below the grid; Create and Close sit 26
        // px below them.
        int y = gridY + gridHeight + 18;
        minYBox = new EditBox(f_96547_, gridX, y, 72, 18, Component.m_237113_("minY"));
        minYBox.m_94144_(Integer.toString(defaultMinY));
        minYBox.m_94199_(6);
        m_142416_(minYBox);

        maxYBox = new EditBox(f_96547_, gridX + 82, y, 72, 18, Component.m_237113_("maxY"));
        maxYBox.m_94144_(Integer.toString(defaultMaxY));
        maxYBox.m_94199_(6);
        m_142416_(maxYBox);

        pos1XBox = chunkCoordBox(gridX + 164, y);
        m_142416_(pos1XBox);
        pos1ZBox = chunkCoordBox(gridX + 220, y);
        m_142416_(pos1ZBox);
        pos2XBox = chunkCoordBox(gridX + 286, y);
        m_142416_(pos2XBox);
        pos2ZBox = chunkCoordBox(gridX + 342, y);
        m_142416_(pos2ZBox);

        m_142416_(Button.m_253074_(Component.m_237113_("Clear"), b -> clearSelection())
                .m_252987_(gridX + 408, y, 54, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> zoomOut())
                .m_252987_(gridX + 470, y, 24, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> zoomIn())
                .m_252987_(gridX + 500, y, 24, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Create"), b -> createRegion())
                .m_252987_(gridX, y + 26, 76, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(gridX + 86, y + 26, 68, 20)
                .m_253136_());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        m_280273_(gg);
        // Hit testing is redone each frame because the player, and so the centre chunk, can move
        // while the screen is open.
        hoveredChunk = chunkAt(mouseX, mouseY);

        gg.m_280056_(f_96547_, "Nav Region Chunks", gridX, 18, 0xFFD700, false);
        // Typed corners win over clicked ones here, so the grid previews what the boxes currently
        // say.
        ChunkSelectionBounds displayBounds = displayBounds();
        int selectedCount = displayBounds.count(40000);
        gg.m_280056_(f_96547_, "Selected: " + selectedCount + "/40000  Zoom: " + cellSize + "px", gridX, 30, 0xFFFFFF, false);

        ChunkPos center = centerChunk();
        int radiusX = visibleRadiusX();
        int radiusZ = visibleRadiusZ();

        // Rows and columns run from -radius to +radius around the centre; with radiusX 9 and
        // cellSize 18, dx = -9 draws at gridX and dx = 9 at gridX + 324.
        for (int dz = -radiusZ; dz <= radiusZ; dz++) {
            for (int dx = -radiusX; dx <= radiusX; dx++) {
                ChunkPos pos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                int x = gridX + (dx + radiusX) * cellSize;
                int y = gridY + (dz + radiusZ) * cellSize;
                boolean selected = displayBounds.contains(pos);
                // The middle cell is the player's chunk because computeGridBounds keeps an odd
                // cell count and centerChunk returns the player's chunk.
                boolean playerChunk = dx == 0 && dz == 0;
                boolean loaded = isChunkLoaded(pos);
                int fill = chunkFill(selected, playerChunk, loaded);
                gg.m_280509_(x, y, x + cellSize - 1, y + cellSize - 1, fill);
                // Thin strips on the top and left edges act as grid lines, so each fill can cover
                // the whole cell.
                gg.m_280509_(x, y, x + cellSize - 1, y + 1, 0xFF555555);
                gg.m_280509_(x, y, x + 1, y + cellSize - 1, 0xFF555555);
                // Corners and the hovered chunk get extra strips on the bottom and right edges, so
                // they stay marked whatever the fill.
                if (pos.equals(displayBounds.pos1()) || pos.equals(displayBounds.pos2()) || pos.equals(hoveredChunk)) {
                    gg.m_280509_(x, y + cellSize - 2, x + cellSize - 1, y + cellSize - 1, 0xFFFFFFFF);
                    gg.m_280509_(x + cellSize - 2, y, x + cellSize - 1, y + cellSize - 1, 0xFFFFFFFF);
                }
            }
        }

        gg.m_280056_(f_96547_, "minY", minYBox.m_252754_(), minYBox.m_252907_() - 10, 0xCCCCCC, false);
        gg.m_280056_(f_96547_, "maxY", maxYBox.m_252754_(), maxYBox.m_252907_() - 10, 0xCCCCCC, false);
        gg.m_280056_(f_96547_, "p1 x/z", pos1XBox.m_252754_(), pos1XBox.m_252907_() - 10, 0xCCCCCC, false);
        gg.m_280056_(f_96547_, "p2 x/z", pos2XBox.m_252754_(), pos2XBox.m_252907_() - 10, 0xCCCCCC, false);
        gg.m_280056_(f_96547_, "Red chunks are not loaded and will be skipped by async generation", gridX + 164, minYBox.m_252907_() + 28, 0xFF7777, false);

        // Called after the grid so that whatever the superclass draws lands on top of it.
        super.m_88315_(gg, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 selects a chunk; other buttons, and clicks outside the grid, go on to the
        // widgets.
        if (button == 0 && selectHovered(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Inside the grid a scroll is consumed even when delta is 0, so it never reaches the
        // superclass there.
        if (mouseX >= gridX && mouseX < gridX + gridWidth && mouseY >= gridY && mouseY < gridY + gridHeight) {
            if (delta > 0) zoomIn();
            if (delta < 0) zoomOut();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private boolean selectHovered(double mouseX, double mouseY) {
        ChunkPos pos = chunkAt(mouseX, mouseY);
        if (pos == null) return false;
        // Clicks cycle: the first sets pos1 and clears pos2, the second sets pos2, and the next
        // one after a complete selection starts a new pos1.
        if (selectionBounds.pos1() == null || selectionBounds.isComplete()) {
            selectionBounds.setPos1(pos);
            selectionBounds.setPos2(null);
            syncBoxesFromSelection();
        } else {
            selectionBounds.setPos2(pos);
            syncBoxesFromSelection();
        }
        return true;
    }

    private ChunkPos chunkAt(double mouseX, double mouseY) {
        if (mouseX < gridX || mouseX >= gridX + gridWidth || mouseY < gridY || mouseY >= gridY + gridHeight) return null;
        // With cellSize 18 and the mouse 40 px right of gridX, cellX is 2; with radiusX 9 that
        // maps to the centre chunk x minus 7.
        int cellX = ((int) mouseX - gridX) / cellSize;
        int cellZ = ((int) mouseY - gridY) / cellSize;
        ChunkPos center = centerChunk();
        return new ChunkPos(center.f_45578_ + cellX - visibleRadiusX(), center.f_45579_ + cellZ - visibleRadiusZ());
    }

    private ChunkPos centerChunk() {
        var mc = Minecraft.m_91087_();
        // Without a player the grid centres on chunk 0,0.
        if (mc.f_91074_ == null) return new ChunkPos(0, 0);
        return mc.f_91074_.m_146902_();
    }

    private void createRegion() {
        int minY;
        int maxY;
        // The Y range is parsed first, so a bad Y value stops creation before any selection work.
        try {
            minY = Integer.parseInt(minYBox.m_94155_().trim());
            maxY = Integer.parseInt(maxYBox.m_94155_().trim());
        } catch (NumberFormatException ex) {
            showLocalMessage("minY and maxY must be integers");
            return;
        }

        // The clicked selection is the default; typed boxes that parse replace it below.
        Set<ChunkPos> selectedChunks = selectionBounds.expand(40000);
        ChunkSelectionBounds typedBounds = boundsFromBoxes();
        if (typedBounds != null) {
            selectedChunks = typedBounds.expand(40000);
            // Copying the typed corners back makes the size check below count the same rectangle
            // that is sent.
            selectionBounds.setPos1(typedBounds.pos1());
            selectionBounds.setPos2(typedBounds.pos2());
        } else if (hasAnyBoxInput()) {
            return;
        }

        int fullCount = selectionBounds.count(40000);
        if (selectedChunks.isEmpty()) {
            showLocalMessage("Set pos1 and pos2, or click one chunk");
            return;
        }
        // A selection larger than 40000 chunks is refused locally and nothing is sent.
        if (fullCount > 40000) {
            showLocalMessage("Selection is too large: " + fullCount + " chunks");
            return;
        }
        // The name carries the current time in milliseconds, so regions created at different
        // moments get different names.
        String name = "Nav Region " + System.currentTimeMillis();
        NetworkHandler.sendToServer(new C2SCreateNavRegion(name, selectedChunks, minY, maxY));
        m_7379_();
    }

    private void zoomIn() {
        // Each step recomputes the geometry, since the cell count and the centring depend on
        // cellSize.
        cellSize = Math.min(MAX_CELL_SIZE, cellSize + 2);
        computeGridBounds();
    }

    private void zoomOut() {
        cellSize = Math.max(MIN_CELL_SIZE, cellSize - 2);
        computeGridBounds();
    }

    private void computeGridBounds() {
        int top = GRID_TOP;
        int bottomReserve = GRID_BOTTOM_MARGIN;
        gridY = top;
        // Worked case with f_96543_ 400 and cellSize 18: 352 rounds down to 342, which is 19
        // cells; 19 is odd, so it stays, and gridX = (400 - 342) / 2 = 29.
        gridWidth = Math.max(cellSize, f_96543_ - 48);
        // The Math.max floors keep at least one cell each way on very small screens.
        gridHeight = Math.max(cellSize, f_96544_ - top - bottomReserve);
        gridWidth = gridWidth / cellSize * cellSize;
        gridHeight = gridHeight / cellSize * cellSize;
        // Keep an odd number of cells so the player's chunk sits in the centre
        if (gridWidth / cellSize % 2 == 0) gridWidth -= cellSize;
        if (gridHeight / cellSize % 2 == 0) gridHeight -= cellSize;
        // gridX never goes below 12, even when the grid is wider than the space left for it.
        gridX = Math.max(12, (f_96543_ - gridWidth) / 2);
    }

    private int visibleRadiusX() {
        // An odd cell count of 2r + 1 gives radius r, so 19 cells give 9 on each side of the
        // centre.
        return Math.max(0, gridWidth / cellSize / 2);
    }

    private int visibleRadiusZ() {
        return Math.max(0, gridHeight / cellSize / 2);
    }

    private boolean isChunkLoaded(ChunkPos pos) {
        try {
            // Any failure while checking is treated as not loaded, so the cell is drawn with the
            // not-loaded fill.
            return f_96541_ != null && f_96541_.f_91073_ != null && f_96541_.f_91073_.m_7232_(pos.f_45578_, pos.f_45579_);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private int chunkFill(boolean selected, boolean playerChunk, boolean loaded) {
        // The order sets priority: selection outranks loaded state, and loaded state outranks
        // marking the player's chunk.
        if (selected && loaded) return 0xAA2E8B57;
        if (selected) return 0xAAB03A3A;
        if (!loaded) return 0xAA3D1515;
        if (playerChunk) return 0xAA34495E;
        return 0xAA1E1E1E;
    }

    private String formatChunk(ChunkPos pos) {
        return pos == null ? "-" : pos.f_45578_ + "," + pos.f_45579_;
    }

    private EditBox chunkCoordBox(int x, int y) {
        EditBox box = new EditBox(f_96547_, x, y, 48, 18, Component.m_237113_("chunk"));
        box.m_94199_(12);
        return box;
    }

    private void syncBoxesFromSelection() {
        // pos1 and pos2 are written into the boxes separately; a null corner empties its two
        // boxes.
        setBox(pos1XBox, selectionBounds.pos1() == null ? null : selectionBounds.pos1().f_45578_);
        setBox(pos1ZBox, selectionBounds.pos1() == null ? null : selectionBounds.pos1().f_45579_);
        setBox(pos2XBox, selectionBounds.pos2() == null ? null : selectionBounds.pos2().f_45578_);
        setBox(pos2ZBox, selectionBounds.pos2() == null ? null : selectionBounds.pos2().f_45579_);
    }

    private void clearSelection() {
        selectionBounds.clear();
        setBox(pos1XBox, null);
        setBox(pos1ZBox, null);
        setBox(pos2XBox, null);
        setBox(pos2ZBox, null);
    }

    private void setBox(EditBox box, Integer value) {
        // A null box is ignored, and a null value writes an empty string.
        if (box != null) box.m_94144_(value == null ? "" : Integer.toString(value));
    }

    private ChunkSelectionBounds boundsFromBoxes() {
        if (!hasAnyBoxInput()) return null;
        try {
            int p1x = Integer.parseInt(pos1XBox.m_94155_().trim());
            int p1z = Integer.parseInt(pos1ZBox.m_94155_().trim());
            // If both pos2 boxes are blank, pos2 copies pos1, so typing only p1 selects one chunk.
            boolean singleChunk = isBlank(pos2XBox) && isBlank(pos2ZBox);
            int p2x = singleChunk ? p1x : Integer.parseInt(pos2XBox.m_94155_().trim());
            int p2z = singleChunk ? p1z : Integer.parseInt(pos2ZBox.m_94155_().trim());
            ChunkSelectionBounds bounds = new ChunkSelectionBounds();
            bounds.setPos1(new ChunkPos(p1x, p1z));
            bounds.setPos2(new ChunkPos(p2x, p2z));
            return bounds;
        } catch (Throwable ignored) {
            // Every parse error in the four boxes ends up here, and the user gets one chat
            // message.
            showLocalMessage("Chunk pos fields must be integers: p1 x/z and p2 x/z");
            return null;
        }
    }

    private boolean isBlank(EditBox box) {
        return box == null || box.m_94155_() == null || box.m_94155_().trim().isEmpty();
    }

    private boolean hasAnyBoxInput() {
        return !isBlank(pos1XBox) || !isBlank(pos1ZBox) || !isBlank(pos2XBox) || !isBlank(pos2ZBox);
    }

    private ChunkSelectionBounds displayBounds() {
        // Returns the typed rectangle when all four boxes parse; otherwise it falls back to the
        // clicked selection.
        ChunkSelectionBounds typed = boundsFromBoxesSilent();
        return typed == null ? selectionBounds : typed;
    }

    private ChunkSelectionBounds boundsFromBoxesSilent() {
        if (!hasAnyBoxInput()) return null;
        try {
            int p1x = Integer.parseInt(pos1XBox.m_94155_().trim());
            int p1z = Integer.parseInt(pos1ZBox.m_94155_().trim());
            // Unlike boundsFromBoxes, blank pos2 boxes fail here, so after a single click the
            // preview shows selectionBounds.
            int p2x = Integer.parseInt(pos2XBox.m_94155_().trim());
            int p2z = Integer.parseInt(pos2ZBox.m_94155_().trim());
            ChunkSelectionBounds bounds = new ChunkSelectionBounds();
            bounds.setPos1(new ChunkPos(p1x, p1z));
            bounds.setPos2(new ChunkPos(p2x, p2z));
            return bounds;
        } catch (Throwable ignored) {
            // Errors fall back to the clicked selection without a message, so drawing each frame
            // posts nothing to chat.
            return selectionBounds;
        }
    }

    private void showLocalMessage(String message) {
        var mc = Minecraft.m_91087_();
        // Messages go to the local player only; with no player, nothing is shown.
        if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237113_(message), false);
    }
}
