/*
 * Pairs a row and column index with a string value and an optional selection type. Equality and
 * hashing rest on the two indices alone.
 */
package be.altara.grid;

import com.google.common.base.Objects;

class ErrorCell {

    private int rowIndex;

    private int colIndex;

    private String errorValue;

    /**
     * Stays null until setSelectionType is called, because the constructor does not set it.
     */
    private PgridSelectionType selectionType;

    public ErrorCell(int rowIndex, int colIndex, String errorValue) {
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.errorValue = errorValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColIndex() {
        return colIndex;
    }

    public String getErrorValue() {
        return errorValue;
    }

    public PgridSelectionType getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(PgridSelectionType selectionType) {
        this.selectionType = selectionType;
    }

    /**
     * Only the indices are hashed, which keeps this consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(rowIndex, colIndex);
    }

    /**
     * Two cells at the same position are equal even when their errorValue or selectionType differ,
     * so a HashSet keeps just one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        else if (o instanceof ErrorCell) {
            ErrorCell cell = (ErrorCell) o;
            // Objects.equal boxes both ints here, which gives the same result as comparing them
            // with ==.
            if (Objects.equal(this.rowIndex, cell.getRowIndex()) && Objects.equal(this.colIndex, cell.getColIndex()))
                return true;
            else
                return false;
        } else
            return false;
    }

    enum PgridSelectionType {
        ROW, COLUMN, EMPTY
    }
}
