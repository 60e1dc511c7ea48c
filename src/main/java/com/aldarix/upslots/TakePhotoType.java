/*
 * Ordinals 0, 1 and 2 serve as activity request codes for the photo flow.
 */
package com.aldarix.upslots;

enum TakePhotoType {
    Camera,
    Photo,
    Result
}
