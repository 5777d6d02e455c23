/*
 * Checked exception named by setValue and setCellValue; it adds no fields.
 */
package be.altara.grid;

public class PgridNumberFormatException extends Exception {

    private static final long serialVersionUID = 1L;

}
