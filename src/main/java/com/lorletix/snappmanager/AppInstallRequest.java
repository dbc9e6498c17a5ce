package com.lorletix.snappmanager;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class AppInstallRequest extends GeneratedMessageLite<AppInstallRequest, AppInstallRequest.Builder> implements AppInstallRequestOrBuilder {
    public static final int ARTIFACT_ID_FIELD_NUMBER = 2;
    public static final int ARTIFACT_TYPE_FIELD_NUMBER = 7;
    private static final AppInstallRequest DEFAULT_INSTANCE = new AppInstallRequest();
    public static final int FILE_UUID_FIELD_NUMBER = 4;
    public static final int KEY_FIELD_NUMBER = 1;
    public static final int PACKAGE_NAME_FIELD_NUMBER = 8;
    private static volatile Parser<AppInstallRequest> PARSER = null;
    public static final int PAYLOAD_SIZE_FIELD_NUMBER = 5;
    public static final int TRIGGER_SOURCE_FIELD_NUMBER = 6;
    public static final int VERSION_FIELD_NUMBER = 3;
    private int artifactType_;
    private String artifactId_;
    private String packageName_;
    private int triggerSource_;
    private AppInstallSessionKey key_;
    private ByteString fileUuid_;
    private long payloadSize_;
    private String version_;


    public static final class Builder extends GeneratedMessageLite.Builder<AppInstallRequest, AppInstallRequest.Builder> implements AppInstallRequestOrBuilder {
        private Builder() {
            super(AppInstallRequest.DEFAULT_INSTANCE);
        }

        public boolean hasKey() {
            return this.instance.hasKey();
        }

        public AppInstallSessionKey getKey() {
            return this.instance.getKey();
        }

        public Builder setKey(AppInstallSessionKey value) {
            copyOnWrite();
            this.instance.setKey(value);
            return this;
        }

        public Builder setKey(AppInstallSessionKey.Builder builderForValue) {
            copyOnWrite();
            this.instance.setKey(builderForValue.build());
            return this;
        }

        public Builder mergeKey(AppInstallSessionKey value) {
            copyOnWrite();
            this.instance.mergeKey(value);
            return this;
        }

        public Builder clearKey() {
            copyOnWrite();
            this.instance.clearKey();
            return this;
        }

        public String getArtifactId() {
            return this.instance.getArtifactId();
        }

        public ByteString getArtifactIdBytes() {
            return this.instance.getArtifactIdBytes();
        }

        public Builder setArtifactId(String value) {
            copyOnWrite();
            this.instance.setArtifactId(value);
            return this;
        }

        public Builder setArtifactIdBytes(ByteString value) {
            copyOnWrite();
            this.instance.setArtifactIdBytes(value);
            return this;
        }

        public Builder clearArtifactId() {
            copyOnWrite();
            this.instance.clearArtifactId();
            return this;
        }

        public String getVersion() {
            return this.instance.getVersion();
        }

        public ByteString getVersionBytes() {
            return this.instance.getVersionBytes();
        }

        public Builder setVersion(String value) {
            copyOnWrite();
            this.instance.setVersion(value);
            return this;
        }

        public Builder setVersionBytes(ByteString value) {
            copyOnWrite();
            this.instance.setVersionBytes(value);
            return this;
        }

        public Builder clearVersion() {
            copyOnWrite();
            this.instance.clearVersion();
            return this;
        }

        public ByteString getFileUuid() {
            return this.instance.getFileUuid();
        }

        public Builder setFileUuid(ByteString value) {
            copyOnWrite();
            this.instance.setFileUuid(value);
            return this;
        }

        public Builder clearFileUuid() {
            copyOnWrite();
            this.instance.clearFileUuid();
            return this;
        }

        public long getPayloadSize() {
            return this.instance.getPayloadSize();
        }

        public Builder setPayloadSize(long value) {
            copyOnWrite();
            this.instance.setPayloadSize(value);
            return this;
        }

        public Builder clearPayloadSize() {
            copyOnWrite();
            this.instance.clearPayloadSize();
            return this;
        }

        public int getTriggerSourceValue() {
            return this.instance.getTriggerSourceValue();
        }

        public Builder setTriggerSourceValue(int value) {
            copyOnWrite();
            this.instance.setTriggerSourceValue(value);
            return this;
        }

        public AppInstallTriggerSource getTriggerSource() {
            return this.instance.getTriggerSource();
        }

        public Builder setTriggerSource(AppInstallTriggerSource value) {
            copyOnWrite();
            this.instance.setTriggerSource(value);
            return this;
        }

        public Builder clearTriggerSource() {
            copyOnWrite();
            this.instance.clearTriggerSource();
            return this;
        }

        public int getArtifactTypeValue() {
            return this.instance.getArtifactTypeValue();
        }

        public Builder setArtifactTypeValue(int value) {
            copyOnWrite();
            this.instance.setArtifactTypeValue(value);
            return this;
        }

        public AppInstallArtifactType getArtifactType() {
            return this.instance.getArtifactType();
        }

        public Builder setArtifactType(AppInstallArtifactType value) {
            copyOnWrite();
            this.instance.setArtifactType(value);
            return this;
        }

        public Builder clearArtifactType() {
            copyOnWrite();
            this.instance.clearArtifactType();
            return this;
        }

        public String getPackageName() {
            return this.instance.getPackageName();
        }

        public ByteString getPackageNameBytes() {
            return this.instance.getPackageNameBytes();
        }

        public Builder setPackageName(String value) {
            copyOnWrite();
            this.instance.setPackageName(value);
            return this;
        }

        public Builder setPackageNameBytes(ByteString value) {
            copyOnWrite();
            this.instance.setPackageNameBytes(value);
            return this;
        }

        public Builder clearPackageName() {
            copyOnWrite();
            this.instance.clearPackageName();
            return this;
        }
    }

    private AppInstallRequest() {
        this.artifactId_ = "";
        this.version_ = "";
        this.fileUuid_ = ByteString.EMPTY;
        this.packageName_ = "";
    }

    public boolean hasKey() {
        return this.key_ != null;
    }

    public AppInstallSessionKey getKey() {
        return this.key_ == null ? AppInstallSessionKey.getDefaultInstance() : this.key_;
    }

    private void setKey(AppInstallSessionKey value) {
        if (value != null) {
            this.key_ = value;
            return;
        }
        throw new NullPointerException();
    }

    private void mergeKey(AppInstallSessionKey value) {
        if (value == null) {
            throw new NullPointerException();
        } else if (this.key_ == null || this.key_ == AppInstallSessionKey.getDefaultInstance()) {
            this.key_ = value;
        } else {
            this.key_ = AppInstallSessionKey.newBuilder(this.key_).mergeFrom(value).buildPartial();
        }
    }

    private void clearKey() {
        this.key_ = null;
    }

    public String getArtifactId() {
        return this.artifactId_;
    }

    public ByteString getArtifactIdBytes() {
        return ByteString.copyFromUtf8(this.artifactId_);
    }

    private void setArtifactId(String value) {
        if (value != null) {
            this.artifactId_ = value;
            return;
        }
        throw new NullPointerException();
    }

    private void setArtifactIdBytes(ByteString value) {
        if (value != null) {
            checkByteStringIsUtf8(value);
            this.artifactId_ = value.toStringUtf8();
            return;
        }
        throw new NullPointerException();
    }

    private void clearArtifactId() {
        this.artifactId_ = getDefaultInstance().getArtifactId();
    }

    public String getVersion() {
        return this.version_;
    }

    public ByteString getVersionBytes() {
        return ByteString.copyFromUtf8(this.version_);
    }

    private void setVersion(String value) {
        if (value != null) {
            this.version_ = value;
            return;
        }
        throw new NullPointerException();
    }

    private void setVersionBytes(ByteString value) {
        if (value != null) {
            checkByteStringIsUtf8(value);
            this.version_ = value.toStringUtf8();
            return;
        }
        throw new NullPointerException();
    }

    private void clearVersion() {
        this.version_ = getDefaultInstance().getVersion();
    }

    public ByteString getFileUuid() {
        return this.fileUuid_;
    }

    private void setFileUuid(ByteString value) {
        if (value != null) {
            this.fileUuid_ = value;
            return;
        }
        throw new NullPointerException();
    }

    private void clearFileUuid() {
        this.fileUuid_ = getDefaultInstance().getFileUuid();
    }

    public long getPayloadSize() {
        return this.payloadSize_;
    }

    private void setPayloadSize(long value) {
        this.payloadSize_ = value;
    }

    private void clearPayloadSize() {
        this.payloadSize_ = 0;
    }

    public int getTriggerSourceValue() {
        return this.triggerSource_;
    }

    private void setTriggerSourceValue(int value) {
        this.triggerSource_ = value;
    }

    public AppInstallTriggerSource getTriggerSource() {
        AppInstallTriggerSource result = AppInstallTriggerSource.forNumber(this.triggerSource_);
        return result == null ? AppInstallTriggerSource.UNRECOGNIZED : result;
    }

    private void setTriggerSource(AppInstallTriggerSource value) {
        if (value != null) {
            this.triggerSource_ = value.getNumber();
            return;
        }
        throw new NullPointerException();
    }

    private void clearTriggerSource() {
        this.triggerSource_ = 0;
    }

    public int getArtifactTypeValue() {
        return this.artifactType_;
    }

    private void setArtifactTypeValue(int value) {
        this.artifactType_ = value;
    }

    public AppInstallArtifactType getArtifactType() {
        AppInstallArtifactType result = AppInstallArtifactType.forNumber(this.artifactType_);
        return result == null ? AppInstallArtifactType.UNRECOGNIZED : result;
    }

    private void setArtifactType(AppInstallArtifactType value) {
        if (value != null) {
            this.artifactType_ = value.getNumber();
            return;
        }
        throw new NullPointerException();
    }

    private void clearArtifactType() {
        this.artifactType_ = 0;
    }

    public String getPackageName() {
        return this.packageName_;
    }

    public ByteString getPackageNameBytes() {
        return ByteString.copyFromUtf8(this.packageName_);
    }

    private void setPackageName(String value) {
        if (value != null) {
            this.packageName_ = value;
            return;
        }
        throw new NullPointerException();
    }

    private void setPackageNameBytes(ByteString value) {
        if (value != null) {
            checkByteStringIsUtf8(value);
            this.packageName_ = value.toStringUtf8();
            return;
        }
        throw new NullPointerException();
    }

    private void clearPackageName() {
        this.packageName_ = getDefaultInstance().getPackageName();
    }

    public static AppInstallRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static AppInstallRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AppInstallRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static AppInstallRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AppInstallRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static AppInstallRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AppInstallRequest parseFrom(InputStream input) throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static AppInstallRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static AppInstallRequest parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static AppInstallRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static AppInstallRequest parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static AppInstallRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(AppInstallRequest prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static AppInstallRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<AppInstallRequest> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new AppInstallRequest();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\b\u0000\u0000\u0001\b\b\u0000\u0000\u0000\u0001\t\u0002\u0208\u0003\u0208\u0004\n\u0005\u0003\u0006\f\u0007\f\b\u0208", new Object[]{"key_", "artifactId_", "version_", "fileUuid_", "payloadSize_", "triggerSource_", "artifactType_", "packageName_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<AppInstallRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (AppInstallRequest.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(AppInstallRequest.class, DEFAULT_INSTANCE);
    }
}
