/*
 * Each KeyGroupAdmin is set up from a Config whose only known keyword, keygroup.file, names an XML
 * store in a temporary folder. The tests expect init to read that store and saveKeyGroupDataStore
 * to write it back. They also expect init to fail with KeyManagerException when no store is named.
 */
package com.ibm.keymanager.keygroups;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyGroupAdminTest
{
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static Config config(String store)
  {
    return new Config()
    {
      // Any other keyword returns null, so passing a null store leaves every keyword unset.
      public Object get(String keyword)
      {
        return "keygroup.file".equals(keyword) ? store : null;
      }
    };
  }

  private KeyGroupAdmin admin(File store) throws Exception
  {
    KeyGroupAdmin admin = new KeyGroupAdmin();
    admin.init(config(store.getPath()), Audit.getInstance());
    return admin;
  }

  @Test
  public void saveWritesTheStoreAndInitReadsItBack() throws Exception
  {
    File store = new File(dir.getRoot(), "keygroups.xml");
    assertFalse(store.exists());
    // The store does not exist yet, so saving must create it.
    admin(store).saveKeyGroupDataStore();
    assertTrue(store.exists());

    // The second admin reads this hand-written group at init and must keep it when it saves.
    Files.writeString(store.toPath(), "<groups><group name=\"g1\"/></groups>");
    admin(store).saveKeyGroupDataStore();
    assertTrue(Files.readString(store.toPath()).contains("<group name=\"g1\"/>"));
  }

  @Test
  public void eachAdminSavesItsOwnStore() throws Exception
  {
    File first = new File(dir.getRoot(), "first.xml");
    File second = new File(dir.getRoot(), "second.xml");
    Files.writeString(first.toPath(), "<groups><group name=\"g1\"/></groups>");
    Files.writeString(second.toPath(), "<groups><group name=\"g2\"/></groups>");
    KeyGroupAdmin firstAdmin = admin(first);
    // The second admin is only initialised; the first must still save its own groups, not the ones
    // the later init read.
    admin(second);
    firstAdmin.saveKeyGroupDataStore();
    assertTrue(Files.readString(first.toPath()).contains("<group name=\"g1\"/>"));
  }

  @Test(expected = com.ibm.keymanager.KeyManagerException.class)
  public void initRefusesAConfigurationWithoutTheStore() throws Exception
  {
    new KeyGroupAdmin().init(config(null), Audit.getInstance());
  }
}
