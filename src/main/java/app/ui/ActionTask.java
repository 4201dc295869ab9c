package app.ui;

public final class ActionTask implements y2.a_2 {
    public final TrackpadView owner;
    public final int kind;

    public ActionTask(TrackpadView owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                owner.onPointerEvent.a();
                break;
            case 1:
                owner.onScrollEvent.a();
                break;
            case 2:
                TrackpadView.hideKeyboardMode(owner);
                break;
            case 3:
                TrackpadView.showKeyboardMode(owner);
                break;
            default:
                TrackpadView.selectNumpad(owner);
                break;
        }
        return m2.h_2.a;
    }
}
