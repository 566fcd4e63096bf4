package com.ixreno.device;

interface Message2 {

    // Marker for messages parsed from data received from the device.
}
