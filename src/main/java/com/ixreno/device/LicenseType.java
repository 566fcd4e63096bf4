/*
 * Two license kinds, permanent and temporary, with no data attached.
 */
package com.ixreno.device;

enum LicenseType {
    LICENSE_TYPE_PERMANENT,
    LICENSE_TYPE_TEMPORARY
}
