package com.ralvovan.controlpad;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A SurfaceView whose holder hands out a ready Surface (MediaLinks.ReadySurface), as on a device. */
@Implements(SurfaceView.class)
public class ShadowReadySurfaceView extends ShadowSurfaceView {
    final MediaLinks.ReadySurface holder = new MediaLinks.ReadySurface();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
