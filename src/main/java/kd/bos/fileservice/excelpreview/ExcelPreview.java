/*
 * Contract for previewing a spreadsheet stream under a file key, removing that key's data, and
 * adding watermark data.
 */
package kd.bos.fileservice.excelpreview;

import java.io.InputStream;
import java.util.Map;

public interface ExcelPreview
{
  Map<String, Object> preview(String fileKey, InputStream inputStream);
  
  void remove(String fileKey);
  
  void addWartermarkData(String fileKey, InputStream inputStream);
}
