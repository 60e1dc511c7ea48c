/*
 * Result codes whose ordinals (Success 0, Cancelled 1, Other 2, NotLogin 3) fill the "code" field.
 */
package com.aldarix.upslots;

enum FBErrorCode{
    Success,
    Cancelled,
    Other,
    NotLogin
}
