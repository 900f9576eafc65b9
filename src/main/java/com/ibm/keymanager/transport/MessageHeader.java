package com.ibm.keymanager.transport;

/**
 * The header of a transport message: operation, wrapper level and flags.
 */
public class MessageHeader
{
  final byte operation;
  final short level;
  final short flags;

  public MessageHeader(byte operation, short level, short flags)
  {
    this.operation = operation;
    this.level = level;
    this.flags = flags;
  }
}
