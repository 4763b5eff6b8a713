package com.privera.khmereradio.qr.camera;

/**
 * Common facing options for the camera.
 */
public enum CameraFacing {
    /**
     * Direction the camera faces relative to the device screen.
     */
    BACK,

    /**
     * FRONT is the camera on the same side as the screen; toString in CameraEntry prints the
     * constant name as is.
     */
    FRONT
}
