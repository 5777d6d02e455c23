/*
 * Stand-in for Nebula's org.eclipse.nebula.jface.gridviewer.GridTableViewer, which no registry here
 * serves: JFace's TableViewer on the stand-in Grid, whose rows are GridItems.
 */
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

public class GridTableViewer extends TableViewer {

    public GridTableViewer(Composite parent) {
        super(new Grid(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER));
    }

    public Grid getGrid() {
        return (Grid) getTable();
    }

    @Override
    protected ViewerRow internalCreateNewRowPart(int style, int rowIndex) {
        return getViewerRowFromItem(rowIndex >= 0 ? new GridItem(getGrid(), style, rowIndex) : new GridItem(getGrid(), style));
    }

    @Override
    protected ViewerRow getViewerRowFromItem(Widget item) {
        // Overridden to be seen from GridViewerEditor.
        return super.getViewerRowFromItem(item);
    }
}
