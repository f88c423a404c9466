// Stand-in for the host platform: a search box: the text entered reaches its listeners.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Search extends Control {
    public Search() {
    }

    public Search(String key, IFormView view) {
        super(key, view);
    }
}
