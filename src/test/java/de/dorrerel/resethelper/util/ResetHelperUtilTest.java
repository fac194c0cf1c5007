/*
 * Calls the static helpers of ResetHelperUtil directly on strings and on files in a temporary
 * folder, with no server and no loaded mod. The tests cover recognising UUIDs in input and file
 * names, reading and removing user keys in a YAML file, and searching a folder tree for entries
 * named after a UUID.
 */
package de.dorrerel.resethelper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dorrerel.resethelper.ResetHelperMod;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResetHelperUtilTest {

    static final String A = "01234567-89ab-cdef-0123-456789abcdef";
    static final String B = "11111111-2222-3333-4444-555555555555";
    /**
     * C appears only nested below a user and under another top-level key, never as a direct user
     * key.
     */
    static final String C = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setLog() {
        // No server loads the mod here, so its static logger is set by hand before each test.
        ResetHelperMod.logger = LogManager.getLogger(ResetHelperMod.MODID);
    }

    @Test
    public void uuidsInInputAndFileNames() {
        assertTrue(ResetHelperUtil.isUUID(A.toUpperCase()));
        // Upper case and the 32-digit undashed form are both accepted; a string one character
        // short is not.
        assertTrue(ResetHelperUtil.isUUID(A.replace("-", "")));
        assertFalse(ResetHelperUtil.isUUID(A.substring(1)));
        // The UUID is found inside a longer file name and returned dashed and in lower case.
        assertEquals(A, ResetHelperUtil.extractUUIDFromFilename("stats-" + A.toUpperCase() + ".json"));
        assertEquals(A, ResetHelperUtil.extractUUIDFromFilename("backup_" + A.replace("-", "") + ".dat"));
        assertNull(ResetHelperUtil.extractUUIDFromFilename("level.dat"));
    }

    @Test
    public void yamlReadsAndRemovesOnlyUserKeys() throws Exception {
        File yaml = tmp.newFile("perms.yml");
        String other = "other:\n  " + C + ":\n    x: 1";
        Files.write(yaml.toPath(), ("users:\n  " + A + ":\n    friends:\n      " + C + ":\n        since: 1\n"
            + "  " + B + ":\n    x: 2\n" + other).getBytes("UTF-8"));
        // Only direct children of users: are counted, A and B, not the C nested under A's friends
        // nor the C under other.
        assertEquals(new HashSet<String>(Arrays.asList(A, B)), ResetHelperUtil.extractUUIDsFromYaml(yaml));
        // Asked to remove A, B and C, it removes the 2 user keys with their nested lines and
        // reports that count; other: keeps its C.
        assertEquals(2, ResetHelperUtil.removeUUIDsFromYaml(yaml, new HashSet<String>(Arrays.asList(A, B, C))));
        assertEquals("users:\n" + other, new String(Files.readAllBytes(yaml.toPath()), "UTF-8"));
    }

    @Test
    public void foldersMatchDashedAndUndashedAtDepth() throws Exception {
        // A's folder three levels down, named in undashed upper case, holding a file named with
        // A's dashed form.
        File deep = new File(tmp.getRoot(), "a/b/c/" + A.replace("-", "").toUpperCase());
        deep.mkdirs();
        File file = new File(deep, A + ".json");
        file.createNewFile();
        tmp.newFile(B + ".dat");
        List<File> found = ResetHelperUtil.findFilesWithUUID(tmp.getRoot(), A);
        // The folder comes before the file inside it, and B's file at the top is not matched.
        assertEquals(Arrays.asList(deep, file), found);
    }
}
