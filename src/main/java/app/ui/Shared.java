package app.ui;

public abstract class Shared {
    /**
     * One instance is created when the class loads and is shared by every user of Shared.
     */
    public static final g3.c_2 defaults = new g3.c_2();
}
