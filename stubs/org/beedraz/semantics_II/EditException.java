/*
 * Stand-in for org.beedraz.semantics_II.EditException from the beedraz library, which no registry
 * here serves: the checked exception that a Row or Column throws when it refuses an edit.
 */
package org.beedraz.semantics_II;

public class EditException extends Exception {

    private static final long serialVersionUID = 1L;

}
