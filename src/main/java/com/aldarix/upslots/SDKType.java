/*
 * Ordinals tag each outer message SDKUtil sends to Unity; order matters.
 */
package com.aldarix.upslots;

enum SDKType {
    Util,
    WX,
    Google,
    Pocket,
    FB
}
