/*
 * Stand-in for Nebula's org.eclipse.nebula.jface.gridviewer.GridViewerColumn, which no registry here
 * serves: a JFace ViewerColumn on a new GridColumn.
 */
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;

public class GridViewerColumn extends ViewerColumn {

    private final GridColumn column;

    public GridViewerColumn(GridTableViewer viewer, int style) {
        this(viewer, new GridColumn(viewer.getGrid(), style));
    }

    private GridViewerColumn(GridTableViewer viewer, GridColumn column) {
        super(viewer, column);
        this.column = column;
    }

    public GridColumn getColumn() {
        return column;
    }
}
