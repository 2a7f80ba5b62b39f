// Stand-in for CameraView's controls (com.otaliastudios.cameraview.controls): the values the face screen sets.
package com.otaliastudios.cameraview.controls

enum class Audio { OFF, ON }

enum class Mode { PICTURE, VIDEO }
