/*
 * Drives ConfigImpl through properties files in a temporary folder. Values load with surrounding
 * blanks trimmed and change in memory through add, replace and delete. A second file can then be
 * merged in, or the first reloaded, which discards every in-memory change.
 */
package com.ibm.keymanager.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigImplTest
{
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * TemporaryFolder.newFile throws if the name already exists, so each test gives its files
   * distinct names.
   */
  private File write(String name, String text) throws Exception
  {
    File file = dir.newFile(name);
    try (FileWriter out = new FileWriter(file))
    {
      out.write(text);
    }
    return file;
  }

  @Test
  public void loadGetAddReplaceDeleteListAndMerge() throws Exception
  {
    ConfigImpl config = new ConfigImpl();
    config.init(write("a.properties", "port=3801\nname = drives \nempty=\n").getPath());
    assertEquals("3801", config.get("port"));
    assertEquals("drives", config.get("name"));
    assertEquals("", config.get("empty"));

    config.add("added", "x");
    config.replace("port", "4000");
    config.delete("name");
    assertEquals("x", config.get("added"));
    assertEquals("4000", config.get("port"));
    assertNull(config.get("name"));
    // Three keys remain, port, empty and added, since name was deleted.
    assertEquals(3, Collections.list(config.list()).size());

    // a merge keeps what it does not set, and a blank value does not overwrite
    config.merge(write("b.properties", "port=5000\nadded=\nnew=y\n"));
    assertEquals("5000", config.get("port"));
    assertEquals("x", config.get("added"));
    assertEquals("y", config.get("new"));
  }

  @Test
  public void reloadReadsTheFileAgainAndDropsWhatItNoLongerHolds() throws Exception
  {
    File file = write("c.properties", "port=3801\nold=1\n");
    ConfigImpl config = new ConfigImpl();
    config.init(file.getPath());
    config.add("added", "x");
    // Rewriting the file after init shows that reload reads the disk again; old and the added key
    // both vanish.
    try (FileWriter out = new FileWriter(file))
    {
      out.write("port=4000\n");
    }
    config.reload();
    assertEquals("4000", config.get("port"));
    assertNull(config.get("old"));
    assertNull(config.get("added"));
  }
}
