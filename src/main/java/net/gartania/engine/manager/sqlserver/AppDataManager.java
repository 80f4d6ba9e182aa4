/*
 * Provides the SQL Server forms of attachment storage. One is an insert that numbers each
 * attachment's SeqId within its Id and tableId. The other is a loop that writes each attachment
 * file's bytes into the Content column of its row, matched by Id, TableId and Url.
 */
package net.gartania.engine.manager.sqlserver;

import java.io.InputStream;
import java.sql.PreparedStatement;

import net.gartania.engine.eo.Attachment;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public class AppDataManager extends net.gartania.engine.manager.AppDataManager 
{
	protected String getAddAttachmentSql() {

      // isNull(max(SeqId),0)+1 gives 1 for the first attachment of an Id and tableId pair and one
      // more than the highest SeqId after that; an aggregate with no group by always returns one
      // row, so the insert adds exactly one row.
      return "insert into " + storageTable +
          "(Id,tableId,SeqId,FileName,Url,ContentType,FSize,Redact,SubmitTime) " +
          "select ?,?,isNull(max(SeqId),0)+1,?,?,?,?,?,getDate() from " +
          storageTable + " where Id=? and tableId=?";
   }

   protected void addFileContentToBlob(Attachment[] atta, String fileDir) throws Exception {
      //----这是针对sqlserver的二进制内容写入方案

      String sql = "update " + storageTable +
          " set Content=? where Id=? and TableId=? and Url=?";
      PreparedStatement ps = null;
      InputStream file = null;

      ps = conn.prepareStatement(sql);
      try {

      // Attachments with a blank file name, a blank URL or no content stream are skipped; each
      // stream is closed right after its own update, and the statement once the loop ends.
      for (int i = 0; i < atta.length; i++) {
         if (StringTools.isBlankStr(atta[i].getFileName()))
            continue;
         if (StringTools.isBlankStr(atta[i].getUrl()))
            continue;
         file = getContent(atta[i], fileDir);
         if (file == null)
          continue;
         try {
         ps.setBinaryStream(1, file, file.available());
         ps.setInt(2, atta[i].getId());
         ps.setInt(3, atta[i].getTableId());
         ps.setString(4, atta[i].getUrl());
         ps.execute();
         } finally {
         if (file != null)
            file.close();
         }

      }
      } finally {
      ConnectionManager.close(ps);
      }

   }
}
