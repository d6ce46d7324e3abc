/*
 * Subclasses the main screen unchanged, giving it a class name in this package.
 */
package com.torrelix.flashlight;

import app.flashlight.MainActivity;

public class AmazingFlashlightActivity extends MainActivity {
}
