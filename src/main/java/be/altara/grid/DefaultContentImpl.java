/*
 * Keeps a grid's rows and columns in two separate ArrayLists in insertion order. The getters
 * return fresh arrays, so editing a returned array leaves the stored lists unchanged.
 */
package be.altara.grid;

import java.util.ArrayList;
import java.util.List;

public class DefaultContentImpl implements Content {

    private final List<Row> rows = new ArrayList<Row>();

    private final List<Column> cols = new ArrayList<Column>();

    @Override
    public void addColumn(Column column) {
        cols.add(column);
    }

    @Override
    public void removeColumn(Column column) {
        // List.remove drops only the first element equal to the argument, so a column added twice
        // stays once.
        cols.remove(column);
    }

    @Override
    public Column[] getColumns() {
        return cols.toArray(new Column[0]);
    }

    @Override
    public void addRow(Row row) {
        rows.add(row);
    }

    @Override
    public void removeRow(Row row) {
        rows.remove(row);
    }

    @Override
    public Row[] getRows() {
        return rows.toArray(new Row[0]);
    }

    @Override
    public void clearRows() {
        rows.clear();
    }

    @Override
    public void clearColumns() {
        cols.clear();
    }

}
