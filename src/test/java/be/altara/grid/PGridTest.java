/*
 * Drives PGrid through its public calls on a live SWT Display and checks each result twice, in the
 * text the Grid shows and in what getData() returns. Each test builds grids in a fresh shell, then
 * moves the focus cell and cell selection with synthetic mouse events, types with posted key
 * events, or copies and pastes directly. flush() must run after layout and after posted input, so
 * that events are handled before an assertion reads the widget. Copies made by one grid are read
 * back from the clipboard with MemoryTransfer and pasted at an explicit column and row.
 */
package be.altara.grid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives PGrid as a caller does, on a real Display (under Xvfb where there is no screen).
 */
class PGridTest {

    /**
     * Created once when the class loads and never disposed here; tests share it, and only their
     * shells come and go.
     */
    private static final Display display = new Display();

    private Shell shell;

    @BeforeEach
    void openShell() {
        // Every grid a test makes is a child of this shell, so disposing it after the test removes
        // them all.
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        // Large enough that the clicked cells of the biggest test grid, five rows by four columns,
        // have real on-screen bounds.
        shell.setSize(600, 400);
        shell.open();
    }

    @AfterEach
    void closeShell() {
        shell.dispose();
    }

    /** a b c / d e - / - - - */
    private PGrid grid() {
        // Three columns; the all-null third row is left out of getData(), as
        // createsGridsFromASizeDataOrContent asserts.
        return show(PGrid.createMatrixGrid(shell, 3, new Object[][] {{"a", "b", "c"}, {"d", "e", null}, {null, null, null}}));
    }

    private PGrid show(PGrid grid) {
        // Layout and pumping come first because click() needs the real cell bounds that the items
        // get from them.
        shell.layout();
        flush();
        return grid;
    }

    private static void flush() {
        // Pumps for a fixed 100 ms instead of stopping at readAndDispatch's first false, which
        // gives posted native key events time to arrive and be handled.
        for (long end = System.nanoTime() + 100_000_000L; System.nanoTime() < end;) {
            display.readAndDispatch();
        }
    }

    /** Sends the Grid the mouse click it gets on the cell at column x, row y. */
    private static void click(PGrid grid, int x, int y, int stateMask) {
        Rectangle bounds = grid.getGridControl().getItem(y).getBounds(x);
        Event event = new Event();
        // Two pixels inside the cell's top-left corner, so the Grid's hit test finds this item and
        // this column; MOD1 in stateMask toggles the cell, and SHIFT selects the rectangle from
        // the focus cell.
        event.x = bounds.x + 2;
        event.y = bounds.y + 2;
        event.button = 1;
        event.stateMask = stateMask;
        grid.getGridControl().notifyListeners(SWT.MouseDown, event);
    }

    /**
     * Goes through the OS queue to the focused control, as typing would; a keyCode of 0 with a
     * character sends a plain character key.
     */
    private static void press(int keyCode, char character) {
        Event event = new Event();
        event.type = SWT.KeyDown;
        event.keyCode = keyCode;
        event.character = character;
        display.post(event);
        // The same event is posted again with only its type changed.
        event.type = SWT.KeyUp;
        display.post(event);
        flush();
    }

    private static TransferObject copied() {
        Clipboard clipboard = new Clipboard(display);
        try {
            // Returns what the last copy call stored, to be handed to the paste overload that
            // takes a position and leaves the focus cell alone.
            return (TransferObject) clipboard.getContents(PGrid.MemoryTransfer.getInstance());
        } finally {
            clipboard.dispose();
        }
    }

    /** Checks what the grid shows and what getData() holds against rows such as "a b -", "-" being empty. */
    private static void assertShows(PGrid grid, String... rows) {
        flush();
        Grid control = grid.getGridControl();
        Object[][] data = grid.getData();
        // Shown rows must match exactly, while getData() may hold fewer rows or cells; those are
        // read as null below.
        assertEquals(rows.length, control.getItemCount(), "rows shown");
        for (int y = 0; y < rows.length; y++) {
            String[] cells = rows[y].split(" ");
            assertEquals(cells.length, control.getColumnCount(), "columns shown");
            for (int x = 0; x < cells.length; x++) {
                String expected = cells[x].equals("-") ? "" : cells[x];
                Object value = y < data.length && x < data[y].length ? data[y][x] : null;
                assertEquals(expected, control.getItem(y).getText(x), "shown at " + x + "," + y);
                // null and "" both compare as "", so either one matches "-".
                assertEquals(expected, value == null ? "" : value, "data at " + x + "," + y);
            }
        }
    }

