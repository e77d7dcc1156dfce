package com.cyvito.Views.Home;

/**
 * A position in HomeAdapter's sectioned list: a section and a row in it, with row -1 for the
 * section's header.
 */
public class IndexPath {

    public int section;
    public int row;

    public IndexPath(int section, int row) {
        this.section = section;
        this.row = row;
    }

    public void addRow() {
        row++;
    }

    /* The next section starts at its header. */
    public void addSection() {
        section++;
        row = -1;
    }
}
