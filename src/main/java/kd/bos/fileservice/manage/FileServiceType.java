/*
 * Kinds of file service: attachment, electronic receipt, image and light.
 */
package kd.bos.fileservice.manage;

/**
 * ATTACHMENT,附件;ERECEIPT:电子回单;IMAGE:影像;LIGHT:简易版
 */
public enum FileServiceType {
  ATTACHMENT,
  /**
   * 电子回单
   */
  ERECEIPT,
  /**
   * 影像
   */
  IMAGE,
  /**
   * 精简版
   */
  LIGHT
}
