package be.altara.grid;

import org.beedraz.semantics_II.EditException;

/**
 * A grid column: a name and a label, plus reading and writing its value for a given row object.
 */
public interface Column {

    public String getLabel();

    public String getName();

    public Object getValue(Object row);

    /**
     * Sets the Object which represents the value for the Column by the provided Object
     * 
     * @param row
     *            The Object which represents the Row
     * @param value
     *            The Object which represents the value
     * 
     * @throws EditException
     * @throws PgridNumberFormatException
     */
    public void setValue(Object row, Object value) throws EditException, PgridNumberFormatException;

}
