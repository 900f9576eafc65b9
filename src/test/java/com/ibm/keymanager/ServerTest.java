/*
 * Runs i.main on a daemon thread with a properties file naming a free port and two files in a
 * temporary folder, then waits until the port accepts connections. It then sends one drive request
 * through TapeDrive.request and checks the first sixteen bytes of the answer.
 */
package com.ibm.keymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tapedrive.TapeDrive;

public class ServerTest
{
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void aDriveRequestGetsAStatusAnswer() throws Exception
  {
    int port;
    // Binding port 0 lets the system pick a free port; the socket closes at once so the server can
    // bind that port afterwards.
    try (ServerSocket free = new ServerSocket(0))
    {
      port = free.getLocalPort();
    }
    File config = dir.newFile("keymanager.properties");
    Files.writeString(config.toPath(), "server.port=" + port + "\n"
        + "keygroup.file=" + new File(dir.getRoot(), "keygroups.xml").getPath() + "\n"
        + "drivetable.file=" + new File(dir.getRoot(), "drivetable.txt").getPath() + "\n");
    Thread server = new Thread(() -> {
      try
      {
        i.main(new String[] { config.getPath() });
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    });
    server.setDaemon(true);
    server.start();
    // Polls up to 100 times at 100 ms, about ten seconds; if the port never opens the loop just
    // ends and the request below fails.
    for (int tries = 0; tries < 100; tries++)
    {
      try (Socket probe = new Socket("localhost", port))
      {
        break;
      }
      catch (java.io.IOException notYet)
      {
        Thread.sleep(100);
      }
    }

    // The empty alias sends a zero-length key identifier block, the form that asks for a new key.
    byte[] answer = TapeDrive.request("localhost", port, "LTO", "DRIVE1", "SERIAL0001", "");
    assertNotNull(answer);
    // kind, layout bytes, then status -18 with reason 15: no key protection for answers
    assertArrayEquals(new byte[] { -2, 112, 5, -18, 15 }, Arrays.copyOf(answer, 5));
    // then the device part of the request, echoed
    assertArrayEquals(new byte[] { 3, 'L', 'T', 'O', 6, 'D', 'R', 'I', 'V', 'E', '1' }, Arrays.copyOfRange(answer, 5, 16));
  }
}
