/*
 * Stand-in for Nebula's org.eclipse.nebula.jface.gridviewer.GridViewerEditor, which no registry here
 * serves: places the cell editor with SWT's TableEditor, and answers the Grid's focus cell, so that
 * a key typed on it reaches the activation strategy.
 */
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.CellEditor.LayoutData;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableItem;

public class GridViewerEditor extends ColumnViewerEditor {

    private final TableEditor tableEditor;

    private GridViewerEditor(GridTableViewer viewer, ColumnViewerEditorActivationStrategy editorActivationStrategy, int feature) {
        super(viewer, editorActivationStrategy, feature);
        tableEditor = new TableEditor(viewer.getGrid());
    }

    public static void create(GridTableViewer viewer, ColumnViewerEditorActivationStrategy editorActivationStrategy, int feature) {
        viewer.setColumnViewerEditor(new GridViewerEditor(viewer, editorActivationStrategy, feature));
    }

    @Override
    protected void setEditor(Control w, Item item, int fColumnNumber) {
        tableEditor.setEditor(w, (TableItem) item, fColumnNumber);
    }

    @Override
    protected void setLayoutData(LayoutData layoutData) {
        tableEditor.grabHorizontal = layoutData.grabHorizontal;
        tableEditor.horizontalAlignment = layoutData.horizontalAlignment;
        tableEditor.minimumWidth = layoutData.minimumWidth;
    }

    /**
     * Nebula's GridViewerEditor sets the Grid's focus item and column here on traversal and
     * programmatic activation; this stub does nothing.
     */
    @Override
    protected void updateFocusCell(ViewerCell focusCell, ColumnViewerEditorActivationEvent event) {
        // PGrid's cell editor moves the Grid's focus cell itself when it is activated.
    }

    @Override
    public ViewerCell getFocusCell() {
        GridTableViewer viewer = (GridTableViewer) getViewer();
        Point focus = viewer.getGrid().getFocusCell();
        if (focus.x < 0 || focus.y < 0) {
            return null;
        }
        // A copy of the viewer's row, which the viewer reuses for every other item it updates.
        ViewerRow row = (ViewerRow) viewer.getViewerRowFromItem(viewer.getGrid().getItem(focus.y)).clone();
        return row.getCell(focus.x);
    }
}
