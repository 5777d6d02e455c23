package be.altara.grid;

/**
 * Holds only a name and a label. getValue always returns null, and setValue ignores its input.
 */
public class DefaultColumnImpl implements Column {

    private final String name;

    private final String label;

    public DefaultColumnImpl(String name, String label) {
        this.name = name;
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue(Object row) {
        // Doesn't need to be implemented as default.
        return null;
    }

    /**
     * Declares no checked exceptions, so callers holding this concrete type need no try block.
     */
    @Override
    public void setValue(Object row, Object value) {
        // Doesn't need to be implemented as default.
    }

}
