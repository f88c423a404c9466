// Stand-in for the host platform: how a form is shown (modal, in a new tab, in a container, ...).
package kd.bos.form;

public enum ShowType {
    Default(-1),
    Modal(0),
    NonModal(1),
    NewWindow(2),
    InContainer(3),
    Floating(4),
    InCurrentForm(5),
    NewTabPage(6),
    ConfirmBox(7),
    IFrame(8),
    MainNewTabPage(10);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The show type of a value, or null when no type has it. */
    public static ShowType forValue(int value) {
        for (ShowType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return null;
    }
}
