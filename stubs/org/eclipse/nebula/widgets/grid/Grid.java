/*
 * Stand-in for Nebula's org.eclipse.nebula.widgets.grid.Grid, which no registry here serves.
 * An SWT Table that keeps its own focus cell and cell selection (points, x = column, y = row),
 * with only the members PGrid calls.
 */
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class Grid extends Table {

    private final List<Point> cellSelection = new ArrayList<>();

    private GridItem focusItem;

    private GridColumn focusColumn;

    private boolean cellSelectionEnabled;

    public Grid(Composite parent, int style) {
        super(parent, style);
        addListener(SWT.MouseDown, this::selectClickedCell);
        addListener(SWT.KeyDown, this::moveFocusCell);
        addListener(SWT.EraseItem, this::paintCell);
    }

    @Override
    protected void checkSubclass() {
        // A Grid is a Table by design.
    }

    public void setCellSelectionEnabled(boolean cellSelectionEnabled) {
        this.cellSelectionEnabled = cellSelectionEnabled;
    }

    public Point[] getCellSelection() {
        return cellSelection.toArray(new Point[0]);
    }

    /**
     * Unlike Nebula's Grid, which ignores this while cell selection is off and rejects a null or
     * nonexistent cell, any cell is stored here.
     */
    public void setCellSelection(Point cell) {
        cellSelection.clear();
        cellSelection.add(cell);
        redraw();
    }

    public Point getFocusCell() {
        return new Point(focusColumn == null ? -1 : indexOf(focusColumn), focusItem == null ? -1 : indexOf(focusItem));
    }

    public void setFocusItem(GridItem item) {
        focusItem = item;
    }

    public void setFocusColumn(GridColumn column) {
        focusColumn = column;
    }

    @Override
    public GridColumn getColumn(int index) {
        return (GridColumn) super.getColumn(index);
    }

    @Override
    public GridItem getItem(int index) {
        return (GridItem) super.getItem(index);
    }

    @Override
    public GridItem[] getSelection() {
        TableItem[] items = super.getSelection();
        return Arrays.copyOf(items, items.length, GridItem[].class);
    }

    /**
     * A click selects the clicked cell and makes it the focus cell; Shift selects the rectangle from
     * the focus cell to the clicked one, Ctrl adds or removes the clicked cell.
     */
    private void selectClickedCell(Event event) {
        Point point = new Point(event.x, event.y);
        TableItem item = getItem(point);
        if (!cellSelectionEnabled || item == null) {
            return;
        }
        for (int x = 0; x < getColumnCount(); x++) {
            if (item.getBounds(x).contains(point)) {
                Point cell = new Point(x, indexOf(item));
                Point focus = getFocusCell();
                if ((event.stateMask & SWT.SHIFT) != 0 && focus.x >= 0 && focus.y >= 0) {
                    cellSelection.clear();
                    for (int i = Math.min(focus.x, cell.x); i <= Math.max(focus.x, cell.x); i++) {
                        for (int j = Math.min(focus.y, cell.y); j <= Math.max(focus.y, cell.y); j++) {
                            cellSelection.add(new Point(i, j));
                        }
                    }
                    redraw();
                    return;
                }
                if ((event.stateMask & SWT.MOD1) == 0) {
                    cellSelection.clear();
                }
                if (!cellSelection.remove(cell)) {
                    cellSelection.add(cell);
                }
                focusCell(cell);
            }
        }
    }

    /**
     * The arrow keys move the focus cell and select it.
     */
    private void moveFocusCell(Event event) {
        Point cell = getFocusCell();
        if (!cellSelectionEnabled || cell.x < 0 || cell.y < 0) {
            return;
        }
        // Only plain arrows move here; Nebula's Grid also handles Home, End and the page keys, and
        // extends the selection with Shift.
        if (event.keyCode == SWT.ARROW_LEFT) {
            cell.x--;
        } else if (event.keyCode == SWT.ARROW_RIGHT) {
            cell.x++;
        } else if (event.keyCode == SWT.ARROW_UP) {
            cell.y--;
        } else if (event.keyCode == SWT.ARROW_DOWN) {
            cell.y++;
        } else {
            return;
        }
        if (cell.x >= 0 && cell.x < getColumnCount() && cell.y >= 0 && cell.y < getItemCount()) {
            setCellSelection(cell);
            focusCell(cell);
        }
    }

    private void focusCell(Point cell) {
        setFocusItem(getItem(cell.y));
        setFocusColumn(getColumn(cell.x));
        redraw();
    }

    /**
     * Paints the selected cells, and every other cell with its own background, instead of the
     * selected rows that the Table would paint.
     */
    private void paintCell(Event event) {
        TableItem item = (TableItem) event.item;
        boolean selected = cellSelection.contains(new Point(event.index, indexOf(item)));
        event.gc.setBackground(selected ? getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION) : item.getBackground(event.index));
        event.gc.fillRectangle(event.x, event.y, event.width, event.height);
        event.detail &= ~(SWT.SELECTED | SWT.HOT | SWT.FOCUSED | SWT.BACKGROUND);
    }
}
