package kd.bos.fileservice.spiimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kd.bos.filestorage.spi.FileStorageConfig;

import org.junit.jupiter.api.Test;

class FileServiceImplValidNameTest {

    @Test
    void parentSegmentsAreRefusedAndBlanksDropped() {
        FileServiceImpl service = new FileServiceImpl(new FileStorageConfig(), "LIGHT",
                "kd.bos.fileservice.lightfilestorage.LightFileStorage");
        assertEquals("/a/bc.txt", service.getValidFileName("/a//b c.txt"));
        assertEquals("/a/..b/c.txt", service.getValidFileName("/a/..b/c.txt"));
        assertThrows(IllegalArgumentException.class, () -> service.getValidFileName("/a/../../etc/passwd.txt"));
        assertThrows(IllegalArgumentException.class, () -> service.getValidFileName("..\\x.txt"));
    }
}
