/*
 * Stand-in for Nebula's org.eclipse.nebula.widgets.grid.GridColumn, which no registry here serves:
 * a column of the stand-in Grid, an SWT TableColumn.
 */
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.widgets.TableColumn;

public class GridColumn extends TableColumn {

    public GridColumn(Grid parent, int style) {
        super(parent, style);
        // A new column is 0 px wide on GTK, and PGrid sets no width.
        setWidth(100);
    }

    @Override
    protected void checkSubclass() {
        // A GridColumn is a TableColumn by design.
    }
}