    @Test
    void createsGridsFromASizeDataOrContent() {
        PGrid sized = show(PGrid.createMatrixGrid(shell, 2, 3));
        assertShows(sized, "- -", "- -", "- -");
        // Three empty rows are shown, yet getData() holds none, since every cell is null.
        assertEquals(0, sized.getData().length);
        assertShows(grid(), "a b c", "d e -", "- - -");
        // A second grid made by grid() in the same shell; its all-null last row is dropped from
        // the data.
        assertArrayEquals(new Object[][] {{"a", "b", "c"}, {"d", "e", null}}, grid().getData());

        Content content = new DefaultContentImpl();
        Column column = new DefaultColumnImpl("name", "Name");
        content.addColumn(column);
        HashMap<Column, Object> values = new HashMap<>();
        values.put(column, "x");
        content.addRow(new HashRow(values));
        PGrid fromContent = show(PGrid.createMatrixGrid(shell, content));
        assertShows(fromContent, "x");
        // The title comes from the column's second constructor argument.
        assertEquals("Name", fromContent.getGridControl().getColumn(0).getText());
    }

    @Test
    void wholeColumnsAndRowsPasteAtTheFocusCell() {
        PGrid grid = grid();
        grid.copyRowToClipboard(1); // d e: the empty last cell is left out
        click(grid, 1, 2, SWT.NONE);
        grid.pasteClipboardContent();
        grid.copyColumnToClipboard(0); // a d
        click(grid, 2, 1, SWT.NONE);
        grid.pasteClipboardContent();
        // Row d e pasted rightward from (1,2) gives "- d e"; column a d pasted downward from (2,1)
        // then puts a at (2,1) and d at (2,2).
        assertShows(grid, "a b c", "d e a", "- d d");

        PGrid numbers = show(PGrid.createMatrixGrid(shell, 2, new Object[][] {{1, 2}, {3}}));
        numbers.copyRowToClipboard(0); // 1 2
        grid.pasteClipboardContent(0, 2, copied());
        numbers.copyColumnToClipboard(0); // 1 3
        grid.pasteClipboardContent(2, 0, copied());
        // The pasted numbers keep their Integer type rather than becoming text.
        assertArrayEquals(new Object[][] {{"a", "b", 1}, {"d", "e", 3}, {1, 2, "d"}}, grid.getData());
    }

    @Test
    void rangesPasteAtTheFocusCellOrAtAnyCell() {
        PGrid grid = grid();
        // Column 1, rows 1 to 2; unlike a whole row or column, a range keeps its empty cell, so
        // pasting it at (0,0) clears d at (0,1).
        grid.copyColumnRange(1, 1, 2); // e -
        click(grid, 0, 0, SWT.NONE);
        grid.pasteClipboardContent();
        grid.copyRowRange(0, 1, 2); // b c
        grid.pasteClipboardContent(0, 2, copied());
        assertShows(grid, "e b c", "- e -", "b c -");
    }

    @Test
    void selectedCellsPasteWithTheirGapsAndOneCellFillsASelection() {
        PGrid grid = grid();
        click(grid, 0, 0, SWT.NONE);
        click(grid, 0, 2, SWT.MOD1);
        // The skipped middle cell is a gap: pasting leaves e at (1,1) untouched.
        grid.copyColumnSelection(0); // a, gap, -
        click(grid, 1, 0, SWT.NONE);
        grid.pasteClipboardContent();
        assertShows(grid, "a a c", "d e -", "- - -");

        click(grid, 0, 1, SWT.NONE);
        click(grid, 2, 1, SWT.MOD1);
        grid.copyRowSelection(1); // d, gap, -
        click(grid, 0, 0, SWT.NONE);
        grid.pasteClipboardContent();
        assertShows(grid, "d a -", "d e -", "- - -");

        grid.copyColumnRange(1, 1, 1); // e
        click(grid, 1, 2, SWT.NONE);
        // Shift selects (1,2) and (2,2) without moving the focus cell, and the single copied cell
        // fills each selected cell.
        click(grid, 2, 2, SWT.SHIFT);
        grid.pasteClipboardContent();
        assertShows(grid, "d a -", "d e -", "- e e");
    }

    @Test
    void editsInPlaceFromTheKeyboard() {
        PGrid grid = grid();
        Grid control = grid.getGridControl();
        click(grid, 1, 0, SWT.NONE);
        // Focus is forced so that the posted keys reach the grid; it is forced again before each
        // later group of keys.
        control.forceFocus();
        flush();
        press(0, 'x'); // opens the editor with x
        assertEquals("x", ((org.eclipse.swt.widgets.Text) grid.getEditor().getControl()).getText());
        press(SWT.CR, '\r'); // saves it and edits the cell below
        assertShows(grid, "a x c", "d e -", "- - -");
        assertEquals(new Point(1, 1), control.getFocusCell());

        control.forceFocus();
        click(grid, 0, 1, SWT.NONE);
        click(grid, 1, 2, SWT.SHIFT);
        // Backspace clears (0,1), (1,1) and the two cells below it, all of them selected by the
        // shift-click.
        press(SWT.BS, '\b'); // an empty editor, the other selected cells cleared
        press(SWT.CR, '\r'); // an empty text stores null
        assertShows(grid, "a x c", "- - -", "- - -");

        control.forceFocus();
        click(grid, 2, 0, SWT.NONE);
        // Tab from the last column moves to the first cell of the next row, and that cell alone is
        // selected.
        press(SWT.TAB, '\t'); // wraps to the next row
        assertEquals(new Point(0, 1), control.getFocusCell());
        assertArrayEquals(new Point[] {new Point(0, 1)}, control.getCellSelection());
    }

