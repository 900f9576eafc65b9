/*
 * Wraps one accepted socket and moves framed messages over it both ways. receive reads the
 * operation byte, two big-endian shorts and a four-byte body length, then the body; send writes
 * the same layout and flushes, so each message leaves at once.
 */
package com.ibm.keymanager.transport;

import com.ibm.keymanager.KeyManagerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Framed messages on a socket: operation (1 byte), wrapper level (2 bytes),
 * flags (2 bytes), body length (4 bytes), body.
 */
public class Transport
{
  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;

  public Transport(Socket socket) throws IOException
  {
    this.socket = socket;
    in = new DataInputStream(socket.getInputStream());
    out = new DataOutputStream(socket.getOutputStream());
  }

  /**
   * Reads the next message; a connection closed by the peer is a KeyManagerException.
   */
  public TransportMessage receive() throws KeyManagerException, IOException
  {
    int operation = in.read();
    // read returns -1 only at end of stream, that is, when the peer closed before a new message
    // began.
    if (operation < 0)
    {
      throw new KeyManagerException("connection closed by " + getInetAddress());
    }
    MessageHeader header = new MessageHeader((byte) operation, in.readShort(), in.readShort());
    byte[] body = new byte[in.readInt()];
    // Blocks until the whole body has arrived, and throws EOFException if the stream ends first.
    in.readFully(body);
    return new TransportMessage(header, body);
  }

  public void send(TransportMessage message) throws IOException
  {
    out.writeByte(message.header.operation);
    out.writeShort(message.header.level);
    out.writeShort(message.header.flags);
    out.writeInt(message.getMessageBody().length);
    out.write(message.getMessageBody());
    out.flush();
  }

  public void close() throws IOException
  {
    socket.close();
  }

  public InetAddress getInetAddress()
  {
    return socket.getInetAddress();
  }

  public int getPort()
  {
    return socket.getPort();
  }
}
