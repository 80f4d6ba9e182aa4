/*
 * Holds one uploaded file in memory: its bytes, form field name, original client path, the name
 * without directories, extension and content type. Package-level setters fill these in, while
 * public methods let callers read them, rename the file and write its bytes into a directory.
 * savePath is only stored and returned; save does not use it.
 */
package net.sylaria.common.upload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * <p>Title: 用于文件上传</p>
 */

public class UpFile {
  private byte[] btFile;
  private String strOriginalName = "";
  private String ext;
  private String contentType;
  private String fileName = null;
  private String savePath = null;
  private String name = null;
  /**
   * Stays true for the no-argument constructor and for a null or empty byte array.
   */
  private boolean _isEmpty = true;

  UpFile() {

  }
  UpFile(byte[] bt){
    this.btFile = bt;
    _isEmpty = bt == null || bt.length == 0;
  }
  public boolean isEmpty(){
    return _isEmpty;
  }

  void setName(String name){
    this.name = name;
  }

  public String getName(){
    return this.name;
  }
  /**
   * Keeps the full string as the original name and the part after the last backslash or slash as
   * fileName: C:\docs\a.txt becomes a.txt.
   */
  void setFileName(String name) throws Exception {
    int pos = 0;
    if (name == null || name.equals("")) {
      throw new Exception("文件名不能为空");
    }
    else {
      this.strOriginalName = name;
      pos = name.lastIndexOf("\\");
      if (pos == -1) {
        pos = name.lastIndexOf("/");
      }
      if (pos != -1) {
        this.fileName = name.substring(pos + 1);
      }
      else {
        this.fileName = name;
      }

    }
  }
  /**
   * Unlike setFileName, stores the name as given, without stripping directories.
   */
  void setFileName0(String name) throws Exception {
    if (name == null || name.equals("")) {
      throw new Exception("文件名不能为空");
    }
    else {
      this.fileName = name;
    }
  }

  public String getFullFileName() {
    return strOriginalName;
  }
  public void changeFileName(String fileName) {
    this.fileName = fileName;
  }
  public String getFileName() {
    return fileName;
  }

  void setFileExtName(String fileExt) {
    this.ext = fileExt;
  }
  public String getFileExtName() {
    // Never returns null: an unset extension comes back empty.
    return ext == null ? "" : ext;
  }

  void setFileCntentType(String contentType) {
    this.contentType = contentType;
  }
  public String getContentType() {
    return contentType;
  }

  /**
   * 保存文件到指定路径
   * @param pathName
   * @throws Exception
   */
  public void save(String pathName) throws Exception {

    byte[] tempBt = new byte[100000];

    int intRead = 0;

    File f1 = new File(pathName);
    if (! (f1.exists())) {
      throw new Exception("指定的文件[" + pathName + "]路径不存在");
    }
    if (! (f1.isDirectory())) {
      throw new Exception("文件路径设置错误");
    }

    ByteArrayInputStream in = new ByteArrayInputStream(btFile);
    String fullFileName = pathName + (pathName.endsWith(File.separator) ?
                                      "" : File.separator) + fileName;
    FileOutputStream out = new FileOutputStream(fullFileName);
    try {
      intRead = in.read(tempBt);
      // ByteArrayInputStream returns -1 once exhausted, which ends the loop.
      while (intRead > 0) {
        out.write(tempBt, 0, intRead);
        intRead = in.read(tempBt);
      }
    }
    finally {
      out.close();
    }
    in.close();

  }
  public void saveAs(String pathName, String name) throws Exception {

    // The new name stays set after saving; a null or empty name throws before anything is written.
    this.setFileName0(name);
    save(pathName);

  }

  public byte[] getBytes() {
    return btFile;
  }

  /**
   * 设置文件的保存路径
   * @param savePath
   */
  public void setSavePath(String savePath) {
    this.savePath = savePath;
  }

  public String getSavePath() {
    return savePath;
  }
}
