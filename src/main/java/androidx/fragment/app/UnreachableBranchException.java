package androidx.fragment.app;

import kotlin.NoWhenBranchMatchedException;

/**
 * The app's exception for a branch that cannot be reached: kind 2 is a `when` over an enum or a
 * sealed type that met none of its cases.
 */
public final class UnreachableBranchException extends NoWhenBranchMatchedException {
    public final int kind;

    public UnreachableBranchException(int kind) {
        super(kind == 2 ? "No when-branch matched" : "Unreachable branch " + kind);
        this.kind = kind;
    }
}
