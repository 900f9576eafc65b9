package com.ibm.keymanager.logic;

import com.ibm.keymanager.admin.ValidatedAliases;
import com.ibm.keymanager.transport.Transport;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.Vector;

/**
 * A drive thread: answers each queued request of one drive with its data
 * key, named by the 12 byte key identifier in the request's block. An empty
 * block or a blank identifier asks for a key to write with: the first
 * validated alias. What it cannot serve gets a status answer.
 */
class DriveThread extends Thread
{
  private final LinkedList queue = new LinkedList();
  private final Logic logic;
  private volatile boolean running = true;

  DriveThread(Transport trans, com.ibm.keymanager.i params, Logic logic)
  {
    this.logic = logic;
    setDaemon(true);
  }

  /** The queue of requests. */
  LinkedList getQueue()
  {
    return queue;
  }

  /** Stops the thread. */
  void shutdown()
  {
    running = false;
  }

  public void run()
  {
    while (running)
    {
      byte[] request;
      synchronized (queue)
      {
        request = (byte[]) queue.poll();
      }
      if (request != null)
      {
        answer(request);
        continue;
      }
      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
  }

  private void answer(byte[] request)
  {
    try
    {
      Request wrapper = new Request(request);
      int pos = wrapper.reservedStart();
      Block asked = new Block(request, pos + 12);
      String alias = asked.data.length == 0 ? "" : Logic.convertDkiToAlias(asked.data);
      if (alias.length() == 0)
      {
        Vector validated = ValidatedAliases.get();
        alias = (String) validated.firstElement();
      }
      com.ibm.keymanager.keygroups.KeyBundle bundle = com.ibm.keymanager.i.keyGroups.getKey(alias, null);
      if (bundle == null || !bundle.isActive())
      {
        throw new IllegalStateException("no active key for " + alias);
      }
      ByteArrayOutputStream block = new ByteArrayOutputStream();
      byte[] dki = Logic.convertAliasToDki(alias);
      byte[] key = bundle.getKey().getEncoded();
      block.write((dki.length + key.length) >> 8);
      block.write(dki.length + key.length);
      block.write(dki, 0, dki.length);
      block.write(key, 0, key.length);
      Answer answer = new Answer(wrapper.getDevice(), new Block(block.toByteArray(), 0), new RequestRest(request, pos + 12 + asked.length()),
          (byte) -2, (byte) 112, (byte) 5, (byte) 0, (byte) 0, logic.crypto);
      logic.sendMsg(answer.getBytes());
    }
    catch (Exception e)
    {
      logic.statusMessage(request, (byte) -18, (byte) 4);
    }
  }
}
