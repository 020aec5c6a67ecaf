/*
 * Defines the protocol buffer message widevine_drm.WidevineCencHeader, with an algorithm enum,
 * repeated key ids, provider, content id, track type, policy and key period, together with its
 * parser and its builder. The outer class's static block turns an embedded serialized descriptor
 * into a file descriptor and a reflection accessor table, and both the message and the builder
 * read them. Bytes come in through PARSER, whose constructor reads tagged fields into an immutable
 * message. Values set on a Builder reach a message through buildPartial, which copies the fields
 * and remaps the presence bits. writeTo and getSerializedSize output only the fields whose
 * presence bit is set, plus any retained unknown fields.
 */
package com.amazon.avod.drm.widevine;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UnknownFieldSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressFBWarnings(justification = "Auto-generated file", value = "")
public final class WidevineHeader {
  /**
   * Descriptor of the single message type in the file, filled in by the static block below and
   * returned by both WidevineCencHeader.getDescriptor and Builder.getDescriptor.
   */
  private static Descriptors.Descriptor internal_static_widevine_drm_WidevineCencHeader_descriptor;
  /**
   * Reflection table that maps descriptor fields to the has/get/set methods of the message and the
   * builder; it is bound lazily by ensureFieldAccessorsInitialized.
   */
  private static
      GeneratedMessage.FieldAccessorTable internal_static_widevine_drm_WidevineCencHeader_fieldAccessorTable;
  /**
   * File-level descriptor, assigned inside the assigner callback while the static block runs; it
   * is null until that callback has fired.
   */
  private static com.google.protobuf.Descriptors.FileDescriptor descriptor;
  static {
    // Serialized file descriptor kept as an escaped string literal; it is parsed at runtime in the
    // call below and is the source of every Descriptor this file hands out.
    String[] descriptorData = {
        "\n\025widevine_header.proto\022\014widevine_drm\"\353\001" +
        "\n\022WidevineCencHeader\022=\n\talgorithm\030\001 \001(\0162*." +
        "widevine_drm.WidevineCencHeader.Algorithm" +
        "\022\016\n\006key_id\030\002 \003(\014\022\020\n\010provider\030\003 \001(\t\022\022\n\nconte" +
        "nt_id\030\004 \001(\014\022\022\n\ntrack_type\030\005 \001(\t\022\016\n\006policy" +
        "\030\006 \001(\t\022\022\n\nkey_period\030\007 \001(\r\"(\n\tAlgorithm\022\017" +
        "\n\013UNENCRYPTED\020\000\022\n\n\006AESCTR\020\001B\036\n\034com.amazon" +
        ".avod.drm.widevine"
    };
    // The callback receives the built root descriptor and stores it. It returns null because the
    // file declares no extensions to register.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            descriptor = root;
            return null;
          }
        };
    // Builds the file descriptor with no dependency files and synchronously invokes the assigner,
    // so descriptor is set before getDescriptor() is read on the next statement.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        }, assigner);
    // Index 0 is the only message type in the file.
    internal_static_widevine_drm_WidevineCencHeader_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are listed in field-number order, 1 through 7; each one is the camel-case stem the
    // table uses to find accessors such as getKeyId or hasProvider, so renaming an accessor breaks
    // reflection access.
    internal_static_widevine_drm_WidevineCencHeader_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_widevine_drm_WidevineCencHeader_descriptor,
        new String[] { "Algorithm", "KeyId", "Provider", "ContentId", "TrackType", "Policy", "KeyPeriod", });
  }

  /**
   * Protobuf type {@code widevine_drm.WidevineCencHeader}
   */
  public static final class WidevineCencHeader extends
      GeneratedMessage
      implements WidevineCencHeaderOrBuilder {
    // Use WidevineCencHeader.newBuilder() to construct.
    private WidevineCencHeader(GeneratedMessage.Builder<?> builder) {
      // Called only from Builder.buildPartial; the builder's unknown fields are carried into the
      // new message.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only to create the default instance: fields stay at Java defaults until the static
     * block at the end of the class calls initFields.
     */
    private WidevineCencHeader(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared empty message; Builder.mergeFrom compares against it by identity to skip merging, and
     * the builder's clear methods read their default strings and bytes from it.
     */
    private static final WidevineCencHeader defaultInstance;
    public static WidevineCencHeader getDefaultInstance() {
      return defaultInstance;
    }

    public WidevineCencHeader getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Fields read from the wire whose tag or enum value this message does not recognize, kept so
     * that writeTo can emit them again.
     */
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parse constructor used by PARSER: it reads tags until end of input or an end-group tag, sets
     * the presence bit of each field it recognizes, and freezes the collected state in the finally
     * block even if parsing fails.
     */
    private WidevineCencHeader(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults go in first so that any field absent from the input still reads as empty or zero.
      initFields();
      // Local bit 0x2 records that keyId_ was replaced by a fresh ArrayList during this parse, so
      // the finally block knows to wrap it.
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // Tag = field number << 3 | wire type; for example field 7 as a varint gives 7 << 3 | 0
          // = 56, and field 2 as length-delimited gives 2 << 3 | 2 = 18.
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 means the input is exhausted.
            case 0:
              done = true;
              break;
            default: {
              // parseUnknownField stores the field in unknownFields, and returns false on an
              // end-group tag, which ends this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 8: {
              int rawValue = input.readEnum();
              // A number outside 0 and 1 maps to null. It is stored as unknown varint field 1 and
              // hasAlgorithm stays false; for example, raw value 5 is kept only in unknownFields.
              Algorithm value = Algorithm.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(1, rawValue);
              } else {
                bitField0_ |= 0x00000001;
                algorithm_ = value;
              }
              break;
            }
            case 18: {
              // The first key id replaces the shared immutable empty list with a private
              // ArrayList; each later occurrence appends to it, so repeated tags accumulate in
              // wire order.
              if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                keyId_ = new ArrayList<ByteString>();
                mutable_bitField0_ |= 0x00000002;
              }
              keyId_.add(input.readBytes());
              break;
            }
            case 26: {
              // Message presence bits are packed without a slot for the repeated field: provider
              // uses 0x2, content id 0x4, track type 0x8, policy 0x10 and key period 0x20.
              bitField0_ |= 0x00000002;
              // Raw bytes are stored without UTF-8 checking; the getters decode them lazily.
              provider_ = input.readBytes();
              break;
            }
            case 34: {
              bitField0_ |= 0x00000004;
              contentId_ = input.readBytes();
              break;
            }
            case 42: {
              bitField0_ |= 0x00000008;
              trackType_ = input.readBytes();
              break;
            }
            case 50: {
              bitField0_ |= 0x00000010;
              policy_ = input.readBytes();
              break;
            }
            case 56: {
              bitField0_ |= 0x00000020;
              // A uint32 is read into a Java int, so values above 2147483647 come back negative.
              keyPeriod_ = input.readUInt32();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partly filled message so callers such as Builder.mergeFrom can recover the
        // fields read before the error.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Any other I/O failure is rethrown as the protobuf exception type, also carrying the
        // partial message.
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Wraps the list only if this parse allocated it; otherwise keyId_ is still the immutable
        // empty list from initFields.
        if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
          keyId_ = Collections.unmodifiableList(keyId_);
        }
        this.unknownFields = unknownFields.build();
        // Runs on every path, including failures, so the partial message handed out on error is
        // also frozen.
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return WidevineHeader.internal_static_widevine_drm_WidevineCencHeader_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // The first call binds the accessor table to the message and builder classes by reflection;
      // later calls reuse that binding.
      return WidevineHeader.internal_static_widevine_drm_WidevineCencHeader_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              WidevineCencHeader.class, WidevineCencHeader.Builder.class);
    }

    /**
     * Shared parser whose parsePartialFrom runs the parse constructor; every static parseFrom and
     * parseDelimitedFrom below goes through it.
     */
    public static Parser<WidevineCencHeader> PARSER =
        new AbstractParser<WidevineCencHeader>() {
      public WidevineCencHeader parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new WidevineCencHeader(input, extensionRegistry);
      }
    };

    @Override
    public Parser<WidevineCencHeader> getParserForType() {
      return PARSER;
    }

    /**
     * Protobuf enum {@code widevine_drm.WidevineCencHeader.Algorithm}
     */
    public enum Algorithm
        implements ProtocolMessageEnum {
      /**
       * <code>UNENCRYPTED = 0;</code>
       */
      UNENCRYPTED(0, 0),
      /**
       * <code>AESCTR = 1;</code>
       */
      AESCTR(1, 1),
      ;

      /**
       * <code>UNENCRYPTED = 0;</code>
       */
      public static final int UNENCRYPTED_VALUE = 0;
      /**
       * <code>AESCTR = 1;</code>
       */
      public static final int AESCTR_VALUE = 1;


      public final int getNumber() { return value; }

      /**
       * Maps a wire number to a constant, returning null rather than throwing on an unknown
       * number; the parse constructor relies on that null to route the value into unknown fields.
       */
      public static Algorithm valueOf(int value) {
        switch (value) {
          case 0: return UNENCRYPTED;
          case 1: return AESCTR;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<Algorithm>
          internalGetValueMap() {
        return internalValueMap;
      }
      /**
       * Number-to-constant lookup exposed through internalGetValueMap; it simply delegates to
       * valueOf(int).
       */
      private static Internal.EnumLiteMap<Algorithm>
          internalValueMap =
            new Internal.EnumLiteMap<Algorithm>() {
              public Algorithm findValueByNumber(int number) {
                return Algorithm.valueOf(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        // Uses the declaration index, not the wire number; the two happen to coincide (0 and 1)
        // for both constants.
        return getDescriptor().getValues().get(index);
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // The enum descriptor is taken from the message descriptor, so it is only available once
        // WidevineHeader's static block has run.
        return WidevineCencHeader.getDescriptor().getEnumTypes().get(0);
      }

      /**
       * Cached once because values() returns a new array on each call.
       */
      private static final Algorithm[] VALUES = values();

      public static Algorithm valueOf(
          Descriptors.EnumValueDescriptor desc) {
        // Rejects a value descriptor that belongs to a different enum; without this check VALUES
        // could be indexed with an unrelated position.
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }

      /**
       * index is the position in the enum descriptor and value is the wire number; getNumber
       * returns value, and getValueDescriptor uses index.
       */
      private final int index;
      private final int value;

      private Algorithm(int index, int value) {
        this.index = index;
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:widevine_drm.WidevineCencHeader.Algorithm)
    }

    /**
     * Presence bits of this immutable message, set either by the parse constructor or by
     * Builder.buildPartial.
     */
    private int bitField0_;
    public static final int ALGORITHM_FIELD_NUMBER = 1;
    private Algorithm algorithm_;
    /**
     * <code>optional .widevine_drm.WidevineCencHeader.Algorithm algorithm = 1;</code>
     */
    public boolean hasAlgorithm() {
      // Presence is tracked separately from the value, so an explicit UNENCRYPTED from the wire
      // reports true while the default reports false.
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>optional .widevine_drm.WidevineCencHeader.Algorithm algorithm = 1;</code>
     */
    public Algorithm getAlgorithm() {
      return algorithm_;
    }

    public static final int KEY_ID_FIELD_NUMBER = 2;
    /**
     * Always the immutable empty list or an unmodifiable wrapper once the message is constructed,
     * so it is handed out directly.
     */
    private List<ByteString> keyId_;
    /**
     * <code>repeated bytes key_id = 2;</code>
     */
    public List<ByteString>
        getKeyIdList() {
      // Returns the internal list itself without a copy.
      return keyId_;
    }
    /**
     * <code>repeated bytes key_id = 2;</code>
     */
    public int getKeyIdCount() {
      return keyId_.size();
    }
    /**
     * <code>repeated bytes key_id = 2;</code>
     */
    public ByteString getKeyId(int index) {
      return keyId_.get(index);
    }

    public static final int PROVIDER_FIELD_NUMBER = 3;
    /**
     * Holds either a String or a ByteString, whichever was produced last; the getters below
     * convert between them and cache the result in this field.
     */
    private Object provider_;
    /**
     * <code>optional string provider = 3;</code>
     */
    public boolean hasProvider() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional string provider = 3;</code>
     */
    public String getProvider() {
      // If the field still holds the parsed bytes, decode them; the decoded String is cached only
      // when the bytes are valid UTF-8, so invalid bytes are kept for exact re-serialization and
      // are decoded again on every call.
      Object ref = provider_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          provider_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string provider = 3;</code>
     */
    public ByteString
        getProviderBytes() {
      // Encodes a cached String back to UTF-8 and replaces the field with the bytes, so repeated
      // writeTo and getSerializedSize calls do not re-encode.
      Object ref = provider_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        provider_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int CONTENT_ID_FIELD_NUMBER = 4;
    /**
     * Plain bytes field, with no String conversion involved.
     */
    private ByteString contentId_;
    /**
     * <code>optional bytes content_id = 4;</code>
     */
    public boolean hasContentId() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>optional bytes content_id = 4;</code>
     */
    public ByteString getContentId() {
      return contentId_;
    }

    public static final int TRACK_TYPE_FIELD_NUMBER = 5;
    /**
     * Same String-or-ByteString caching scheme as provider_, under presence bit 0x8.
     */
    private Object trackType_;
    /**
     * <code>optional string track_type = 5;</code>
     */
    public boolean hasTrackType() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * <code>optional string track_type = 5;</code>
     */
    public String getTrackType() {
      // Decodes and caches the String only for valid UTF-8, exactly as getProvider does.
      Object ref = trackType_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          trackType_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string track_type = 5;</code>
     */
    public ByteString
        getTrackTypeBytes() {
      // Caches the encoded bytes in place of the String; writeTo and getSerializedSize both call
      // this.
      Object ref = trackType_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        trackType_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int POLICY_FIELD_NUMBER = 6;
    /**
     * Same String-or-ByteString caching scheme as provider_, under presence bit 0x10.
     */
    private Object policy_;
    /**
     * <code>optional string policy = 6;</code>
     */
    public boolean hasPolicy() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * <code>optional string policy = 6;</code>
     */
    public String getPolicy() {
      // Decodes and caches the String only for valid UTF-8, exactly as getProvider does.
      Object ref = policy_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          policy_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string policy = 6;</code>
     */
    public ByteString
        getPolicyBytes() {
      // Caches the encoded bytes in place of the String; writeTo and getSerializedSize both call
      // this.
      Object ref = policy_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        policy_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int KEY_PERIOD_FIELD_NUMBER = 7;
    /**
     * Carries a uint32 in a signed int; callers needing the unsigned value must widen it, for
     * example with Integer.toUnsignedLong.
     */
    private int keyPeriod_;
    /**
     * <code>optional uint32 key_period = 7;</code>
     */
    public boolean hasKeyPeriod() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    /**
     * <code>optional uint32 key_period = 7;</code>
     */
    public int getKeyPeriod() {
      return keyPeriod_;
    }

    /**
     * Resets every field to its proto default without touching bitField0_, so all fields read as
     * defaults but report absent.
     */
    private void initFields() {
      algorithm_ = Algorithm.UNENCRYPTED;
      keyId_ = Collections.emptyList();
      provider_ = "";
      contentId_ = ByteString.EMPTY;
      trackType_ = "";
      policy_ = "";
      keyPeriod_ = 0;
    }
    /**
     * -1 means not yet computed; with no required fields, the first isInitialized call stores 1
     * and returns true.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Computes and memoizes the size before writing; fields are then written in field-number
      // order, each only when its presence bit is set.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeEnum(1, algorithm_.getNumber());
      }
      // The repeated field has no presence bit; each element is written under its own tag 2, and
      // an empty list writes nothing.
      for (int i = 0; i < keyId_.size(); i++) {
        output.writeBytes(2, keyId_.get(i));
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(3, getProviderBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(4, contentId_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(5, getTrackTypeBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(6, getPolicyBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeUInt32(7, keyPeriod_);
      }
      // Unknown fields kept from parsing are appended last, so unrecognized data survives a round
      // trip.
      getUnknownFields().writeTo(output);
    }

    /**
     * Cached size. The message is immutable, so computing it once stays valid; -1 marks not yet
     * computed.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeEnumSize(1, algorithm_.getNumber());
      }
      {
        // Each key id costs its length varint plus its bytes, and then one byte for tag 18, which
        // fits in a single byte; for example, two 16-byte ids give (1 + 16) * 2 + 2 = 36 bytes.
        int dataSize = 0;
        for (int i = 0; i < keyId_.size(); i++) {
          dataSize += CodedOutputStream
            .computeBytesSizeNoTag(keyId_.get(i));
        }
        size += dataSize;
        size += 1 * getKeyIdList().size();
      }
      // Uses getProviderBytes, which also caches the encoded form that writeTo will reuse.
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeBytesSize(3, getProviderBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeBytesSize(4, contentId_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
          .computeBytesSize(5, getTrackTypeBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream
          .computeBytesSize(6, getPolicyBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += CodedOutputStream
          .computeUInt32Size(7, keyPeriod_);
      }
      // Unknown fields count toward the size because writeTo emits them.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    /**
     * Java serialization goes through the object produced by the superclass's writeReplace rather
     * than through this class's fields.
     */
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * These overloads all delegate to PARSER and differ only in the input type; each throws if the
     * data is not a well-formed message.
     */
    public static WidevineCencHeader parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static WidevineCencHeader parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static WidevineCencHeader parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static WidevineCencHeader parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static WidevineCencHeader parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static WidevineCencHeader parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then that many bytes as one message, so several
     * messages can share one stream.
     */
    public static WidevineCencHeader parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static WidevineCencHeader parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static WidevineCencHeader parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static WidevineCencHeader parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * Each call returns a fresh builder with every field at its default and absent.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from a copy of prototype's set fields; mergeFrom returns at once if prototype is the
     * default instance.
     */
    public static Builder newBuilder(WidevineCencHeader prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * The returned builder is independent: changing it does not alter this message.
     */
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Creates a builder attached to a parent builder, which the superclass notifies through
     * onChanged when fields change.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code widevine_drm.WidevineCencHeader}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
        implements WidevineCencHeaderOrBuilder {
      /**
       * Mutable counterpart of the message: setters set a presence bit and call onChanged, and
       * buildPartial copies the state into a new immutable message.
       */
      public static final Descriptors.Descriptor
          getDescriptor() {
        return WidevineHeader.internal_static_widevine_drm_WidevineCencHeader_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return WidevineHeader.internal_static_widevine_drm_WidevineCencHeader_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                WidevineCencHeader.class, Builder.class);
      }

      // Construct using WidevineHeader.WidevineCencHeader.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * The message has no message-typed fields, so there are no sub-builders to create and the
       * branch does nothing.
       */
      private void maybeForceBuilderInitialization() {
        if (WidevineCencHeader.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets every field and clears every builder presence bit, including 0x2, so the next key
       * id change allocates a new list rather than touching one already handed to a built message.
       */
      public Builder clear() {
        super.clear();
        algorithm_ = Algorithm.UNENCRYPTED;
        bitField0_ = (bitField0_ & ~0x00000001);
        keyId_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        provider_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        contentId_ = ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000008);
        trackType_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        policy_ = "";
        bitField0_ = (bitField0_ & ~0x00000020);
        keyPeriod_ = 0;
        bitField0_ = (bitField0_ & ~0x00000040);
        return this;
      }

      /**
       * buildPartial freezes this builder's key id list before the copy, so the clone and the
       * original never share a mutable list.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return WidevineHeader.internal_static_widevine_drm_WidevineCencHeader_descriptor;
      }

      public WidevineCencHeader getDefaultInstanceForType() {
        return WidevineCencHeader.getDefaultInstance();
      }

      /**
       * Both the builder and the message report themselves initialized, so build never throws here
       * and behaves like buildPartial.
       */
      public WidevineCencHeader build() {
        WidevineCencHeader result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies each field into a new message and remaps the builder's presence bits to the
       * message's layout: builder bits 0x4 to 0x40 shift right by one, and 0x2 is dropped. For
       * example, provider and key period set gives 0x44, which becomes 0x22.
       */
      public WidevineCencHeader buildPartial() {
        WidevineCencHeader result = new WidevineCencHeader(this);
        // Reads the bits before the key id step below clears 0x2 in the builder, so the later
        // checks see the original flags.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.algorithm_ = algorithm_;
        // If this builder owns a mutable list, it is wrapped and the ownership bit is cleared, so
        // a later addKeyId copies the list instead of changing the built message.
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          keyId_ = Collections.unmodifiableList(keyId_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        // The message shares the list object; that is safe only because the list is unmodifiable
        // at this point.
        result.keyId_ = keyId_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000002;
        }
        // The raw String or ByteString is passed on, keeping whichever cached form the builder
        // has.
        result.provider_ = provider_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000004;
        }
        result.contentId_ = contentId_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000008;
        }
        result.trackType_ = trackType_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000010;
        }
        result.policy_ = policy_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000020;
        }
        result.keyPeriod_ = keyPeriod_;
        // Applies the remapped bits in one assignment, after every field value is in place.
        result.bitField0_ = to_bitField0_;
        // Lets the superclass record that a message was built from this builder.
        onBuilt();
        return result;
      }

      /**
       * Same-type messages take the typed fast path below; any other Message is merged by the
       * superclass through reflection.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof WidevineCencHeader) {
          return mergeFrom((WidevineCencHeader)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Singular fields are overwritten only when set in other, and key ids are appended. Merging
       * the default instance is skipped by identity because it has no fields set.
       */
      public Builder mergeFrom(WidevineCencHeader other) {
        if (other == WidevineCencHeader.getDefaultInstance()) return this;
        if (other.hasAlgorithm()) {
          setAlgorithm(other.getAlgorithm());
        }
        // An empty incoming list is ignored, and onChanged is not called.
        if (!other.keyId_.isEmpty()) {
          if (keyId_.isEmpty()) {
            // If this builder has no ids, it shares other's immutable list and clears the
            // ownership bit, so the next change copies it.
            keyId_ = other.keyId_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            // Otherwise the builder takes its own mutable copy first, then appends all of other's
            // ids after its own.
            ensureKeyIdIsMutable();
            keyId_.addAll(other.keyId_);
          }
          onChanged();
        }
        if (other.hasProvider()) {
          // Copies the raw String or ByteString directly rather than calling setProvider, which
          // accepts only a String.
          bitField0_ |= 0x00000004;
          provider_ = other.provider_;
          onChanged();
        }
        if (other.hasContentId()) {
          setContentId(other.getContentId());
        }
        if (other.hasTrackType()) {
          bitField0_ |= 0x00000010;
          trackType_ = other.trackType_;
          onChanged();
        }
        if (other.hasPolicy()) {
          bitField0_ |= 0x00000020;
          policy_ = other.policy_;
          onChanged();
        }
        if (other.hasKeyPeriod()) {
          setKeyPeriod(other.getKeyPeriod());
        }
        // Unknown fields from other are combined with this builder's own.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses from the stream and merges the result. If parsing fails, the partial message is
       * still merged in the finally block before the exception reaches the caller, so fields read
       * before the error are kept.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        WidevineCencHeader parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // The cast holds because the parse constructor attaches itself as the unfinished
          // message.
          parsedMessage = (WidevineCencHeader) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder presence bits: 0x1 algorithm, 0x2 ownership of a mutable key id list, 0x4
       * provider, 0x8 content id, 0x10 track type, 0x20 policy, 0x40 key period.
       */
      private int bitField0_;

      private Algorithm algorithm_ = Algorithm.UNENCRYPTED;
      /**
       * <code>optional .widevine_drm.WidevineCencHeader.Algorithm algorithm = 1;</code>
       */
      public boolean hasAlgorithm() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>optional .widevine_drm.WidevineCencHeader.Algorithm algorithm = 1;</code>
       */
      public Algorithm getAlgorithm() {
        return algorithm_;
      }
      /**
       * <code>optional .widevine_drm.WidevineCencHeader.Algorithm algorithm = 1;</code>
       */
      public Builder setAlgorithm(Algorithm value) {
        // Null is rejected because an absent enum is expressed by clearAlgorithm, not by a null
        // value.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        algorithm_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional .widevine_drm.WidevineCencHeader.Algorithm algorithm = 1;</code>
       */
      public Builder clearAlgorithm() {
        bitField0_ = (bitField0_ & ~0x00000001);
        algorithm_ = Algorithm.UNENCRYPTED;
        onChanged();
        return this;
      }

      /**
       * Starts as the shared immutable empty list; ensureKeyIdIsMutable swaps in a private
       * ArrayList the first time the list is changed.
       */
      private List<ByteString> keyId_ = Collections.emptyList();
      private void ensureKeyIdIsMutable() {
        // Copy-on-write: the current list may be shared with a built message or with another
        // message, so it is copied before the first change and bit 0x2 records ownership.
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          keyId_ = new ArrayList<ByteString>(keyId_);
          bitField0_ |= 0x00000002;
         }
      }
      /**
       * <code>repeated bytes key_id = 2;</code>
       */
      public List<ByteString>
          getKeyIdList() {
        // Read-only view; callers cannot change the builder's ids through it.
        return Collections.unmodifiableList(keyId_);
      }
      /**
       * <code>repeated bytes key_id = 2;</code>
       */
      public int getKeyIdCount() {
        return keyId_.size();
      }
      /**
       * <code>repeated bytes key_id = 2;</code>
       */
      public ByteString getKeyId(int index) {
        return keyId_.get(index);
      }
      /**
       * <code>repeated bytes key_id = 2;</code>
       */
      public Builder setKeyId(
          int index, ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureKeyIdIsMutable();
        // An index outside 0 to size - 1 throws IndexOutOfBoundsException from the list.
        keyId_.set(index, value);
        onChanged();
        return this;
      }
      /**
       * <code>repeated bytes key_id = 2;</code>
       */
      public Builder addKeyId(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureKeyIdIsMutable();
        keyId_.add(value);
        onChanged();
        return this;
      }
      /**
       * <code>repeated bytes key_id = 2;</code>
       */
      public Builder addAllKeyId(
          Iterable<? extends ByteString> values) {
        ensureKeyIdIsMutable();
        // Appends the values one by one to the owned list.
        AbstractMessageLite.Builder.addAll(
            values, keyId_);
        onChanged();
        return this;
      }
      /**
       * <code>repeated bytes key_id = 2;</code>
       */
      public Builder clearKeyId() {
        // Going back to the shared empty list, with the ownership bit cleared, means no earlier
        // list is changed by later adds.
        keyId_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
        return this;
      }

      /**
       * Holds a String or a ByteString, converted lazily by the getters in the same way as in the
       * message.
       */
      private Object provider_ = "";
      /**
       * <code>optional string provider = 3;</code>
       */
      public boolean hasProvider() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * <code>optional string provider = 3;</code>
       */
      public String getProvider() {
        Object ref = provider_;
        // Decodes stored bytes, for example from setProviderBytes, and caches the String only when
        // they are valid UTF-8.
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            provider_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string provider = 3;</code>
       */
      public ByteString
          getProviderBytes() {
        // Encodes the String once and caches the bytes in its place.
        Object ref = provider_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          provider_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string provider = 3;</code>
       */
      public Builder setProvider(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        provider_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string provider = 3;</code>
       */
      public Builder clearProvider() {
        bitField0_ = (bitField0_ & ~0x00000004);
        // The default instance's provider is the empty string set by initFields.
        provider_ = getDefaultInstance().getProvider();
        onChanged();
        return this;
      }
      /**
       * <code>optional string provider = 3;</code>
       */
      public Builder setProviderBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        // The bytes are stored without UTF-8 validation; getProvider will then decode them each
        // time if they are invalid.
        provider_ = value;
        onChanged();
        return this;
      }

      /**
       * Bytes value under presence bit 0x8; ByteString is immutable, so it is stored without
       * copying.
       */
      private ByteString contentId_ = ByteString.EMPTY;
      /**
       * <code>optional bytes content_id = 4;</code>
       */
      public boolean hasContentId() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      /**
       * <code>optional bytes content_id = 4;</code>
       */
      public ByteString getContentId() {
        return contentId_;
      }
      /**
       * <code>optional bytes content_id = 4;</code>
       */
      public Builder setContentId(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000008;
        contentId_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional bytes content_id = 4;</code>
       */
      public Builder clearContentId() {
        bitField0_ = (bitField0_ & ~0x00000008);
        // Resets to the default instance's empty bytes.
        contentId_ = getDefaultInstance().getContentId();
        onChanged();
        return this;
      }

      /**
       * String-or-ByteString holder under presence bit 0x10, with the same conversion rules as
       * provider_.
       */
      private Object trackType_ = "";
      /**
       * <code>optional string track_type = 5;</code>
       */
      public boolean hasTrackType() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      /**
       * <code>optional string track_type = 5;</code>
       */
      public String getTrackType() {
        Object ref = trackType_;
        // Decodes and caches the String only when the bytes are valid UTF-8.
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            trackType_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string track_type = 5;</code>
       */
      public ByteString
          getTrackTypeBytes() {
        Object ref = trackType_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          trackType_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string track_type = 5;</code>
       */
      public Builder setTrackType(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000010;
        trackType_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string track_type = 5;</code>
       */
      public Builder clearTrackType() {
        bitField0_ = (bitField0_ & ~0x00000010);
        // The default value is the empty string from the default instance.
        trackType_ = getDefaultInstance().getTrackType();
        onChanged();
        return this;
      }
      /**
       * <code>optional string track_type = 5;</code>
       */
      public Builder setTrackTypeBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000010;
        // Stores the raw bytes without UTF-8 validation.
        trackType_ = value;
        onChanged();
        return this;
      }

      /**
       * String-or-ByteString holder under presence bit 0x20, with the same conversion rules as
       * provider_.
       */
      private Object policy_ = "";
      /**
       * <code>optional string policy = 6;</code>
       */
      public boolean hasPolicy() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      /**
       * <code>optional string policy = 6;</code>
       */
      public String getPolicy() {
        Object ref = policy_;
        // Decodes and caches the String only when the bytes are valid UTF-8.
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            policy_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string policy = 6;</code>
       */
      public ByteString
          getPolicyBytes() {
        Object ref = policy_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          policy_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string policy = 6;</code>
       */
      public Builder setPolicy(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000020;
        policy_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string policy = 6;</code>
       */
      public Builder clearPolicy() {
        bitField0_ = (bitField0_ & ~0x00000020);
        // The default value is the empty string from the default instance.
        policy_ = getDefaultInstance().getPolicy();
        onChanged();
        return this;
      }
      /**
       * <code>optional string policy = 6;</code>
       */
      public Builder setPolicyBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000020;
        // Stores the raw bytes without UTF-8 validation.
        policy_ = value;
        onChanged();
        return this;
      }

      /**
       * Java default 0 matches the proto default; presence is tracked by bit 0x40 only.
       */
      private int keyPeriod_ ;
      /**
       * <code>optional uint32 key_period = 7;</code>
       */
      public boolean hasKeyPeriod() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      /**
       * <code>optional uint32 key_period = 7;</code>
       */
      public int getKeyPeriod() {
        return keyPeriod_;
      }
      /**
       * <code>optional uint32 key_period = 7;</code>
       */
      public Builder setKeyPeriod(int value) {
        // Any int is accepted; a negative value is written as a uint32 with the same bits, for
        // example -1 becomes 4294967295.
        bitField0_ |= 0x00000040;
        keyPeriod_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional uint32 key_period = 7;</code>
       */
      public Builder clearKeyPeriod() {
        bitField0_ = (bitField0_ & ~0x00000040);
        // Resets to 0 and clears presence, so the value is no longer written by a message built
        // afterwards.
        keyPeriod_ = 0;
        onChanged();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:widevine_drm.WidevineCencHeader)
    }

    static {
      // Runs after the fields above are initialized; the noInit constructor skips parsing, and
      // initFields then sets the defaults, leaving every presence bit clear.
      defaultInstance = new WidevineCencHeader(true);
      defaultInstance.initFields();
    }

    // @@protoc_insertion_point(class_scope:widevine_drm.WidevineCencHeader)
  }

  /**
   * Holder class only; it is never instantiated.
   */
  private WidevineHeader() {}
  /**
   * Returns the file descriptor assigned in the static block; the message and enum descriptors are
   * derived from it.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Has an empty body because the file declares no extensions.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }

  /**
   * Read-only view shared by the message and its builder, so code can read the header fields from
   * either one.
   */
  public interface WidevineCencHeaderOrBuilder
      extends MessageOrBuilder {

    /**
     * <code>optional .widevine_drm.WidevineCencHeader.Algorithm algorithm = 1;</code>
     */
    boolean hasAlgorithm();
    /**
     * <code>optional .widevine_drm.WidevineCencHeader.Algorithm algorithm = 1;</code>
     */
    WidevineCencHeader.Algorithm getAlgorithm();

    /**
     * <code>repeated bytes key_id = 2;</code>
     */
    List<ByteString> getKeyIdList();
    /**
     * <code>repeated bytes key_id = 2;</code>
     */
    int getKeyIdCount();
    /**
     * <code>repeated bytes key_id = 2;</code>
     */
    ByteString getKeyId(int index);

    /**
     * <code>optional string provider = 3;</code>
     */
    boolean hasProvider();
    /**
     * <code>optional string provider = 3;</code>
     */
    String getProvider();
    /**
     * <code>optional string provider = 3;</code>
     */
    ByteString
        getProviderBytes();

    /**
     * <code>optional bytes content_id = 4;</code>
     */
    boolean hasContentId();
    /**
     * <code>optional bytes content_id = 4;</code>
     */
    ByteString getContentId();

    /**
     * <code>optional string track_type = 5;</code>
     */
    boolean hasTrackType();
    /**
     * <code>optional string track_type = 5;</code>
     */
    String getTrackType();
    /**
     * <code>optional string track_type = 5;</code>
     */
    ByteString
        getTrackTypeBytes();

    /**
     * <code>optional string policy = 6;</code>
     */
    boolean hasPolicy();
    /**
     * <code>optional string policy = 6;</code>
     */
    String getPolicy();
    /**
     * <code>optional string policy = 6;</code>
     */
    ByteString
        getPolicyBytes();

    /**
     * <code>optional uint32 key_period = 7;</code>
     */
    boolean hasKeyPeriod();
    /**
     * <code>optional uint32 key_period = 7;</code>
     */
    int getKeyPeriod();
  }
}
