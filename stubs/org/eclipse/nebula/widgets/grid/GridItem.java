/*
 * Stand-in for Nebula's org.eclipse.nebula.widgets.grid.GridItem, which no registry here serves:
 * a row of the stand-in Grid, an SWT TableItem.
 */
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.widgets.TableItem;

public class GridItem extends TableItem {

    public GridItem(Grid parent, int style) {
        super(parent, style);
    }

    public GridItem(Grid parent, int style, int index) {
        super(parent, style, index);
    }

    @Override
    protected void checkSubclass() {
        // A GridItem is a TableItem by design.
    }
}
