/*
 * Buffered byte reader for multipart upload bodies. read refills one buffer from the stream and
 * sets eof when the stream ends. readLine splits lines at CRLF, and readUntil scans for a
 * delimiter through a sliding window, either dropping or collecting the bytes before it. head and
 * tail are shared by every reader, so each call continues exactly where the previous one stopped.
 */
package net.sylaria.common.upload;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * <p>
 * 标题:上传内容读取工具类
 * </p>
 * <p>
 * 说明:从流中读取一个个行，并将分隔串之间的内容读入内存（MultiBaseIOInput 保存到文件）
 * </p>
 * <p>线程安全性:非线程安全</p>
 */
class BaseIOInput {

    /**
     * 默认的读取缓冲区字节大小
     */
    private static final int DEFAULT_BUFFER_SIZE = 65536;

    /**
     * 上传内容换行符，即回车换行
     */
    private static final byte[] CRLF = {0x0d, 0x0a};

    private InputStream input = null;

    private byte[] readBuffer = null;

    /**
     * 读取指针在缓冲区中的位置
     */
    private int head = 0;

    /**
     * 缓冲区中有效内容的结束位置
     */
    private int tail = 0;

    /**
     * 是否到流的最后
     */
    private boolean eof = false;

    BaseIOInput(InputStream in) {
        this(in, DEFAULT_BUFFER_SIZE);
    }

    BaseIOInput(InputStream in, int bufferSize) {
        this.input = in;
        // A zero or negative size falls back to the default of 65536 bytes.
        this.readBuffer = new byte[bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_SIZE];
    }

    /**
     * 判断是否到达流末尾
     */
    boolean eof() {
        return eof;
    }

    /**
     * 读取下一个字节，流结束或读取出错时返回-1并设置eof
     */
    private int read() {
        if (head == tail) {
            try {
                // A read error is treated like the end of the stream, and the exception is
                // dropped.
                tail = input.read(readBuffer);
            } catch (Exception ex) {
                tail = -1;
            }
            head = 0;
            if (tail <= 0) {
                tail = 0;
                eof = true;
                return -1;
            }
        }
        // Masking gives 0 to 255, so a data byte 0xFF is not confused with the -1 end marker.
        return readBuffer[head++] & 0xFF;
    }

    /**
     * 读取一行数据(不含回车换行)
     *
     * @return 一行的字节，空行或流结束时返回null
     */
    byte[] readLine() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = read()) != -1) {
            // A CR not followed by LF stays part of the line; for example, 'a' CR 'b' CR LF gives
            // "a\rb".
            if (b == 0x0d) {
                int next = read();
                if (next == 0x0a) {
                    break;
                }
                line.write(b);
                if (next == -1) {
                    break;
                }
                // 单独的回车作为内容保留，下一字节退回
                head--;
                // The byte stepped back over is read again on the next pass, so CR CR LF ends the
                // line after one kept CR.
                continue;
            }
            line.write(b);
        }
        // An empty line and the end of the stream both return null, so callers must check eof() to
        // tell them apart.
        return line.size() > 0 ? line.toByteArray() : null;
    }

    /**
     * 在当前位置开始丢弃，直至找到指定的字节内容(包括该内容)
     *
     * @param delimiter 需要查找的字节参数
     */
    void discardToDelimiter(byte[] delimiter) {
        if (delimiter == null || delimiter.length == 0) {
            return;
        }
        // With no collector, the bytes up to and including the delimiter are dropped; if the
        // stream ends without a match, everything left is dropped.
        readUntil(delimiter, null);
    }

    /**
     * 读取到"回车换行+分隔串"为止的内容，返回的内容不含回车换行和分隔串；分隔串被读掉，其后的内容
     * (如"--"和行尾)需调用discardToDelimiter()丢弃
     *
     * @param boundary 分隔串
     * @return 分隔串之前的内容
     */
    byte[] readByDelimiter2(byte[] boundary) {
        // The part's own closing line break belongs to the delimiter, so content "x\r\n" followed
        // by the boundary yields just "x".
        byte[] delimiter = new byte[boundary.length + 2];
        System.arraycopy(CRLF, 0, delimiter, 0, 2);
        System.arraycopy(boundary, 0, delimiter, 2, boundary.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        readUntil(delimiter, out);
        return out.toByteArray();
    }

    /**
     * 读取直至 delimiter 出现为止；out 不为null时把 delimiter 之前的内容写入 out
     */
    private void readUntil(byte[] delimiter, ByteArrayOutputStream out) {
        // len is at least one here: discardToDelimiter returns early on an empty delimiter, and
        // readByDelimiter2 always adds two bytes.
        int len = delimiter.length;
        // 最近读入的 len 个字节(环形)，尚未确定是否属于分隔串
        byte[] window = new byte[len];
        int count = 0;
        int start = 0;
        int b;
        while ((b = read()) != -1) {
            // Once the window is full, its oldest byte can no longer start a match, so it is
            // passed to out before the new byte takes its slot.
            if (count == len) {
                if (out != null) {
                    out.write(window[start]);
                }
                window[start] = (byte) b;
                start = (start + 1) % len;
            } else {
                window[(start + count) % len] = (byte) b;
                count++;
            }
            // For delimiter "ab" and input "xab": x and a fill the window without matching; then b
            // pushes x to out and the window reads "ab", so the call returns with out holding "x".
            if (count == len && matches(window, start, delimiter)) {
                return;
            }
        }
        // 流结束仍未找到：剩余内容作为数据
        if (out != null) {
            // Bytes are taken from start around the ring, so they come out in the order they were
            // read.
            for (int i = 0; i < count; i++) {
                out.write(window[(start + i) % len]);
            }
        }
    }

    private static boolean matches(byte[] window, int start, byte[] delimiter) {
        int len = delimiter.length;
        // The ring is read from start, so index i holds the i-th byte in stream order.
        for (int i = len - 1; i >= 0; i--) {
            if (window[(start + i) % len] != delimiter[i]) {
                return false;
            }
        }
        return true;
    }
}
