package com.zalleria.ui;

/**
 * Orientations of the screen as the camera screens turn their controls to match.
 */
public class OrientationManager {

    public enum ScreenOrientation {
        PORTRAIT, LANDSCAPE, REVERSED_PORTRAIT, REVERSED_LANDSCAPE
    }
}
