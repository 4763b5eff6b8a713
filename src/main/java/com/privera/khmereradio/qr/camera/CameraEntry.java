package com.privera.khmereradio.qr.camera;

import android.hardware.Camera;

/**
 * Tuple class for the camera entry.
 */
public final class CameraEntry {

    /**
     * Kept only for toString, so log lines can tell which camera index an entry came from.
     */
    private final int cameraId;

    private final Camera camera;

    private final CameraFacing facing;

    private final int orientation;

    /**
     * Constructor
     *
     * @param cameraId id of the camera
     * @param camera the camera object
     * @param facing the camera facing
     * @param orientation the camera orientation
     */
    public CameraEntry(int cameraId, Camera camera, CameraFacing facing, int orientation) {
        this.cameraId = cameraId;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }


    public Camera getCamera() {
        return camera;
    }

    public CameraFacing getFacing() {
        return facing;
    }

    /**
     * Orientation is stored exactly as passed in; no range check or normalisation is done here.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Example: id 1, FRONT, 270 gives "Camera #1 : FRONT,270".
        return "Camera #" + cameraId + " : " + facing + ',' + orientation;
    }

}
