/*
 * Builds static lookup tables indexed by enum ordinal that give each constant a 1-based case
 * number; an ordinal left unset reads as 0.
 */
package app.ui;

public abstract class SwitchMaps {
    public static final int[] $SwitchMap$app$ui$DeckZone;
    public static final int[] $SwitchMap$app$ui$SwipeAction;

    static {
        // the ControlKind and ControlMode tables are built but not kept
        int[] arr = new int[DeckZone.values().length];
        // Each assignment sits in its own try, so a NoSuchFieldError for one constant leaves just
        // that slot at 0 and does not stop class initialization. DeckZone numbering follows this
        // listing, not declaration order: FACE 1, GUIDE 2, SHOULDER 3, SYSTEM 4.
        try {
            arr[DeckZone.FACE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            arr[DeckZone.GUIDE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            arr[DeckZone.SHOULDER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            arr[DeckZone.SYSTEM.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        // These tables use ordinals as plain numbers: ControlKind ordinal 1 gets case 1 and
        // ordinal 0 gets case 7.
        int[] arr2 = new int[ControlKind.values().length];
        try {
            arr2[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            arr2[5] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            arr2[6] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            arr2[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            arr2[4] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            arr2[2] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            arr2[0] = 7;
        } catch (NoSuchFieldError e) {
        }
        int[] arr3 = new int[ControlMode.values().length];
        try {
            arr3[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            arr3[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$ui$DeckZone = arr;
        // SwipeAction ordinals 0, 1 and 2 map to cases 1, 2 and 3.
        int[] arr4 = new int[SwipeAction.values().length];
        try {
            arr4[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            arr4[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            arr4[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$ui$SwipeAction = arr4;
    }
}
