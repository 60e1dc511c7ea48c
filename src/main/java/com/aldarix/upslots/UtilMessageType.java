/*
 * Ordinals tag inner messages on SDKUtil's Util channel; GET_PHOTO_RESP is 0.
 */
package com.aldarix.upslots;

enum UtilMessageType {
    GET_PHOTO_RESP
}