    /** A row that refuses a number column's value that is no number. */
    private static Row numberRow(final Column number) {
        final HashMap<Column, Object> values = new HashMap<>();
        return new Row() {
            @Override
            public Object getCellValue(Column column) {
                return values.get(column);
            }

            @Override
            public void setCellValue(Column column, Object value) throws PgridNumberFormatException {
                // Only the given column is checked, by identity; null is allowed, and any other
                // value whose text is not all digits is refused.
                if (column == number && value != null && !value.toString().matches("\\d+")) {
                    throw new PgridNumberFormatException();
                }
                values.put(column, value);
            }
        };
    }

    @Test
    void refusedValuesStayAsRedErrorCells() {
        Content content = new DefaultContentImpl();
        Column number = new DefaultColumnImpl("number", "Number");
        content.addColumn(new DefaultColumnImpl("name", "Name"));
        content.addColumn(number);
        content.addRow(numberRow(number));
        content.addRow(numberRow(number));
        PGrid grid = show(PGrid.createMatrixGrid(shell, content));
        // Strings, so "7" passes the digit check and "old" does not.
        PGrid source = show(PGrid.createMatrixGrid(shell, 1, new Object[][] {{"7"}, {"old"}}));
        source.copyColumnToClipboard(0);
        grid.pasteClipboardContent(1, 0, copied());
        flush();

        // "old" was refused at (1,1), so the second row holds only nulls and is absent from the
        // data, while the grid still shows the refused text on red.
        assertArrayEquals(new Object[][] {{null, "7"}}, grid.getData());
        assertEquals("old", grid.getGridControl().getItem(1).getText(1));
        assertEquals(new RGB(255, 0, 0), grid.getGridControl().getItem(1).getBackground(1).getRGB());
        Point errorCell = new Point(1, 1);
        assertTrue(grid.isSelectionArrayContainingAnErrorCell(new Point[] {new Point(1, 0), errorCell}));
        grid.checkAndUpDateErrors(errorCell);
        // Once checkAndUpDateErrors has looked at the cell, it no longer counts as an error cell.
        assertFalse(grid.isSelectionArrayContainingAnErrorCell(new Point[] {errorCell}));
        grid.getGridControl().setSelection(0);
        source.copyRowToClipboard(1); // old
        grid.pasteClipboardContent(1, 1, copied());
        // Row 0 being selected does not spread the paste; only (1,1) changes, and it turns red
        // again.
        assertEquals("7", grid.getGridControl().getItem(0).getText(1));
        assertEquals("old", grid.getGridControl().getItem(1).getText(1));
        assertEquals(new RGB(255, 0, 0), grid.getGridControl().getItem(1).getBackground(1).getRGB());
        grid.createErrorCell(new Point(0, 1), "x");
        assertTrue(grid.isSelectionArrayContainingAnErrorCell(new Point[] {new Point(0, 1)}));
    }

    @Test
    void pastesPastTheEdgeShowTheRowsAndColumnsTheyAdd() {
        PGrid grid = show(PGrid.createMatrixGrid(shell, 3, new Object[][] {{"a", "b", "c"}, {"d", "e", "f"}}));
        PGrid source = show(PGrid.createMatrixGrid(shell, 4, new Object[][] {{"1", "2", "3", "4"}, {"5"}, {"6"}}));
        source.copyColumnToClipboard(0); // 1 5 6
        grid.pasteClipboardContent(1, 1, copied());
        source.copyRowRange(0, 0, 1); // 1 2
        grid.pasteClipboardContent(0, 4, copied());
        source.copyRowToClipboard(0); // 1 2 3 4
        grid.pasteClipboardContent(0, 0, copied());
        // Column 1 5 6 pasted at (1,1) adds rows 2 and 3, row range 1 2 at (0,4) adds row 4, and
        // row 1 2 3 4 at (0,0) adds a fourth column; every new cell that nothing is pasted into
        // stays empty.
        assertShows(grid, "1 2 3 4", "d 1 f -", "- 5 - -", "- 6 - -", "1 2 - -");
    }
}
