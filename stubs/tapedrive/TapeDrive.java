// Stand-in (stubs/): a tape drive is a device. This small program stands in for one:
// it connects to the key manager server, sends one request in the request layout and
// prints the answer.
package tapedrive;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class TapeDrive
{
  /**
   * Sends one request and returns the answer's body, or null when the server
   * closed the connection without an answer.
   */
  public static byte[] request(String host, int port, String type, String name, String serial, String alias)
      throws Exception
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (String field : new String[] { type, name, serial })
    {
      byte[] bytes = field.getBytes(StandardCharsets.US_ASCII);
      body.write(bytes.length);
      body.write(bytes);
    }
    // 12 reserved bytes, then the block: the 12 byte key identifier asked for
    // (the alias padded in front with blanks), or nothing to ask for a new key
    body.write(new byte[12]);
    byte[] dki = alias.isEmpty() ? new byte[0] : String.format("%12s", alias).getBytes(StandardCharsets.US_ASCII);
    body.write(new byte[] { 0, (byte) dki.length });
    body.write(dki);
    try (Socket socket = new Socket(host, port))
    {
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeByte(1);
      out.writeShort(1);
      out.writeShort(0);
      out.writeInt(body.size());
      out.write(body.toByteArray());
      out.flush();
      DataInputStream in = new DataInputStream(socket.getInputStream());
      try
      {
        in.readByte();
        in.readShort();
        in.readShort();
        byte[] answer = new byte[in.readInt()];
        in.readFully(answer);
        return answer;
      }
      catch (EOFException closed)
      {
        return null;
      }
    }
  }

  /** Arguments: host port type name serial [alias] */
  public static void main(String[] args) throws Exception
  {
    byte[] answer = request(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4],
        args.length > 5 ? args[5] : "");
    if (answer == null)
    {
      System.out.println("The server closed the connection without an answer.");
    }
    else
    {
      System.out.println("Answer: status " + answer[3] + ", reason " + answer[4]);
      System.out.println(HexFormat.of().formatHex(answer));
    }
  }
}
