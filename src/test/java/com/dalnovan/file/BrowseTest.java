package com.dalnovan.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class BrowseTest extends AppDriver {

    @Test
    public void theStorageRootListsItsRowsSortedByName() throws Exception {
        file("notes.txt", 1536);
        file("Zeta.png", 10);
        folder("music/rock");
        folder("music/jazz");
        file("music/list.txt", 3);
        folder("empty");
        start();
        assertEquals(Arrays.asList("Zeta.png | 10 B", "empty | empty", "music | 2 folders,  1 file", "notes.txt | 1.5 KB"), rows());
    }
}
