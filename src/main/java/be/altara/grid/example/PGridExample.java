package be.altara.grid.example;

import java.util.Arrays;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import be.altara.grid.PGrid;

/**
 * Opens a PGrid on a few rows of sample data. Ctrl+C copies the selected cells of the focus column,
 * Ctrl+V pastes them at the focus cell; the data is printed when the shell closes.
 */
public class PGridExample {

    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("PGrid example");
        shell.setLayout(new FillLayout());
        // 4 is the column count, one more than each row here fills, so the last column starts
        // empty.
        final PGrid pGrid = PGrid.createMatrixGrid(shell, 4, new Object[][] {
                {"Name", "Town", "Age"}, {"Ann", "Ghent", "34"}, {"Bert", "Leuven", "41"}, {"Carla", "Namur", "29"}});
        final Grid grid = pGrid.getGridControl();
        // Taken before the grid sees them, as a host program's key bindings are.
        display.addFilter(SWT.KeyDown, event -> {
            if (event.widget != grid || (event.stateMask & SWT.MOD1) == 0) {
                return;
            }
            // x is negative while no column has focus; nothing is copied then.
            if (event.keyCode == 'c' && grid.getFocusCell().x >= 0) {
                pGrid.copyColumnSelection(grid.getFocusCell().x);
            } else if (event.keyCode == 'v') {
                pGrid.pasteClipboardContent();
            }
            // A None type stops every Ctrl key on the grid from reaching it, not only C and V.
            event.type = SWT.None;
        });
        shell.setSize(500, 200);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        System.out.println(Arrays.deepToString(pGrid.getData()));
        display.dispose();
    }
}
