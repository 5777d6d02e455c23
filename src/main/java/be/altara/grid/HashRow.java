/*
 * Stores cell values in the given map, keyed by Column. The map is kept by reference, so its
 * caller sees every change.
 */
package be.altara.grid;

import java.util.Map;

public class HashRow implements Row {

    private Map<Column, Object> dataMap;

    public HashRow(Map<Column, Object> dataMap) {
        this.dataMap = dataMap;
    }

    @Override
    public Object getCellValue(Column column) {
        return dataMap.get(column);
    }

    @Override
    public void setCellValue(Column column, Object value) {
        dataMap.put(column, value);
    }

}
