/*
 * Read-only accessors implemented by both the request message and its builder, so callers can read
 * fields from either.
 */
package com.lorletix.snappmanager;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public interface AppInstallRequestOrBuilder extends MessageLiteOrBuilder {
    String getArtifactId();

    ByteString getArtifactIdBytes();

    /**
     * Unknown stored numbers read as UNRECOGNIZED here; getArtifactTypeValue returns the raw
     * number.
     */
    AppInstallArtifactType getArtifactType();

    int getArtifactTypeValue();

    ByteString getFileUuid();

    AppInstallSessionKey getKey();

    String getPackageName();

    ByteString getPackageNameBytes();

    long getPayloadSize();

    AppInstallTriggerSource getTriggerSource();

    int getTriggerSourceValue();

    String getVersion();

    ByteString getVersionBytes();

    /**
     * Tells an unset key apart, since getKey then returns the default instance.
     */
    boolean hasKey();
}
