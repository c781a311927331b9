package unnamed;

/**
 * A UI element that shows table rows.
 */
public interface UiTableElement {
    /** Replaces length rows from the 1-based position start with the given rows. */
    void updateData(Row[] rows, int start, int length);
}
