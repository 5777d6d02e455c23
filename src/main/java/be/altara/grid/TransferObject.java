package be.altara.grid;

/**
 * A TransferObject holds transferred data, either columns or rows, together with its type.
 */
public class TransferObject {

    /**
     * An integer indicating to what kind of TransferObject this TransferObject corresponds with.
     */
    public static final int COLUMN = 0;

    /**
     * An integer indicating to what kind of TransferObject this TransferObject corresponds with.
     */
    public static final int ROW = 1;

    /**
     * An integer indicating to what kind of TransferObject this TransferObject corresponds with.
     */
    final int type;

    /**
     * Holds Columns or Rows according to type. The array is stored as given, not copied.
     */
    final Object[] data;

    /**
     * Package-private. type is not checked against COLUMN or ROW.
     */
    TransferObject(int type, Object[] data) {
        this.type = type;
        this.data = data;
    }
}
