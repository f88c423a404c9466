// Stand-in for the host platform: an entry shown as cards: selecting a card focuses its row.
package kd.bos.form.cardentry;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public CardEntry() {
    }

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    public void selectCard(int rowIndex) {
        selectRows(rowIndex);
    }
}
