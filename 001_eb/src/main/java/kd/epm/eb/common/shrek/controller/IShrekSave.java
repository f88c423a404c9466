package kd.epm.eb.common.shrek.controller;

/**
 * Collects cube values to save: one value per member combination (the member numbers in the
 * order of the dimensions the save was opened with). The values are written when it closes.
 */
public interface IShrekSave extends AutoCloseable {

    /**
     * Each call adds one row; nothing is written before close, so a save that is never closed
     * loses its values.
     */
    void add(String[] memberNumbers, Object value);

    /** Writes the values added and releases the connection. */
    @Override
    void close();
}
