/*
 * Provides a spreadsheet-like editable grid: a Nebula GridTableViewer shows a Content model of
 * Rows and Columns, and each cell is edited through one shared text editor. Copy methods gather
 * cell values into a TransferObject tagged ROW or COLUMN and put it on the clipboard through
 * MemoryTransfer. MemoryTransfer keeps the Java object in memory and writes only a timestamp token
 * to the native clipboard. Paste writes those values from the focus cell or into each selected
 * cell, growing the model through the abstract createRow and createColumn factories. Failed writes
 * are kept in errorCells and painted red by updateErrors. createGrid must run before anything that
 * touches viewer; the static createMatrixGrid factories call it.
 */
package be.altara.grid;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.beedraz.semantics_II.EditException;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.jface.gridviewer.GridViewerEditor;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Subclasses supply createRow and createColumn, which are called only when a paste needs more rows
 * or columns than the model has.
 */
public abstract class PGrid {
	private Composite parent;
	private GridTableViewer viewer;
	/**
	 * Set by EditingSupport.initializeCellEditorValue when an edit starts and cleared in the
	 * editor's deactivate; the Return-key handling and updateCellWithErrorFeedBack read it.
	 */
	private ViewerCell currentCell;
	/**
	 * A single TextCellEditor created in createGrid and returned by every column's EditingSupport.
	 */
	private TextCellEditor editor;
	private Content content;

	/**
	 * Sentinel that marks gaps in a copied selection; the paste loops compare by identity and skip
	 * these slots, leaving those cells untouched.
	 */
	private static Object notPastedObject = new Object();
	/**
	 * Cells whose last paste failed; a later successful paste to the same cell removes its entry,
	 * and updateErrors repaints the rest.
	 */
	final List<ErrorCell> errorCells = Lists.newArrayList();

	protected PGrid(Composite parent, Content content) {
		this.parent = parent;
		this.content = content;
	}

	/**
	 * Copies rows startRow through endRow inclusive of one column, keeping nulls; startRow 2 and
	 * endRow 4 give three values. Indices are not range-checked.
	 */
	public void copyColumnRange(int column, int startRow, int endRow) {
		Column colData = content.getColumns()[column];
		Row[] rows = content.getRows();
		List<Object> values = new ArrayList<>(endRow -
											  startRow + 1);
		for (int i = startRow; i <= endRow; i++) {
			values.add(rows[i].getCellValue(colData));

		}
		TransferObject transferObject = new TransferObject(TransferObject.COLUMN, values.toArray());
		createClipboardEntry(transferObject);
	}

	/**
	 * Row counterpart of copyColumnRange: copies columns startColumn through endColumn inclusive
	 * of one row.
	 */
	public void	copyRowRange(int row, int startColumn, int endColumn) {
		Row rowData = content.getRows()[row];
		Column[] columns = content.getColumns();
		List<Object> values = new ArrayList<>(endColumn - startColumn + 1);
		for (int i = startColumn; i <= endColumn; i++) {
			values.add(rowData.getCellValue(columns[i]));

		}
		TransferObject transferObject = new TransferObject(TransferObject.ROW, values.toArray());
		createClipboardEntry(transferObject);
	}

	/**
	 * Walks the column bottom-up so trailing nulls are dropped but nulls between values are kept:
	 * [a, null, b, null, null] becomes [a, null, b]. An all-null column yields an empty array.
	 */
	public void copyColumnToClipboard(int column) {
		Column columnData = content.getColumns()[column];
		Row[] rows = content.getRows();
		ArrayList<Object> arrayList = new ArrayList<Object>(rows.length);
		boolean lastRowDataIsNotNull = false;
		//Skip last rows when empty and add the rest as data.
		for (int i = rows.length - 1; i >= 0; i--) {
			Object value = rows[i].getCellValue(columnData);
			if (value != null || lastRowDataIsNotNull) {
				lastRowDataIsNotNull = true;
				arrayList.add(value);
			}
		}
		// Values were collected bottom-up, so reversing restores top-to-bottom order.
		Collections.reverse(arrayList);
		TransferObject transferObject = new TransferObject(TransferObject.COLUMN, arrayList.toArray());
		createClipboardEntry(transferObject);
	}

	/**
	 * Same trailing-null trimming as copyColumnToClipboard, applied right to left across one row.
	 */
	public void	copyRowToClipboard(int row) {
		Row rowData = content.getRows()[row];
		Column[] columns = content.getColumns();
		ArrayList<Object> arrayList = new ArrayList<Object>(columns.length);
		boolean lastColDataIsNotNull = false;
		//Skip last columns when empty and add the rest as data.
		for (int i = columns.length - 1; i >= 0; i--) {
			Object value = rowData.getCellValue(columns[i]);
			if (value != null || lastColDataIsNotNull) {
				lastColDataIsNotNull = true;
				arrayList.add(value);
			}
		}
		Collections.reverse(arrayList);
		TransferObject transferObject = new TransferObject(TransferObject.ROW, arrayList.toArray());
		createClipboardEntry(transferObject);
	}

