/*
 * Holds the fields of a purchase request as an immutable value and writes it out as a JSON object.
 * A mutable Builder with public fields is read once by the constructor, which wraps each nullable
 * string in an Optional. The nested Generator writes the object's braces in generate, while
 * writeFields emits only the present fields plus the always-written boolean. When the runtime
 * object is a PurchaseVideoRequest or PurchaseOfferRequest, writeFields hands off to that type's
 * generator so its extra fields land inside the same JSON object.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Base purchase request object.
 */
public class PurchaseRequest {
   /**
    * The device channel initiating the request.
    */
   public final Optional<String> purchaseChannel;

   /**
    * IP address of the customer
    */
   public final Optional<String> clientIP;

   /**
    * Customer UbiD on the session
    */
   public final Optional<String> ubid;

   /**
    * Client device model
    */
   public final Optional<String> authSupportedModel;

   /**
    * Client device firmware
    */
   public final Optional<String> firmware;

   /**
    * Indicates if the client supports multi-factor authentication
    */
   public final boolean multiFactorAuthSupportedInApp;

   /**
    * The associate tag for the purchasing device undergoing an associate initiated
    * transaction
    */
   public final Optional<String> associateTag;

   /**
    * Indicates if the purchase is from a test client
    */
   public final Optional<String> testAuthorization;

   /**
    * @param builder builder for this object
    */
   protected PurchaseRequest(@Nonnull final Builder builder) {
      // A null in the builder becomes Optional.absent() here, which is what lets writeFields omit
      // the key. For example, builder.clientIP = null yields no "clientIP" entry in the JSON.
      this.purchaseChannel = Optional.fromNullable(builder.purchaseChannel);
      this.clientIP = Optional.fromNullable(builder.clientIP);
      this.ubid = Optional.fromNullable(builder.ubid);
      this.authSupportedModel = Optional.fromNullable(builder.authSupportedModel);
      this.firmware = Optional.fromNullable(builder.firmware);
      // Being a primitive, this is false whenever the builder never set it, so there is no absent
      // state for this field.
      this.multiFactorAuthSupportedInApp = builder.multiFactorAuthSupportedInApp;
      this.associateTag = Optional.fromNullable(builder.associateTag);
      this.testAuthorization = Optional.fromNullable(builder.testAuthorization);
   }

   /**
    * Any PurchaseRequest instance, including a subtype instance, passes the type check, and only
    * the eight fields declared in this class are compared.
    */
   @Override
   public boolean equals(@Nullable final Object obj) {
      if ( obj == this ) {
         return true;
      }
      if ( !(obj instanceof PurchaseRequest) ) {
         return false;
      }
      final PurchaseRequest other = (PurchaseRequest)obj;
      // Objects.equal on two Optionals is true when both are absent or both hold equal values. The
      // boolean is autoboxed for the comparison.
      return Objects.equal(this.purchaseChannel, other.purchaseChannel) &&
             Objects.equal(this.clientIP, other.clientIP) &&
             Objects.equal(this.ubid, other.ubid) &&
             Objects.equal(this.authSupportedModel, other.authSupportedModel) &&
             Objects.equal(this.firmware, other.firmware) &&
             Objects.equal(this.multiFactorAuthSupportedInApp, other.multiFactorAuthSupportedInApp) &&
             Objects.equal(this.associateTag, other.associateTag) &&
             Objects.equal(this.testAuthorization, other.testAuthorization);
   }

   @Override
   public int hashCode() {
      // Hashes exactly the fields that equals compares, so equal requests always get equal hash
      // codes.
      return Objects.hashCode(
         this.purchaseChannel,
         this.clientIP,
         this.ubid,
         this.authSupportedModel,
         this.firmware,
         this.multiFactorAuthSupportedInApp,
         this.associateTag,
         this.testAuthorization);
   }

   @Override
   public String toString() {
      // The output includes clientIP and ubid values, so anything that logs this string records
      // them.
      return MoreObjects.toStringHelper(this)
         .add("purchaseChannel", this.purchaseChannel)
         .add("clientIP", this.clientIP)
         .add("ubid", this.ubid)
         .add("authSupportedModel", this.authSupportedModel)
         .add("firmware", this.firmware)
         .add("multiFactorAuthSupportedInApp", this.multiFactorAuthSupportedInApp)
         .add("associateTag", this.associateTag)
         .add("testAuthorization", this.testAuthorization)
         .toString();
   }

   /**
    * Builder for {@link PurchaseRequest}.
    */
   @NotThreadSafe
   @VisibleForTesting
   public static class Builder {
      /** The device channel initiating the request. */
      public String purchaseChannel;
      /** IP address of the customer */
      public String clientIP;
      /** Customer UbiD on the session */
      public String ubid;
      /** Client device model */
      public String authSupportedModel;
      /** Client device firmware */
      public String firmware;
      /** Indicates if the client supports multi-factor authentication */
      public boolean multiFactorAuthSupportedInApp;
      /** The associate tag for the purchasing device undergoing an associate initiated
       * transaction
       */
      public String associateTag;
      /** Indicates if the purchase is from a test client
       */
      public String testAuthorization;

