/*
 * Two partition identifiers, holding the values 0 and 1.
 */
package com.ixreno.device;

public enum  PartitionId
{
    PARTITION_0(0x0),
    PARTITION_1(0x1);

    private int value;

    PartitionId(int value)
    {
        this.value = value;
    }
}