	/**
	 * Copies only the selected cells of one column, spanning the lowest to the highest selected
	 * row. If rows 2 and 5 are selected, the array holds four entries, [v2, gap, gap, v5], with
	 * the sentinel in the gaps. With nothing selected in the column, the clipboard is left
	 * unchanged.
	 */
	public void copyColumnSelection(int column) {
		Column colData = content.getColumns()[column];
		List<Point> selection = new ArrayList<>();
		for (Point point : viewer.getGrid().getCellSelection()) {
			if (point.x == column) {
				selection.add(point);
			}
		}
		if (selection.isEmpty()) {
			return;
		}
		Collections.sort(selection, new Comparator<Point>() {
			@Override
			public int compare(Point o1, Point o2) {
				// Subtraction is a valid comparator here because cell indices are non-negative and
				// small.
				return o1.y - o2.y;
			}
		});
		Object[] obs = new Object[selection.get(selection.size() - 1).y - selection.get(0).y + 1];
		Row[] rows = content.getRows();
		// The whole span is pre-filled with the sentinel, so any row inside it that is not
		// selected is skipped on paste.
		Arrays.fill(obs, notPastedObject);
		int base = selection.get(0).y;
		for (Point point : selection) {
			obs[point.y - base] = rows[point.y].getCellValue(colData);
		}
		TransferObject transferObject = new TransferObject(TransferObject.COLUMN, obs);
		createClipboardEntry(transferObject);
	}

	/**
	 * Row counterpart of copyColumnSelection: the selected cells of one row, ordered by column,
	 * with the sentinel in unselected gaps.
	 */
	public void	copyRowSelection(int row) {
		Row rowData = content.getRows()[row];
		List<Point> selection = new ArrayList<>();
		for (Point point : viewer.getGrid().getCellSelection()) {
			if (point.y == row) {
				selection.add(point);
			}
		}

		if (selection.isEmpty()) {
			return;
		}
		Collections.sort(selection, new Comparator<Point>() {
			@Override
			public int compare(Point o1, Point o2) {
				return o1.x - o2.x;
			}
		});
		Object[] obs = new Object[selection.get(selection.size() - 1).x - selection.get(0).x + 1];
		Column[] cols = content.getColumns();
		Arrays.fill(obs, notPastedObject);
		int base = selection.get(0).x;
		for (Point point : selection) {
			obs[point.x - base] = rowData.getCellValue(cols[point.x]);
		}
		TransferObject transferObject = new TransferObject(TransferObject.ROW, obs);
		createClipboardEntry(transferObject);
	}

	/**
	 * Opens a Clipboard for this single write and disposes it afterwards. MemoryTransfer is the
	 * only format offered, so the native clipboard holds only its timestamp token.
	 */
	private void createClipboardEntry(TransferObject transferObject) {
		Clipboard clipboard = new Clipboard(parent.getDisplay());
		Transfer[] transfers = new Transfer[] {MemoryTransfer.getInstance()};
		clipboard.setContents(new Object[]{transferObject}, transfers);
		clipboard.dispose();
	}

	/**
	 * When one value was copied and several cells are selected, that value is pasted into every
	 * selected cell. Otherwise the whole array is pasted starting at the focus cell. A null
	 * TransferObject, for example when the clipboard no longer carries this grid's token, changes
	 * nothing.
	 */
	public void pasteClipboardContent() {
		Point[] points = viewer.getGrid().getCellSelection();
		Clipboard clipboard = new Clipboard(parent.getDisplay());
		MemoryTransfer memoryTransfer = MemoryTransfer.getInstance();
		TransferObject transferObject = (TransferObject) clipboard.getContents(memoryTransfer);
		//One object copied and more than one selection of cells.
		if (isOneCellCopiedAndMoreThanOneCellSelectedForPasting(points, transferObject)) {
			pasteCell(transferObject, points);
		} else {
			//only focus cell selected paste
			Point point = viewer.getGrid().getFocusCell();
			pasteCell(transferObject, point);
		}
		clipboard.dispose();
	}

