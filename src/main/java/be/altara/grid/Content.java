package be.altara.grid;

/**
 * Defines the Content of a grid. A Content is consisting of columns and rows.
 */
public interface Content {

    /**
     * Each call returns an array of the rows; the default implementation builds a new one every
     * time.
     */
    public Row[] getRows();

    public void addRow(Row row);

    public void removeRow(Row row);

    public void clearRows();

    public Column[] getColumns();

    public void addColumn(Column column);

    public void removeColumn(Column column);

    public void clearColumns();

}
