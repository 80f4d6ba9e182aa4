/*
 * Keeps two separate lists of UpFile objects. One holds only files added with add, looked up by
 * index or form field name. The other, filled by addByNull, may include empty entries and is
 * walked with a cursor through haveNext, nextFileIncNull and next.
 */
package net.sylaria.common.upload;

import java.util.ArrayList;

/**
 * <p>Title: 用于多文件上传</p>
 */

public class UpFiles {

  ArrayList files = new ArrayList();
  /**
   * Filled only by addByNull, independently of files; the count and cursor methods read this list.
   */
  ArrayList _files = new ArrayList(); //可为空
  public UpFiles() {
  }

  /**
   * 将可以为空的UpFile加入集合中。
   * @param upfile UpFile
   */
  public void addByNull(UpFile upfile){
    this._files.add(upfile);
  }

  public int getAllFileIncNull(){
      return _files.size();
  }

  public int length(){
    return files.size();
  }


  public UpFile getUpFileIncNull(int index){
    return (UpFile)this._files.get(index);
  }

  /**
   * Cursor shared by haveNext, nextFileIncNull and next; it is never reset, and next advances
   * without returning the entry.
   */
  private int curIndex = 0;
  public boolean haveNext(){
    return this._files != null && _files.size() > this.curIndex;
  }

  public UpFile nextFileIncNull(){
    return (UpFile)this._files.get(this.curIndex++);
  }
  public void next(){
    this.curIndex ++;
  }


  public void add(UpFile upfile) {
    files.add(upfile);
  }

  public UpFile getUpFile(int index) {
    return (UpFile) files.get(index);
  }

  /**
   * Returns the first entry whose field name matches, or null for a blank name or no match. An
   * entry with a null name throws NullPointerException when the loop reaches it.
   */
  public UpFile getUpFile(String name) {
    UpFile file = null;
    if(name == null || name.trim().length() == 0)
      return null;
    for (int i = 0; i < files.size(); i++) {
      UpFile file1 = (UpFile) files.get(i);
      if (file1.getName().equals(name)) {
        file = file1;
        break;
      }
    }

    return file;
  }
}
