/*
 * Builds one ExcelPreview by reflection while the class is initialised and returns that same
 * instance on every call. If the class cannot be loaded or instantiated, the KDException naming it
 * aborts class initialisation, so getExcelPreview can never be reached.
 */
package kd.bos.fileservice.excelpreview;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class ExcelPreviewFactory
{
  private static ExcelPreview excelPreviewInstance = createExcelPreviewInstance();
  private static final String className = "kd.bos.excelpreview.ExcelPreviewServiceImpl";
  
  public static ExcelPreview getExcelPreview()
  {
    return excelPreviewInstance;
  }
  
  private static ExcelPreview createExcelPreviewInstance() {
    try {
      return (ExcelPreview)Class.forName(className).newInstance();
    } catch (Exception t) {
      throw new KDException(BosErrorCode.bOSNotImplemented, className, t);
    }
  }
}
