package app.ui;

/**
 * One selectable lens of the open camera, as CameraController.lenses lists them: the camera's id
 * for the lens and the name the lens dialog shows. toString gives the name, so a list of lenses
 * can be shown as it is.
 */
public final class CameraLens {
    public final String id;
    public final String name;

    public CameraLens(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
