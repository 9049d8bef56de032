package com.eldatec.libs.remoteconfig;

/**
 * A default value into which new data is merged rather than replacing it.
 */
public interface RemoteConfigCustomDataType<T> {
    void mergeData(T newData);
}
