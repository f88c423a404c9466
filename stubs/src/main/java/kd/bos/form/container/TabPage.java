// Stand-in for the host platform: a page of a tab control: its title.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public class TabPage extends Container {
    private String text;

    public TabPage() {
    }

    public TabPage(String key, IFormView view) {
        super(key, view);
    }

    public String getText() {
        return text;
    }

    public void setText(LocaleString text) {
        this.text = text == null ? null : text.getLocaleValue();
    }
}
