/*
 * Reports one collection record under the scene "FileService", naming the file storage
 * implementation in use and whether it is the standard one. Lightweight deployment always reports
 * the light storage class. Otherwise a class named in the attachment storage property, or the
 * MinIO class when the storage type is "minio", replaces the standard default.
 */
package kd.bos.fileservice.operationcollect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.operationcollect.CbsOperationCollectService;
import kd.bos.operationcollect.CollectInfo;
import kd.bos.util.StringUtils;

/**
 * 文件服务实现埋点 <br>
 */
public class FileServiceOperationCollect implements CbsOperationCollectService {
  static final public String FILE_SERVICE_BS = "FileService";
  static final public String IS_STANDARD_FILE_SERVER_KEY = "isStandardFileServer";
  static final public String IMPL_CLASS_KEY = "implClassName";

  private static final String ATTACHMENT_FILESTORAGE_CLASSNAME_KEY =
      "attachmentServer.fileStorage.className";
  private static final String ATTACHMENT_FILESERVICE_TYPE = "attachmentServer.type";

  // MinIO的实现类
  private static final String MINIO_IMPLEMENTS_CLASSNAME =
      "kd.bos.filestorage.minio.MinIOStorage";
  // 精简版实现类
  private static final String LIGHT_FILE_STORAGE_CLASSNAME =
      "kd.bos.fileservice.lightfilestorage.LightFileStorage";
  // 标准版实现类
  private static final String STAND_FILE_STORAGE_CLASSNAME =
      "kd.bos.fileservice.impl.AttachmentFileService";


  @Override
  public List<CollectInfo> collect() {
    // 储存返回值的集合
    List<CollectInfo> collectInfoList = new ArrayList<>(2);
    // 场景类
    CollectInfo collectInfo = new CollectInfo();
    // 埋点场景,这里所有埋点的场景都叫FileService
    collectInfo.setBusinessScene(FILE_SERVICE_BS);
    // 传递进来的key-value,方便后续分析数据
    Map<String, String> collectDataMap = new HashMap<>(2);
    // 第三方文件实现类
    String extClassName = System.getProperty(ATTACHMENT_FILESTORAGE_CLASSNAME_KEY);
    // 存储类型
    String storageType = System.getProperty(ATTACHMENT_FILESERVICE_TYPE);
    // 若为MinIO的实现类,则为MinIOStorage类名
    if ("minio".equals(storageType)) {
      // The "minio" type wins over any class name set in the storage class property.
      extClassName= MINIO_IMPLEMENTS_CLASSNAME;
    }
    // 默认为标准版类
    String implClassName = STAND_FILE_STORAGE_CLASSNAME;
    // 是否为标准版服务器,默认为true
    boolean isStandardFileServer = true;

    // 若为精简版,则使用精简版类
    if (Instance.isLightWeightDeploy()) {
      // Lightweight deployment is checked first, so a configured or MinIO class is ignored there.
      implClassName = LIGHT_FILE_STORAGE_CLASSNAME;
      isStandardFileServer = false;
    } else {
      // Example: without lightweight deployment and with type "minio", the record holds the MinIO
      // class and "false". With neither property set, it keeps the standard class and "true".
      if (!StringUtils.isEmpty(extClassName)) {
        implClassName = extClassName;
        isStandardFileServer = false;
      }
    }
    // 存入值
    collectDataMap.put(IS_STANDARD_FILE_SERVER_KEY, String.valueOf(isStandardFileServer));
    collectDataMap.put(IMPL_CLASS_KEY, implClassName);
    // 存入传递的数据
    collectInfo.setData(collectDataMap);
    // 把场景数据放入返回集合
    collectInfoList.add(collectInfo);

    return collectInfoList;
  }
}
