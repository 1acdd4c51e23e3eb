/*
 * Checks what the operation-collect service reports about the attachment storage in use, finding
 * it the way a host does, through ServiceLoader. collect turns each CollectInfo into "scene
 * className standardFlag" and demands exactly one. The test clears three settings, then sets them
 * one by one, and the reports show the precedence: lightweight.deploy beats attachmentServer.type,
 * which beats attachmentServer.fileStorage.className, which beats the default service.
 */
package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.operationcollect.CbsOperationCollectService;
import kd.bos.operationcollect.CollectInfo;

/** The host finds the collector through ServiceLoader and reads the storage class in use. */
class OperationCollectStorageTest {
    private final StorageSettings settings = new StorageSettings();

    @AfterEach
    void restore() {
        settings.restore();
    }

    private static String collect() {
        List<String> seen = new ArrayList<>();
        for (CbsOperationCollectService service : ServiceLoader.load(CbsOperationCollectService.class)) {
            for (CollectInfo info : service.collect()) {
                seen.add(info.getBusinessScene() + " " + info.getData().get("implClassName") + " "
                        + info.getData().get("isStandardFileServer"));
            }
        }
        // Exactly one entry must come from all loaded collectors together; otherwise the failure
        // lists them.
        assertEquals(1, seen.size(), seen.toString());
        return seen.get(0);
    }

    @Test
    void collectReportsTheStorageInUse() {
        settings.set("lightweight.deploy", null).set("attachmentServer.type", null)
                .set("attachmentServer.fileStorage.className", null);
        // Of these four cases only the default attachment service counts as a standard file
        // server.
        assertEquals("FileService kd.bos.fileservice.impl.AttachmentFileService true", collect());
        settings.set("attachmentServer.fileStorage.className", StorageCustomTest.MEMORY);
        assertEquals("FileService " + StorageCustomTest.MEMORY + " false", collect());
        settings.set("attachmentServer.type", "minio");
        assertEquals("FileService kd.bos.filestorage.minio.MinIOStorage false", collect());
        settings.set("lightweight.deploy", "true");
        assertEquals("FileService kd.bos.fileservice.lightfilestorage.LightFileStorage false", collect());
    }
}
