/*
 * Message kinds whose ordinals fill the "type" field: LOGIN_RESP 0, GET_USER_INFO_RESP 1.
 */
package com.aldarix.upslots;

enum FBSDKMessageType {
    LOGIN_RESP,
    GET_USER_INFO_RESP
}
