/*
 * Carries a sync message's identifier, its payload bytes and an optional error code as mutable
 * fields, read and written through plain accessors without checks.
 */
package amazon.communication.sync;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

import java.nio.ByteBuffer;

public class SyncPayloadWrapper
{

  @FireOsSdk
  public static final Integer NO_LISTENER_ERROR = Integer.valueOf(1);
  /**
   * Stays null until setErrorCode is called, since the constructor assigns nothing.
   */
  private Integer errorCode;
  private String messageId;
  private ByteBuffer payload;

  @FireOsSdk
  public SyncPayloadWrapper() {}

  @FireOsSdk
  public Integer getErrorCode()
  {
    return this.errorCode;
  }

  @FireOsSdk
  public String getMessageId()
  {
    return this.messageId;
  }

  @FireOsSdk
  public ByteBuffer getPayload()
  {
    return this.payload;
  }

  @FireOsSdk
  public void setErrorCode(Integer errorCode)
  {
    this.errorCode = errorCode;
  }

  @FireOsSdk
  public void setMessageId(String messageId)
  {
    this.messageId = messageId;
  }

  @FireOsSdk
  public void setPayload(ByteBuffer payload)
  {
    // Keeps the caller's buffer reference, so later changes to it show through getPayload.
    this.payload = payload;
  }
}
