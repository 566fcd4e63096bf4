/*
 * Implemented by messages that produce their own byte frame through toBytes.
 */
package com.ixreno.device;

interface EncodableMessage {

    byte[] toBytes();

}