      /**
       * Reads the builder's fields at call time, so the same builder can be changed and built
       * again without affecting objects already built.
       */
      public PurchaseRequest build() {
         return new PurchaseRequest(this);
      }
   }

   /**
    * Generates PurchaseRequest objects.
    */
   public static class Generator implements JacksonJsonGenerator<PurchaseRequest> {

      /**
       * Every string generator field refers to the same shared INSTANCE; the separate fields carry
       * no separate state.
       */
      private final SimpleGenerators.StringGenerator mpurchaseChannelGenerator = SimpleGenerators.StringGenerator.INSTANCE;
      private final SimpleGenerators.StringGenerator mclientIPGenerator = SimpleGenerators.StringGenerator.INSTANCE;
      private final SimpleGenerators.StringGenerator mubidGenerator = SimpleGenerators.StringGenerator.INSTANCE;
      private final SimpleGenerators.StringGenerator mAuthSupportedModelGenerator = SimpleGenerators.StringGenerator.INSTANCE;
      private final SimpleGenerators.StringGenerator mfirmwareGenerator = SimpleGenerators.StringGenerator.INSTANCE;
      private final SimpleGenerators.StringGenerator massociateTagGenerator = SimpleGenerators.StringGenerator.INSTANCE;
      private final SimpleGenerators.StringGenerator mtestAuthorizationGenerator = SimpleGenerators.StringGenerator.INSTANCE;

      /**
       * Suppliers.memoize creates the subtype generator on the first get() and returns that same
       * instance afterwards. Writing only plain requests therefore never constructs it.
       */
      private final Supplier<PurchaseVideoRequest.Generator> mPurchaseVideoRequestGenerator = Suppliers.memoize(new Supplier<PurchaseVideoRequest.Generator>(){
        @Override
        public PurchaseVideoRequest.Generator get() {
         return new PurchaseVideoRequest.Generator();
        }
      });
      private final Supplier<PurchaseOfferRequest.Generator> mPurchaseOfferRequestGenerator = Suppliers.memoize(new Supplier<PurchaseOfferRequest.Generator>(){
        @Override
        public PurchaseOfferRequest.Generator get() {
         return new PurchaseOfferRequest.Generator();
        }
      });

      /**
       * Only this method opens and closes the object. Subtype generators call writeFields directly
       * and write into the object that is already open.
       */
      @Override
      public void generate(@Nonnull final PurchaseRequest object, @Nonnull JsonGenerator jgen) throws IOException {
         jgen.writeStartObject();
         writeFields(object, jgen);
         jgen.writeEndObject();
      }

      /**
       * Precondition: jgen must be inside an open JSON object, because each branch writes a field
       * name followed by its value with no braces of its own.
       */
      public void writeFields(@Nonnull final PurchaseRequest object, @Nonnull JsonGenerator jgen) throws IOException {
         // Absent fields are left out entirely rather than written as JSON null. Each following
         // optional field follows the same rule.
         if(object.purchaseChannel.isPresent()) {
           jgen.writeFieldName("purchaseChannel");
           mpurchaseChannelGenerator.generate(object.purchaseChannel.get(), jgen);
         }
         if(object.clientIP.isPresent()) {
           jgen.writeFieldName("clientIP");
           mclientIPGenerator.generate(object.clientIP.get(), jgen);
         }
         if(object.ubid.isPresent()) {
           jgen.writeFieldName("ubid");
           mubidGenerator.generate(object.ubid.get(), jgen);
         }
         if(object.authSupportedModel.isPresent()) {
           jgen.writeFieldName("authSupportedModel");
           mAuthSupportedModelGenerator.generate(object.authSupportedModel.get(), jgen);
         }
         if(object.firmware.isPresent()) {
           jgen.writeFieldName("firmware");
           mfirmwareGenerator.generate(object.firmware.get(), jgen);
         }
         // Always written: a request built without setting the flag produces
         // "multiFactorAuthSupportedInApp": false.
         jgen.writeFieldName("multiFactorAuthSupportedInApp");
         SimpleGenerators.generatePrimitiveBoolean(object.multiFactorAuthSupportedInApp, jgen);
         if(object.associateTag.isPresent()) {
           jgen.writeFieldName("associateTag");
           massociateTagGenerator.generate(object.associateTag.get(), jgen);
         }
         if(object.testAuthorization.isPresent()) {
           jgen.writeFieldName("testAuthorization");
           mtestAuthorizationGenerator.generate(object.testAuthorization.get(), jgen);
         }
         // Subclasses append their own fields to the same object
         if(object instanceof PurchaseVideoRequest) {
          mPurchaseVideoRequestGenerator.get().writeFields((PurchaseVideoRequest) object, jgen);
         }
         // This is a separate if, not an else-if, so each check runs independently. An object of
         // any other type gets only the base fields above.
         if(object instanceof PurchaseOfferRequest) {
          mPurchaseOfferRequestGenerator.get().writeFields((PurchaseOfferRequest) object, jgen);
         }
      }

   }
}
