// Stand-in for the HMS Core SDK (not served): a message carried over HMS Core's AIDL channel.
package com.huawei.hms.core.aidl;

public abstract class AbstractMessageEntity {
}