	private boolean isOneCellCopiedAndMoreThanOneCellSelectedForPasting(Point[] points, TransferObject transferObject) {
		// A single-value copy into a multi-cell selection is treated as a fill; anything else is
		// laid out from one anchor.
		if (points.length > 1 && transferObject != null && transferObject.data.length == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Each point is used as a paste anchor. Negative coordinates are clamped to 0, so an anchor of
	 * (-1, -1) pastes at (0, 0).
	 */
	private void pasteCell(TransferObject transferObject, Point... points) {
		for (int i = 0; i < points.length; i++) {
			int x = 0;
			int y = 0;
			if (points != null) {
				x = Math.max(points[i].x, 0);
				y = Math.max(points[i].y, 0);
			}
			pasteClipboardContent(x, y, transferObject);

		}
	}

	/**
	 * x is the column index and y the row index. A type other than ROW or COLUMN is ignored.
	 */
	public void pasteClipboardContent(int x, int y, TransferObject transferObject) {
		if (transferObject == null) {
			return;
		}
		if (transferObject.type == TransferObject.ROW) {
			this.pasteRow(transferObject.data, x, y);
		} else if (transferObject.type == TransferObject.COLUMN) {
			this.pasteCol(transferObject.data, x, y);
		}
	}

	/**
	 * Lays data to the right, starting at colIndex in row rowIndex. First it adds columns until
	 * the count reaches colIndex + data.length; with 3 columns, pasting 4 values at column 1 adds
	 * 2 columns. Then it appends rows up to rowIndex and registers them with the viewer.
	 */
	private void pasteRow(Object[] data, int colIndex, int rowIndex) {
		Column[] cols = content.getColumns();
		if (cols.length < data.length + colIndex) {
			for (int i = cols.length; i < data.length + colIndex; i++) {
				addColumn();
			}
		}
		Row[] rows = content.getRows();
		List<Object> rowsToUpdate = new ArrayList<>();
		if (rows.length < rowIndex + 1) {
			for (int i = rows.length; i < rowIndex + 1; i++) {
				Row row = createRow();
				content.addRow(row);
				rowsToUpdate.add(row);
			}
			viewer.add(rowsToUpdate.toArray());
		}

		// Re-read after the growth above so that the indices used below are within the enlarged
		// model.
		rows = content.getRows();
		cols = content.getColumns();
		Row rowToEdit = rows[rowIndex];
		for (int i = 0; i < data.length; i++) {
			if(data[i] != notPastedObject) {
				// The ErrorCell is built before the write so it can either be recorded on failure
				// or be used to drop an earlier error at the same position.
				ErrorCell errorCell = new ErrorCell(rowIndex, i + colIndex, Objects.toString(data[i], ""));
				errorCell.setSelectionType(ErrorCell.PgridSelectionType.ROW);
				try {
					rowToEdit.setCellValue(cols[i + colIndex], data[i]);
					// On success, any earlier error entry for this position is removed and the row
					// is refreshed.
					checkAndUpdateErrorCellsCollection(errorCell);
					viewer.update(rowToEdit, null);
				} catch (EditException e) {
					errorCells.add(errorCell);
				} catch (PgridNumberFormatException e) {
					errorCells.add(errorCell);
				}
			}
		}
		// Repaints all remaining error cells after the whole paste.
		updateErrors();
	}

	/**
	 * Lays data downward, starting at rowIndex in column colIndex. Rows grow to rowIndex +
	 * data.length, so 5 rows with 3 values pasted at row 4 adds 2 rows. Columns grow to colIndex +
	 * 1.
	 */
	private void pasteCol(Object[] data, int colIndex, int rowIndex) {
		Row[] rows = content.getRows();
		List<Object> rowsToUpdate = new ArrayList<>();
		if (rows.length < data.length + rowIndex) {
			for (int i = rows.length; i < data.length + rowIndex; i++) {
				Row row = createRow();
				content.addRow(row);
				rowsToUpdate.add(row);
			}
			viewer.add(rowsToUpdate.toArray());
		}
		Column[] cols = content.getColumns();
		if (cols.length < colIndex + 1) {
			for (int i = cols.length; i < colIndex + 1; i++) {
				addColumn();
			}
		}
		rows = content.getRows();
		Column editColumn = content.getColumns()[colIndex];
		for (int i = 0; i < data.length; i++) {
			if(data[i] != notPastedObject) {
				ErrorCell cell = new ErrorCell(rowIndex + i, colIndex, Objects.toString(data[i], ""));
				cell.setSelectionType(ErrorCell.PgridSelectionType.COLUMN);
				try {
					rows[rowIndex + i].setCellValue(editColumn, data[i]);
					viewer.update(rows[rowIndex + i], null);
					checkAndUpdateErrorCellsCollection(cell);
				} catch (EditException e) {
					errorCells.add(cell);
				} catch (PgridNumberFormatException e) {
					errorCells.add(cell);
				}
			}
		}
		updateErrors();
	}

	/**
	 * The model column is added to content before its viewer column is created, so the new label
	 * provider reads a column the content already knows.
	 */
	private void addColumn() {
		Column column = createColumn();
		content.addColumn(column);
		createColumn(viewer, column);
	}

	protected abstract Row createRow();

	protected abstract Column createColumn();

	/**
	 * Starts with numRows by numColumns null cells.
	 */
	public static PGrid createMatrixGrid(Composite parent, int numColumns, int numRows) {
		return createMatrixGrid(parent, numColumns, new Object[numRows][numColumns]);
	}

	/**
	 * Columns are labelled "Col 0", "Col 1" and so on, each with a random UUID. Values beyond
	 * numColumns in a data row are dropped, and a shorter row simply has no map entry for its
	 * missing columns. Paste growth adds "New Col" columns and empty HashRows.
	 */
	public static PGrid createMatrixGrid(Composite parent, int numColumns, final Object[][] data) {
		Content content = new DefaultContentImpl();
		for (int i = 0; i < numColumns; i++) {
			Column column = new DefaultColumnImpl(UUID.randomUUID().toString(), "Col " + i); //$NON-NLS-1$
			content.addColumn(column);
		}
		Column[] columns = content.getColumns();
		for (Object[] objectArray : data) {
			int index = 0;
			Map<Column, Object> map = new HashMap<>();
			for (Object object : objectArray) {
				if (index < columns.length) {
					map.put(columns[index], object);
				}
				index++;
			}
			HashRow row = new HashRow(map);
			content.addRow(row);
		}
		PGrid pGrid = new PGrid(parent, content) {

			@Override
			protected Column createColumn() {
				return new DefaultColumnImpl(UUID.randomUUID().toString(), "New Col");
			}

			@Override
			protected Row createRow() {
				return new HashRow(new HashMap<Column, Object>());
			}
		};
		pGrid.createGrid();
		return pGrid;
	}

	/**
	 * Wraps an existing Content with the same growth factories as the array-based factory.
	 */
	public static PGrid createMatrixGrid(Composite parent, Content content) {
		PGrid pGrid = new PGrid(parent, content) {

			@Override
			protected Column createColumn() {
				return new DefaultColumnImpl(UUID.randomUUID().toString(), "New Col");
			}

			@Override
			protected Row createRow() {
				return new HashRow(new HashMap<Column, Object>());
			}
		};
		pGrid.createGrid();
		return pGrid;
	}


	public Grid getGridControl() {
		return viewer.getGrid();
	}

	public GridTableViewer getViewer() {
		return viewer;
	}

	/**
	 * Trims trailing nulls from each row and trailing all-empty rows, keeping interior gaps, then
	 * pads to a rectangle. For rows [a,null,null], [null,null,null], [b,c,null], [null,null,null],
	 * the bottom row is dropped, row 2 becomes [b,c], row 1 is kept as empty, and the result is
	 * [[a,null],[null,null],[b,c]].
	 */
	public Object[][] getData() {
		Column[] columns = content.getColumns();
		Row[] rows = content.getRows();
		List<List<Object>> rowsList = new ArrayList<>(rows.length);
		boolean lastRowDataIsNotNull = false;
		int maxRowLenght = 0;
		//Skip last rows when empty and add the rest as data.
		for (int i = rows.length - 1; i >= 0; i--) {
			boolean lastColDataIsNotNull = false;
			List<Object> arrayList = new ArrayList<Object>(columns.length);
			//Skip last columns when empty and add the rest as data.
			for (int j = columns.length - 1; j >= 0; j--) {
				Object value = rows[i].getCellValue(columns[j]);
				if (value != null || lastColDataIsNotNull) {
					lastColDataIsNotNull = true;
					arrayList.add(value);
				}
			}
			Collections.reverse(arrayList);
			// Once a non-empty row has been seen below, empty rows above it are kept so that row
			// positions are preserved.
			if (lastColDataIsNotNull || lastRowDataIsNotNull) {
				lastRowDataIsNotNull = true;
				rowsList.add(arrayList);
				maxRowLenght = Math.max(maxRowLenght, arrayList.size());
			}
		}
		Collections.reverse(rowsList);
		Object[][] result = new Object[rowsList.size()][maxRowLenght];
		int base = 0;
		for (List<Object> rowData : rowsList) {
			// Each row is copied into a preallocated array of width maxRowLenght; slots past the
			// row's own length stay null.
			rowData.toArray(result[base++]);
		}
		return result;
	}

	/**
	 * Builds the viewer, the editor activation rules, the shared editor, one viewer column per
	 * model column, and the content provider. Returns the grid control.
	 */
	protected Control createGrid() {
		viewer = new GridTableViewer(parent);
		viewer.getGrid().setHeaderVisible(true);
		viewer.getGrid().setCellSelectionEnabled(true);

		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(viewer) {

			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				// keyboard events
				if (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED) {
					// Arrow keys move the cell selection instead of opening the editor.
					if (event.keyCode == SWT.ARROW_DOWN || event.keyCode == SWT.ARROW_LEFT || event.keyCode == SWT.ARROW_RIGHT
							|| event.keyCode == SWT.ARROW_UP) {
						return false;
					}
					// A modifier key or Escape pressed alone does not start editing.
					if (event.keyCode == SWT.SHIFT || event.keyCode == SWT.CTRL
							|| event.keyCode == SWT.ALT || event.keyCode == SWT.COMMAND || event.keyCode == SWT.ESC) {
						return false;

					}

					// Do this here to navigate between the cells with return/ tabs
					if (event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR) {

						// Enter moves to the cell below, or above with Shift, without editing. The
						// selection change runs later through asyncExec, after the current key
						// event has been handled.
						int diff = ViewerCell.BELOW;
						// The masks are ANDed so the result equals SHIFT only when Shift is held.
						if ((event.stateMask & SWT.MODIFIER_MASK & SWT.SHIFT) == SWT.SHIFT) {
							diff = ViewerCell.ABOVE;
						}
						final ViewerCell neighbor = ((ViewerCell)event.getSource()).getNeighbor(diff, true);
						if (neighbor != null) {
							viewer.getControl().getDisplay().asyncExec(new Runnable() {

								@Override
								public void run() {
									StructuredSelection selection = new StructuredSelection(neighbor.getElement());
									viewer.setSelection(selection, true);
									viewer.getGrid().setCellSelection(new Point(neighbor.getColumnIndex(), viewer.getGrid().indexOf((GridItem) neighbor.getItem())));
									viewer.getGrid().setFocusItem((GridItem) neighbor.getItem());
									viewer.getGrid().setFocusColumn(viewer.getGrid().getColumn(neighbor.getColumnIndex()));
								}
							});
						}

						return false;
					}

					// Do this here to navigate between the cells with return/
					// tabs
					if (event.keyCode == SWT.TAB) {
						ViewerCell nextCell = null;
						// Tab moves right and Shift+Tab moves left. When no neighbour exists, it
						// wraps to the first cell of the next row or the last cell of the previous
						// row.
						int diff = ViewerCell.RIGHT;
						if ((event.stateMask & SWT.MODIFIER_MASK & SWT.SHIFT) == SWT.SHIFT) {
							diff = ViewerCell.LEFT;
						}
						nextCell = ((ViewerCell) event.getSource()).getNeighbor(diff, true);
						final ViewerCell neighbor = nextCell;
						if (neighbor != null) {
							viewer.getControl().getDisplay().asyncExec(new Runnable() {

								@Override
								public void run() {
									StructuredSelection selection = new StructuredSelection(neighbor.getElement());
									viewer.setSelection(selection, true);
									viewer.getGrid().setCellSelection(new Point(neighbor.getColumnIndex(), viewer.getGrid().indexOf((GridItem) neighbor.getItem())));
									viewer.getGrid().setFocusItem((GridItem) neighbor.getItem());
									viewer.getGrid().setFocusColumn(viewer.getGrid().getColumn(neighbor.getColumnIndex()));
								}
							});

						} else {
							// See if there is a wrap around
							if (diff == ViewerCell.LEFT) {
								ViewerRow row = ((ViewerCell) event.getSource()).getViewerRow();
								ViewerRow neighbourRow = row.getNeighbor(ViewerCell.ABOVE, true);
								if (neighbourRow != null) {
									nextCell = neighbourRow.getCell(viewer.getGrid().getColumnCount() - 1);
								}

							} else { // ViewerCell.RIGHT
								ViewerRow row = ((ViewerCell) event.getSource()).getViewerRow();
								ViewerRow neighbourRow = row.getNeighbor(ViewerCell.BELOW, true);
								if (neighbourRow != null) {
									nextCell = neighbourRow.getCell(0);
								}
							}
							if (nextCell != null) {
								final ViewerCell finalNextCell = nextCell;
								viewer.getControl().getDisplay().asyncExec(new Runnable() {

									@Override
									public void run() {
										StructuredSelection selection = new StructuredSelection(finalNextCell.getElement());
										viewer.setSelection(selection, true);
										viewer.getGrid().setCellSelection(
												new Point(finalNextCell
														.getColumnIndex(), viewer
														.getGrid().indexOf((GridItem) finalNextCell
														.getItem())));
										viewer.getGrid().setFocusItem((GridItem) finalNextCell.getItem());
										viewer.getGrid().setFocusColumn(
												viewer.getGrid().getColumn(
														finalNextCell
																.getColumnIndex()));
									}
								});
							}
						}
						return false;
					}

					// Any other key opens the editor; activate then puts the typed character into
					// it.
					return true;
				}

				// mouse click events
				if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION) {

					// A double-click with any modifier held does not edit.
					int stateMask = ((MouseEvent) event.sourceEvent).stateMask & SWT.MODIFIER_MASK;
					if (stateMask != 0) {
						return false;
					}
					return true;
				}

				if (event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL) {
					return true;
				}
				if (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC) {
					return true;
				}
				return false;
			}

		};
		// Cancels Tab traversal so Tab stays in the grid and reaches the activation strategy
		// instead of moving focus away.
		viewer.getGrid().addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				if (e.keyCode == SWT.TAB) {
					e.doit = false;
				}
			}
		});

		GridViewerEditor.create(viewer, actSupport, ColumnViewerEditor.TABBING_HORIZONTAL
				| ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.KEYBOARD_ACTIVATION);
		// Shared editor with navigation and typing behaviour added on top of TextCellEditor.
		editor = new TextCellEditor(viewer.getGrid()) {

			@Override
			protected void keyReleaseOccured(KeyEvent keyEvent) {
				if (keyEvent.character == '\r') { // Return key
					// After Return is released, the cell below the current one is selected and
					// editing opens on it. This needs currentCell to be set, which happens in
					// initializeCellEditorValue.
					final ViewerCell cell = currentCell.getNeighbor(ViewerCell.BELOW, true);
					if (cell != null) {
						viewer.getGrid().getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								StructuredSelection selection = new StructuredSelection(cell.getElement());
								viewer.setSelection(selection, true);
								viewer.getGrid().setCellSelection(new Point(cell.getColumnIndex(), viewer.getGrid().indexOf((GridItem) cell.getItem())));
								viewer.getGrid().setFocusItem((GridItem) cell.getItem());
								viewer.getGrid().setFocusColumn(viewer.getGrid().getColumn(cell.getColumnIndex()));
								viewer.editElement(cell.getElement(), cell.getColumnIndex());
							}
						});
					}
				}
				super.keyReleaseOccured(keyEvent);
			}

			@Override
			public void activate(final ColumnViewerEditorActivationEvent activationEvent) {
				super.activate(activationEvent);
				// Captured before the selection is narrowed to the activated cell, so Backspace or
				// Delete can still clear the whole original selection.
				final Point[] cellSelections = viewer.getGrid().getCellSelection();
				ViewerCell cell = (ViewerCell) activationEvent.getSource();
				viewer.getGrid().setCellSelection(new Point(cell.getColumnIndex(), viewer.getGrid().indexOf((GridItem) cell.getItem())));
				viewer.getGrid().setFocusItem((GridItem) cell.getItem());
				viewer.getGrid().setFocusColumn(viewer.getGrid().getColumn(cell.getColumnIndex()));
				// Runs later on the UI thread, after activation has finished. Backspace or Delete
				// clears the editor and every other previously selected cell; any other key
				// replaces the text with that character and puts the caret after it.
				getControl().getDisplay().asyncExec(new Runnable() {

					@Override
					public void run() {
						if (activationEvent.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED) {
							Text t = (Text) getControl();
							if (PGrid.isCharacterBackspaceOrDelete(activationEvent.character)) {
								t.setText("");
								deleteContentOfCellsMinusFocusCell(cellSelections);
							} else {
								t.setText(activationEvent.character + "");
								t.setSelection(t.getText().length());
							}
						}
					}
				});
			}

			@Override
			public void deactivate() {
				super.deactivate();
				// Cleared so that a finished edit leaves no cell for the Return handling to use.
				currentCell = null;
			}
		};

		for (Column col : content.getColumns()) {
			createColumn(viewer, col);
		}

		// The content provider hands the viewer the Row array as its elements.
		viewer.setContentProvider(new ContentProviderImpl());
		viewer.setInput(content);

		return viewer.getControl();

	}

	/**
	 * Binds a label provider and an EditingSupport to colData, so both read and write the same
	 * model column.
	 */
	private void createColumn(GridTableViewer viewer, final Column colData) {
		GridViewerColumn col = new GridViewerColumn(viewer, SWT.NONE);
		col.getColumn().setText(colData.getLabel());
		col.setLabelProvider(new LabelProviderImpl(colData));
		final GridTableViewer finalViewer = viewer;
		col.setEditingSupport(new EditingSupport(viewer) {
			@Override
			protected void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
				// Records the cell being edited for the Return navigation and for error feedback.
				currentCell = cell;
				super.initializeCellEditorValue(cellEditor, cell);
			}

			@Override
			protected void saveCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
				super.saveCellEditorValue(cellEditor, cell);
			}

			@Override
			protected void setValue(Object element, Object value) {
				// An empty string is stored as null, so cleared cells count as empty for the copy
				// trimming and for getData.
				if (value != null && value.toString().length() == 0) {
					value = null;
				}

				try {
					((Row)element).setCellValue(colData, value);
				} catch (Exception e) {
					// Any exception from the write shows the error text and red background on the
					// cell being edited.
					updateCellWithErrorFeedBack(currentCell);
				}
				finalViewer.update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Object value = ((Row)element).getCellValue(colData);
				// The editor shows null as empty text.
				return value != null ? value.toString() : "";
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return editor;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});

	}

	public void setContent(Content content) {
		// Only the field is replaced; the viewer keeps the input it was given in createGrid.
		this.content = content;
	}

	public TextCellEditor getEditor() {
		return editor;
	}

	public void setCurrentCell(ViewerCell currentCell) {
		this.currentCell = currentCell;
	}

	public ViewerCell getCurrentCell() {
		return currentCell;
	}

	private static final String ERROR_MESSAGE = "ERROR";
	/**
	 * Static, so every grid instance shares this one colour.
	 */
	private static Color ERROR_COLOR = new Color(null, 255, 0, 0);

	/**
	 * This method updates a cell with an error feedback.
	 */
	private void updateCellWithErrorFeedBack(ViewerCell cell) {
		// Paints currentCell, the cell being edited.
		currentCell.setText(ERROR_MESSAGE);
		currentCell.setBackground(ERROR_COLOR);
	}

	private void updateColumnWithErrorFeedBack(int rowIndex, int colIndex,
			String errorValue) {
		// Selects the row briefly to reach its GridItem, paints the error value and colour at
		// colIndex, then clears the row selection. Column 0 is never painted.
		if (colIndex <= viewer.getGrid().getColumnCount()) {
			viewer.getGrid().setSelection(rowIndex);
			GridItem[] selection = viewer.getGrid().getSelection();
			if (colIndex != 0) {
				selection[0].setText(colIndex, errorValue);
				selection[0].setBackground(colIndex, ERROR_COLOR);
			}
			viewer.getGrid().deselectAll();
		}
	}

	private void updateRowWithErrorFeedBack(int rowIndex, int colIndex,
			String errorValue) {
		// Paints the error through the row's GridItem without changing the selection; column 0 is
		// skipped here too.
		GridItem item = viewer.getGrid().getItem(rowIndex);
		if (colIndex != 0) {
			item.setText(colIndex, errorValue);
			item.setBackground(colIndex, ERROR_COLOR);
		}
	}

	/**
	 * True when any point's x and y equal some error cell's column and row.
	 */
	public boolean isSelectionArrayContainingAnErrorCell(Point[] points) {
		List<Point> pointsOfCellSelection = Lists.newArrayList(points);
		for (final ErrorCell errorCell : errorCells) {
			boolean anyMatch = Iterables.any(pointsOfCellSelection, new Predicate<Point>() {

				@Override
				public boolean apply(Point point) {
					if(errorCell.getRowIndex() == point.y &&
							errorCell.getColIndex() == point.x) {
						return true;
					}
					return false;
				}
			});
			if (anyMatch) {
				return true;
			}
		}
		return false;
	}

	public void createErrorCell(Point point, String errorValue) {
		// Recorded with the COLUMN type, so updateErrors paints it through the column path.
		// Nothing is repainted here.
		ErrorCell errorCell = new ErrorCell(point.y, point.x, errorValue);
		errorCell.setSelectionType(ErrorCell.PgridSelectionType.COLUMN);
		errorCells.add(errorCell);
	}

	public void checkAndUpDateErrors(Point point) {
		// When no error cell matches point, the EMPTY placeholder stays and nothing is removed.
		// When one matches, the last match is removed and the errors are repainted.
		ErrorCell errorCell = createEmptyErrorCell();
		for (ErrorCell cell : errorCells) {
			if(cell.getRowIndex() == point.y &&
			  cell.getColIndex() == point.x) {
				errorCell = cell;
			}
		}
		handleRemoveErrorCell(errorCell);
	}

	private void handleRemoveErrorCell(ErrorCell errorCell) {
		if (errorCell.getSelectionType() != ErrorCell.PgridSelectionType.EMPTY) {
			errorCells.remove(errorCell);
			updateErrors();
		}
	}

	/**
	 * The EMPTY type marks the placeholder that handleRemoveErrorCell ignores.
	 */
	private ErrorCell createEmptyErrorCell() {
		ErrorCell errorCell = new ErrorCell(0, 0, "");
		errorCell.setSelectionType(ErrorCell.PgridSelectionType.EMPTY);
		return errorCell;
	}

	private void checkAndUpdateErrorCellsCollection(ErrorCell cell) {
		// Removes an entry equal to cell as defined by ErrorCell.equals; if there is none, nothing
		// changes.
		errorCells.remove(cell);
	}

	public void updateErrors() {
		// ROW errors are painted through the row path; COLUMN and every other type go through the
		// column path.
		for (ErrorCell errorCell : errorCells) {
			if (errorCell.getSelectionType() == ErrorCell.PgridSelectionType.ROW) {
				updateRowWithErrorFeedBack(errorCell.getRowIndex(), errorCell.getColIndex(), errorCell.getErrorValue());
			} else {
				updateColumnWithErrorFeedBack(errorCell.getRowIndex(), errorCell.getColIndex(), errorCell.getErrorValue());
			}
		}
	}

	/**
	 * Shows each cell's value as text, with null shown as empty.
	 */
	private static class LabelProviderImpl extends CellLabelProvider {

		private final Column column;

		public LabelProviderImpl(Column column) {
			this.column = column;
		}

		@Override
		public void update(ViewerCell cell) {
			Object value = ((Row)cell.getElement()).getCellValue(column);
			cell.setText(value != null ? value.toString() : "");
		}
	}

	private static class ContentProviderImpl implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			return ((Content)inputElement).getRows();
		}
	}


	public static boolean isCharacterBackspaceOrDelete(Character character) {
		if (character == '\b' || character == '\u007F') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears every given cell except the focus cell and refreshes each row. Write exceptions are
	 * swallowed and not added to errorCells.
	 */
	public void deleteContentOfCellsMinusFocusCell(Point[] cellSelections) {
		Column[] columns = content.getColumns();
		Row[] rows = content.getRows();
		for (int i = 0; i < cellSelections.length; i++) {
			if(isPointCoordinateOfCellNotEqualToPointOfFocusCell(cellSelections[i])) {
				Row data = rows[cellSelections[i].y];
				Column column = columns[cellSelections[i].x];
				try {
					data.setCellValue(column, null);
					viewer.update(data, null);
				} catch (EditException e) {
				} catch (PgridNumberFormatException e) {
				}
			}
		}
	}

	private boolean isPointCoordinateOfCellNotEqualToPointOfFocusCell(Point point) {
		// Point.equals compares x and y.
		return !viewer.getGrid().getFocusCell().equals(point);
	}

	/**
	 * Clipboard format that keeps the copied object in Java memory and writes only a millisecond
	 * timestamp string natively. nativeToJava returns the stored object only when the clipboard
	 * bytes still carry that same timestamp; a newer write or non-numeric bytes give null.
	 */
	public static class MemoryTransfer extends ByteArrayTransfer {
		private static final String TYPE_NAME = "gridmemory-format"; //$NON-NLS-1$
		/**
		 * Registered once, when the class is initialised.
		 */
		private static final int TYPE_ID = registerType(TYPE_NAME);

		public static MemoryTransfer getInstance() {
			// One instance is kept per Display under a fixed key. This must be called on the UI
			// thread, because Display.getCurrent is null elsewhere.
			if (Display.getCurrent().getData(MemoryTransfer.class.getName() + ".MEMORY_TRANSFER") == null) { //$NON-NLS-1$
				Display.getCurrent().setData(MemoryTransfer.class.getName() + ".MEMORY_TRANSFER", new MemoryTransfer()); //$NON-NLS-1$
			}
			return (MemoryTransfer) Display.getCurrent().getData(MemoryTransfer.class.getName() + ".MEMORY_TRANSFER"); //$NON-NLS-1$
		}

		private MemoryTransfer() {
			super();
		}

		@Override
		protected int[] getTypeIds() {
			return new int[] {TYPE_ID};
		}

		@Override
		public String[] getTypeNames() {
			return new String[] {TYPE_NAME};
		}

		/**
		 * The timestamp and object from the most recent javaToNative call.
		 */
		private long startTime;
		private Object obj;

		@Override
		public void javaToNative(Object object, TransferData transferData) {
			startTime = System.currentTimeMillis();
			obj = object;
			// With null transferData, only the object and timestamp are recorded.
			if (transferData != null) {
				super.javaToNative(String.valueOf(startTime).getBytes(), transferData);
			}
		}

		@Override
		public Object nativeToJava(TransferData transferData) {
			byte[] bytes = (byte[]) super.nativeToJava(transferData);
			if (bytes == null) {
				return null;
			}
			long time = 0;
			try {
				time = Long.parseLong(new String(bytes));
			} catch (NumberFormatException e) {
				return null;
			}
			// The timestamp read back must equal the one written last; otherwise the stored object
			// does not belong to this clipboard content.
			if (startTime == time) {
				return obj;
			}
			return null;
		}
	} // MemoryTransfer
}
