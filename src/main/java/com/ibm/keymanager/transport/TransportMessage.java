package com.ibm.keymanager.transport;

/**
 * A message on the transport: its header and its body.
 */
public class TransportMessage
{
  final MessageHeader header;
  private final byte[] body;

  public TransportMessage(MessageHeader header, byte[] body)
  {
    this.header = header;
    this.body = body;
  }

  public byte[] getMessageBody()
  {
    return body;
  }
}
