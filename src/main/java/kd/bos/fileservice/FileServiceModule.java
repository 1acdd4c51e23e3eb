/*
 * Declares the SDK module spanning the kd.bos.fileservice and kd.bos.filestorage packages.
 */
package kd.bos.fileservice;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.fileservice", includePackages = { "kd.bos.fileservice", "kd.bos.filestorage" }, desc = "FileService")
public class FileServiceModule implements Module {

}
