/*
 * Templates with equal style strings can reuse the same kind of row view.
 */
package unnamed;

/**
 * How a table row is shown. Templates of the same style share one kind of row view.
 */
public interface RowTemplate {
    String style();
}
