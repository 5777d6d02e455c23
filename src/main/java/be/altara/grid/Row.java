package be.altara.grid;

import org.beedraz.semantics_II.EditException;

public interface Row {

    /**
     * Reads the value stored for the column. HashRow returns null for any column without an entry.
     */
    public Object getCellValue(Column column);

    /**
     * Sets the Object which represents the value for the Column by the provided Object
     * 
     * @param column
     *            The Pgrid column
     * @param value
     *            The Object which represents the value
     * 
     * @throws EditException
     * @throws PgridNumberFormatException
     */
    public void setCellValue(Column column, Object value) throws EditException, PgridNumberFormatException;
}
