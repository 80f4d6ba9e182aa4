/*
 * Feeds hand-built multipart/form-data bodies to FileUpLoad through a mock request, then checks
 * the parsed fields, repeated values, query-string parameters and uploaded files. field() and
 * file() each append one part that opens with the shared boundary B, and every non-empty body ends
 * with the closing delimiter. The limit tests first build a one-file upload of ten bytes. They
 * then call the setters, which check the file already parsed and throw an exception naming the
 * file and the limit.
 */
package net.sylaria.common.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import net.sylaria.common.I_ValuesObject;

class FileUpLoadTest {

    /**
     * Parts open with "--" plus this value and the body ends with "--" plus it plus "--"; the same
     * string goes into the Content-Type header so the parser can find the parts.
     */
    private static final String B = "----WebKitFormBoundary7MA4YWxk";

    /**
     * Writes the part header, a blank line, the value and CR LF as UTF-8, so non-ASCII values
     * reach the parser as multibyte sequences.
     */
    private static void field(ByteArrayOutputStream out, String name, String value) {
        out.writeBytes(("--" + B + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The filename attribute marks the part as a file; the content is written raw between the
     * header block and the CR LF that precedes the next delimiter.
     */
    private static void file(ByteArrayOutputStream out, String name, String fileName, byte[] content) {
        out.writeBytes(("--" + B + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(content);
        out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** A form post with plain fields, repeated fields, an empty file input and a real file. */
    @Test
    void splitsMultipartBodyIntoFieldsAndFiles() throws Exception {
        // File content with CR LF, a line that starts like the boundary, and bytes above 0x7F.
        byte[] content = ("line1\r\n--" + B.substring(0, 10) + "\r\n\u4e2d\u6587").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        field(body, "age", "25");
        field(body, "tag", "a");
        field(body, "tag", "b");
        field(body, "name", "\u5f20\u4e09");
        field(body, "empty", "");
        // An empty filename with no bytes is what an unfilled file input sends; it counts in
        // getAllFileIncNull but not in fileCount.
        file(body, "nofile", "", new byte[0]);
        file(body, "doc", "C:\\temp\\a.txt", content);
        body.writeBytes(("--" + B + "--\r\n").getBytes(StandardCharsets.UTF_8));

        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType("multipart/form-data; boundary=" + B);
        request.setContent(body.toByteArray());
        // guid lives only in the mock's parameter map, not in the body, and is read back with
        // getQueryString, apart from the fields parsed from the body.
        request.addParameter("guid", "g1");   // URL query-string parameter

        FileUpLoad upload = new FileUpLoad(request, "utf-8");
        UpRequest fields = upload.getRequest();
        assertEquals("25", fields.getParameter("age"));
        assertArrayEquals(new String[] {"a", "b"}, fields.getParameterValues("tag"));
        assertEquals("\u5f20\u4e09", fields.getParameter("name"));
        assertEquals("", fields.getParameter("empty"));
        // A file part gives no plain parameter value under its name.
        assertNull(fields.getParameter("doc"));
        assertEquals("g1", fields.getQueryString("guid"));
        assertEquals(I_ValuesObject.TYPE_UPLOAD, fields.getType());

        assertEquals(1, upload.fileCount());                       // the empty file input is not counted
        assertEquals(2, upload.getFiles().getAllFileIncNull());
        UpFile doc = upload.getFiles().getUpFile("doc");
        // The Windows path in the filename is cut back to the part after the last backslash, and
        // the extension comes from that name.
        assertEquals("a.txt", doc.getFileName());
        assertEquals("txt", doc.getFileExtName());
        assertEquals("text/plain", doc.getContentType());
        assertArrayEquals(content, doc.getBytes());
    }

    @Test
    void emptyBodyGivesNoFieldsOrFiles() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType("multipart/form-data; boundary=" + B);
        // A zero-length body holds no delimiter at all; construction still succeeds and yields no
        // fields and no files.
        request.setContent(new byte[0]);
        FileUpLoad upload = new FileUpLoad(request, "utf-8");
        assertNull(upload.getRequest().getParameter("age"));
        assertEquals(0, upload.fileCount());
    }

    private static FileUpLoad uploadOfTenBytes() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        file(body, "doc", "a.txt", "0123456789".getBytes(StandardCharsets.UTF_8));
        body.writeBytes(("--" + B + "--\r\n").getBytes(StandardCharsets.UTF_8));
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType("multipart/form-data; boundary=" + B);
        request.setContent(body.toByteArray());
        return new FileUpLoad(request, "utf-8");
    }

    /** The single-file size limit, set after construction as the setter allows, refuses a larger file. */
    @Test
    void singleFileSizeLimitRefusesLargerFile() throws Exception {
        FileUpLoad upload = uploadOfTenBytes();
        // A limit of 10 equals the file's ten bytes and passes, so the limit is inclusive; 5 is
        // below 10 and throws.
        upload.setLimitSigleFileSize(10);
        assertEquals("文件[a.txt]超过限定的字节数:5", assertThrows(Exception.class, () -> upload.setLimitSigleFileSize(5)).getMessage());
    }

    /** The allowed file types, set after construction, refuse a file of another type. */
    @Test
    void allowedTypesRefuseOtherType() throws Exception {
        FileUpLoad upload = uploadOfTenBytes();
        // The first list holds txt only in upper case, so the type match ignores case; the second
        // list lacks txt, so the call throws.
        upload.setLimitType("TXT|doc");
        assertEquals("文件[a.txt]的类型不在允许上传的类型之内:jpg|gif",
                assertThrows(Exception.class, () -> upload.setLimitType("jpg|gif")).getMessage());
    }
}
