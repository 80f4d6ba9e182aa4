/*
 * A serializable holder that pairs a File with an id and a parent id, and exposes the file's name
 * and last-modified time as display strings. Both display getters return an empty string when no
 * file is set.
 */
package net.zalrovia.templatedefine.eo;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResourceFile implements Serializable {
    private File file;
    private int id;
    private int parentId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getName() {
        if (file == null)
            return "";
        return file.getName();
    }

    public String getDateTime() {
        if (file == null)
            return "";
        // File.lastModified returns 0 for a missing file, so such a file shows the epoch time
        // rather than an empty string.
        return dateToString(new Date(file.lastModified()));
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    private String dateToString(Date date) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (date != null) {
            try {
                return df.format(date);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
        }
        else
            return "";
    }
}
