// Stand-in for the host platform: the grid of an entry, with the rows the user selected.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public void addRowClickListener(RowClickEventListener listener) {
    }
}
