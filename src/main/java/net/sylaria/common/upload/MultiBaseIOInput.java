/*
 * Reads a stream through one reusable block buffer. It returns lines ended by CR LF and writes the
 * bytes before a delimiter into a uniquely named file under a temp directory. head and tail mark
 * the unread bytes in readBuffer, and eof is set once the stream ends or a read fails. readLine,
 * discardToDelimiter and both save paths advance the same head, so they must be called in stream
 * order. saveFile uses readByDelimiter0 with fastSkip when parseDelimiter or setRepeatLen has set
 * a repeated-run length, and readByDelimiter1 otherwise; discardToDelimiter(CRLF) is then needed
 * to reach the next part.
 */
package net.sylaria.common.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.sylaria.util.StringTools;

/**
 * <p>
 * 标题:上传内容读取工具类
 * </p>
 * <p>
 * 说明:从流中读取一个个行，并将分隔串之间的内容保存为临时目录中的文件
 * </p>
 * <p>线程安全性:非线程安全，多线程下，需要保证独立性</p>
 *
 */
public class MultiBaseIOInput {

    /**
     * 临时目录
     */
    private String path = null;

    /**
     * 输入流对象
     */
    private InputStream mailInput = null;

    /**
     * 默认的读取缓冲区字节大小
     */
    private static final int SAVE_BUFFER_SIZE = 524288;
    /**
     * This is also the size of tempLineBuffer, so readLine returns lines of at most 8192 bytes; a
     * longer line makes System.arraycopy throw, and readLine catches that by setting eof.
     */
    private static final int TEMP_BUFFER_SIZE = 8192;

    /**
     * 读取指针在缓冲区中的位置
     */
    private int head;

    /**
     * 写入指针在缓冲区中的结束位置(不包括结束位置所在值)
     */
    private int tail;

    /**
     * 缓冲区中尚未写入文件的内容的起始位置
     */
    private int mPointer;

    /**
     * 从InputStream中读取字节的数组缓冲区
     */
    private byte[] readBuffer = null;

    /**
     * 存储一行的字节内容
     */
    private byte[] tempLineBuffer = new byte[TEMP_BUFFER_SIZE];

    /**
     * 是否到流的最后
     */
    private boolean eof;

    /**
     * 上传内容换行符，即回车换行
     */
    private static final byte[] CRLF = {0x0d, 0x0a};

    /**
     * 分隔符匹配起始位置
     */
    private int startPos = 0;

    /**
     * 分隔符开头连续重复出现的字符个数
     */
    private int repeatLen = 0;

    /**
     * Selects which delimiter byte fastSkip scans for; the default 0 is the first byte.
     */
    void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    /**
     * Overrides the value parseDelimiter computes; any value above 0 sends saveFile down the
     * fastSkip path and sets its stride.
     */
    void setRepeatLen(int repeatLen) {
        this.repeatLen = repeatLen;
    }

    /**
     * 构造函数
     *
     * @param in   输入流对象
     * @param path 临时存放目录
     */
    public MultiBaseIOInput(InputStream in, String path) {
        // tail starts at 0 like head, so the first read by any method finds head == tail and fills
        // the buffer.
        readBuffer = new byte[SAVE_BUFFER_SIZE];
        this.mailInput = in;
        this.head = 0;
        this.eof = false;
        // A separator is appended so that path + fileName names a child of the directory: on a
        // system whose separator is /, /tmp/up becomes /tmp/up/.
        if (!path.endsWith(File.separator)) { // 结尾没有分隔符时补上
            path += File.separator;
        }
        this.path = path;
    }

    /**
     * 构造函数
     *
     * @param in         输入流对象
     * @param bufferSize 缓冲区大小
     * @param path       临时存放目录
     */
    MultiBaseIOInput(InputStream in, int bufferSize, String path) {
        readBuffer = new byte[bufferSize];
        System.out.println("Buffer Size:" + bufferSize);
        this.mailInput = in;
        this.head = 0;
        this.eof = false;
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        this.path = path;
    }

    /**
     * 判断是否到达流末尾
     *
     * @return true或false
     */
    public boolean eof() {
        return eof;
    }

    /**
     * 从输入流读取指定位置的一个字节值
     *
     * @return 字节值
     */
    public byte readByte() throws Exception {
        // Once all buffered bytes are used, the whole buffer is refilled from index 0; end of
        // stream sets eof and throws instead of returning a marker, so callers must catch it.
        if (head == tail) { // 重新读取字节数组块
            head = 0;
            tail = mailInput.read(readBuffer);
            if (tail == -1) {
                tail = 0;
                eof = true;
                throw new Exception("读取完成!");
            }
        }
        return readBuffer[head++];
    }

    /**
     * 从输入流读取指定位置的一个字节值
     *
     * @param headForward 是否读取字节并前移读取指针，为false时只向缓冲区读入内容
     * @return 字节值，headForward为false时返回-1
     */
    public byte readByte(boolean headForward) throws Exception {
        int perReadBytes = 0;
        // With headForward false, new bytes are appended after tail and head stays put. Once tail
        // reaches the buffer length, the block is refilled from 0 instead and any unread bytes are
        // lost.
        if (!headForward || head == tail) { // 重新读取字节数组块
            if (tail < readBuffer.length) {
                perReadBytes = mailInput.read(readBuffer, tail, readBuffer.length - tail); // 读取部分,至于规定的结束位
                if (perReadBytes > 0) {
                    tail += perReadBytes;
                }
            }
            else {
                head = 0;
                perReadBytes = mailInput.read(readBuffer); // 读取部分,至于规定的结束位
                tail = Math.max(perReadBytes, 0);
            }
            if (perReadBytes == -1) {
                throw new Exception("读取完成!");
            }
        }
        if (headForward) {
            return readBuffer[head++];
        }
        else {
            // The byte -1 here only signals that no byte was consumed.
            return (byte) -1;
        }
    }

    /**
     * 读取一行数据.
     *
     * @return 返回一行
     */
    public byte[] readLine() {
        byte[] aLineBytes = null; // 一行字节数组
        int i = 0; // 临时使用
        int j = 0; // 结束每行标志位
        // pointer marks where the current line starts in readBuffer; the bytes from pointer up to
        // head are the line so far.
        int pointer = head; // 逻辑主要使用用于跟踪head
        int lineCount = 0; // 行字节计数

        try {
            while (true) {
                if (eof) {
                    break;
                }

                // Before a refill, the part of the line still in the buffer is moved to
                // tempLineBuffer, because the refill overwrites readBuffer from index 0.
                if (head == tail) { // 重新读取字节数组块
                    i = head - pointer; // 累加已经读取字节
                    if (i > 0) {
                        System.arraycopy(readBuffer, pointer, tempLineBuffer,
                                         lineCount, i);
                        lineCount += i;
                    }

                    head = 0;
                    pointer = 0;

                    tail = mailInput.read(readBuffer); // 读取部分,至于规定的结束位
                    if (tail == -1) { // 判断是否结束
                        eof = true;
                        break;
                    }
                }

                // 判断是不是行,每行以\r\n结束
                while (j < 2 && head < tail) {
                    // j counts how many bytes of CR LF have matched in a row and survives a
                    // refill, so a CR at the end of one block and an LF at the start of the next
                    // still end the line; any other byte resets j and stays in the line.
                    if (readBuffer[head++] != CRLF[j]) {
                        j = 0;
                        break;
                    }
                    j++;
                }

                if (j == 2) { // 找到结束标志
                    // With head > 1 the whole CR LF lies in this block, so the line ends two bytes
                    // before head; CR LF at indices 0 and 1 gives i = 0 and adds nothing.
                    if (head > 1) { // 结束标志前至少有一个字节
                        i = head - pointer - 2;
                        if (i > 0) { // 累加一行
                            System.arraycopy(readBuffer, pointer,
                                             tempLineBuffer, lineCount, i);
                        }
                        lineCount += i;
                    }
                    else if (head == 1) { // 结束符在数组开始处
                        lineCount--;
                    }
                    j = 0;
                    break;
                }

            }

        }
        catch (Exception ex) {
            eof = true;
        }

        // 返回缓冲区中的一行

        if (lineCount > 0) {
            aLineBytes = new byte[lineCount];
            System.arraycopy(tempLineBuffer, 0, aLineBytes, 0, lineCount);
        }
        return aLineBytes;
    }

    /**
     * 分析分隔串开头重复出现的字符，首字符之后连续重复4次以上时记录重复长度
     *
     * @param delimiter 分隔符串
     */
    void parseDelimiter(byte[] delimiter) {
        // Counts the bytes after the first one that equal it: for ------abc the run after index 0
        // is 5, so repeatLen becomes 6, the full run length. A run under 4 leaves repeatLen at its
        // previous value.
        int len = 0;
        for (int i = 1; i < delimiter.length; i++) {
            if (delimiter[i] == delimiter[0]) {
                len++;
            }
            else {
                break;
            }
        }
        if (len >= 4) { // 重复4个以上认为是特殊以处理
            repeatLen = len + 1;
        }
    }

    /**
     * 快速跳过字节
     *
     * @param baos      字节存储缓冲区
     * @param delimiter 分隔符串
     * @param buf       上次未处理的字节
     * @return 返回buf中剩余未处理的个数
     * @throws Exception
     */
    private int fastSkip(OutputStream baos, byte[] delimiter, byte[] buf) throws
            Exception {

        // Looks for the repeated run at the start of the delimiter by checking only every
        // repeatLen-th byte, since any run of repeatLen equal bytes must cover one checked
        // position. Bytes passed over go to baos, except a tail kept in buf across refills because
        // it may begin the run. On a match head is left just past the run, and mPointer marks the
        // first byte in readBuffer not yet written.
        int matchLen = 0, matchLen0 = 0, matchLen1 = 0, i;
        int pointer = head; // 逻辑主要使用用于跟踪head
        int remainLen = 0;

        mPointer = pointer;
        while (true) {
            if (eof) {
                break;
            }

            if (head < tail) {
                if (readBuffer[head] == delimiter[startPos] || matchLen > 0) { // 对于复杂的分隔,如----------xxxxx----------,可以跳过越多的字节
                    matchLen0 = matchLen1 = 0;
                    if (matchLen == 0 && remainLen > 2) {
                        for (i = 2; i < remainLen; i++) { // 检查buf中剩余的字符是否为匹配分隔开始字符
                            if (buf[i] == delimiter[startPos]) {
                                matchLen1++; // 匹配成功则加1
                            }
                            else {
                                if (matchLen1 > 0) { // 匹配中断处理
                                    matchLen1 = 0;
                                }
                                break;
                            }
                        }
                    }
                    // When no match is in progress, equal bytes just before head are counted too,
                    // up to repeatLen - 1 of them, because the checked byte may sit in the middle
                    // of the run.
                    if (matchLen == 0) { // 若readBuffer[head]之前有字符为匹配开始分隔符，需要检测
                        for (i = 1; head - i >= 0 && i < repeatLen; i++) {
                            if (readBuffer[head - i] == delimiter[startPos]) {
                                matchLen++;
                            }
                            else {
                                break;
                            }
                        }
                    }

                    for (i = 0; head + i < tail && i < repeatLen; i++) {
                        if (readBuffer[head + i] == delimiter[startPos]) {
                            matchLen0++;
                        }
                        else {
                            // 初始重复字符特殊情况处理 如：----------  后为012345-->  -->-->为分隔符
                            if (matchLen > 0 &&
                                matchLen0 + matchLen + matchLen1 < repeatLen) {
                                matchLen = 0;
                            }
                            break;
                        }
                    }
                    // With repeatLen 6 and a run of dashes at indices 8 to 13, a check at index 10
                    // counts 2 equal bytes before it (matchLen) and 4 from it (matchLen0); 2 + 4
                    // == 6, so head moves to 14.
                    if (matchLen + matchLen0 + matchLen1 == repeatLen) {
                        head += matchLen0; // 探测结束
                        // If part of the run was counted in buf, the returned length is cut by
                        // matchLen1 + 2, and the caller writes that much of buf.
                        if (matchLen1 > 0) {
                            remainLen -= matchLen1 + 2;
                            return remainLen;
                        }
                        // head <= repeatLen means repeatLen - head run bytes and the two bytes
                        // before them were carried in buf, so they are cut before buf is written;
                        // with head == repeatLen + 1 the run starts at index 1, so only one of
                        // those two bytes was carried.
                        if (head <= repeatLen) { //跳过字节和探测字节为分隔字符的前导标志
                            remainLen -= repeatLen - head + 2;
                        }
                        else if (head == repeatLen + 1) { //只有结束字符为分隔字符的前导标志
                            remainLen -= 1;
                        }
                        // After the single write, 0 is returned so the caller does not write buf
                        // again; a negative length is also turned into 0.
                        if (remainLen != 0) { // 存在需要保存的记录,仅保存一次
                            if (remainLen > 0) {
                                baos.write(buf, 0, remainLen);
                            }
                            remainLen = 0;
                        }
                        return remainLen;
                    }
                    else {
                        matchLen += matchLen0; // 继续向下探索
                    }
                } // end if
                else if (matchLen > 0) { // 上次匹配失败,matchLen清零
                    matchLen = 0;
                }

                // 定位行开始结束标志
                head += repeatLen; // 每次跳过repeatLen个字节
            }
            else {
                // 存储原有读取字节
                if (remainLen > 0) {
                    // At a block end, bytes carried from the previous block are flushed first.
                    // Then the bytes that could begin the run go to buf: 2 + matchLen mid-match,
                    // otherwise from one byte before the last checked position to tail. The rest
                    // from pointer is written.
                    baos.write(buf, 0, remainLen);
                }
                remainLen = 0;

                if (matchLen > 0) {
                    remainLen = 2 + matchLen;
                }
                else if (pointer != tail) {
                    remainLen = tail - (head - repeatLen) + 1; // compute remainLen value
                }

                if (remainLen > 0) {
                    // 将未处理记录保存至，以便下次处理时使用
                    System.arraycopy(readBuffer, tail - remainLen, buf, 0,
                                     remainLen);
                }

                if ( (tail - remainLen) -
                    pointer > 0) {
                    baos.write(readBuffer, pointer,
                               (tail - remainLen) -
                               pointer);
                }

                // Mid-match the next block is scanned from index 0; otherwise the stride's
                // overshoot carries over, so head 103 with tail 100 becomes 3.
                if (matchLen > 0) {
                    head = 0;
                }
                else {
                    head -= tail;
                }
                mPointer = 0;
                tail = mailInput.read(readBuffer); // 读取部分,至于规定的结束位
                pointer = 0;
                if (tail == -1) {
                    eof = true;
                    break;
                }
            }
        } // end while
        return remainLen;
    }

    /**
     * 从当前的位置读取到指定字符串位置内容,并将读取的内容保存至临时目录中的文件
     * <br>当串结束后，不会跳过空行直达下一个内容段，结束后需要调用discardToDelimiter()方法丢弃空行直至新内容段的开始
     * @param delimiter 分隔字节串
     * @param fileName 保存的文件名
     * @return 实际保存的文件名
     */
    private String readByDelimiter0(byte[] delimiter, String fileName) {
        // fastSkip writes most bytes and leaves head past the repeated run, then the rest of the
        // delimiter is compared here; on a match neither the delimiter nor the two bytes before it
        // are written.
        if (delimiter == null || delimiter.length == 0) {
            return null;
        } // 传入参数为null
        int i = 0; // 标准数组下标
        int j = 0; // 分隔串匹配的起始下标
        int delimiterLen = delimiter.length;
        byte[] remainByte = new byte[delimiterLen + 2]; // 存储上次未匹配为分隔符的字节
        int remainLen = 0; // 剩余字节个数
        int exRemainLen = 0; // 缓存上一次记录存储的字节个数

        // 输出文件
        FileOutputStream baos = null;
        try {
            fileName = getUniqueFileName(path, fileName);
            File file = new File(path + fileName);
            baos = new FileOutputStream(file);

            while (true) {
                if (eof) {
                    break;
                }

                // fastSkip has already matched the first repeatLen bytes, so the comparison
                // resumes at that index.
                j = repeatLen;

                // 快速跳过字节
                remainLen = fastSkip(baos, delimiter, remainByte);

                // 定位行开始结束标志
                for (i = j; i < delimiterLen; i++) {
                    // A block that ends mid-comparison writes what lies before the possible
                    // delimiter and its two preceding bytes, and keeps those i + 2 bytes in
                    // remainByte so they can still be written if the match fails.
                    if (head >= tail) { // 重新读取字节数组块
                        // 将未处理记录保存至，以便下次处理时使用
                        exRemainLen = tail - i - 2 - mPointer;
                        if (exRemainLen > 0) {
                            baos.write(readBuffer, mPointer, exRemainLen); // 保存剩余的字节内容，同时将不相关的上次记录换走
                            System.arraycopy(readBuffer, tail - i - 2,
                                             remainByte, 0,
                                             i + 2);
                            exRemainLen = i + 2;
                        }
                        head = 0;
                        tail = mailInput.read(readBuffer);
                        mPointer = 0;
                        if (tail == -1) {
                            eof = true;
                            break;
                        }
                    }
                    if (readBuffer[head++] != delimiter[i]) { // 不是分隔串，结束探索
                        break;
                    }
                }

                // On a full match the carried bytes are written first, then readBuffer from
                // mPointer up to head - i - 2.
                if (i == delimiterLen) { // 找到串的结尾
                    if (remainLen > 0) {
                        baos.write(remainByte, 0, remainLen);
                    }
                    if ( (head - i - 2) -
                        mPointer >
                        0) {
                        baos.write(readBuffer, mPointer,
                                   (head - i - 2) -
                                   mPointer);
                    }
                    // 检测到流的结束,流可能只提供delimiter--,delimiter前和末尾不在同一块
                    if (head + 1 < tail &&
                        readBuffer[head] == '-' && readBuffer[head + 1] == '-') {
                        eof = true;
                    }
                    break;
                }
                else { // 缓冲区中未找到分隔串
                    // On a mismatch the carried bytes and the compared bytes up to head go to the
                    // file, and the loop starts a new fastSkip from head.
                    if (exRemainLen > 0) {
                        baos.write(remainByte, 0, exRemainLen);
                        exRemainLen = 0;
                    }
                    else {
                        if (remainLen > 0) {
                            baos.write(remainByte, 0, remainLen);
                        }
                    }
                    if (head - mPointer > 0) {
                        baos.write(readBuffer, mPointer,
                                   (head - mPointer));
                    }

                } // end if
            } // end while

            // FileOutputStream keeps no buffer of its own, so file.length() already counts every
            // byte written before the close.
            fileSize = file.length();
            if (baos != null) {
                baos.close();
            }
        } catch (Exception ex) {
            // On any exception the partly written file stays on disk, eof stops later reads, and
            // the name is still returned.
            ex.printStackTrace();
            eof = true;
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
        } // end try

        return fileName;
    }

    /**
     * Set only when a save reaches its end; saveFile resets it to 0 first, so a failed save leaves
     * 0.
     */
    protected long fileSize = 0; // 上载的文件大小

    /**
     * 从当前的位置读取到指定字符串位置内容,并将读取的内容保存至临时目录中的文件
     * <br>当串结束后，不会跳过空行直达下一个内容段，结束后需要调用discardToDelimiter()方法丢弃空行直至新内容段的开始
     * @param delimiter byte[]: 分隔字节串
     * @param fileName String: 保存的文件名
     * @return String: 实际保存的文件名
     */
    public String saveFile(byte[] delimiter, String fileName) {
        fileSize = 0;
        // A null name passes baseName unchanged; getUniqueFileName then throws
        // NullPointerException, the save method catches it, sets eof and returns null.
        fileName = baseName(fileName);
        if (repeatLen > 0) { // 存在重复分隔情况
            return readByDelimiter0(delimiter, fileName);
        }
        else {
            return readByDelimiter1(delimiter, fileName);
        }
    }

    /**
     * 逐字节匹配分隔串读取数据并保存至文件
     * @param delimiter byte[]
     * @param fileName String
     * @return String 实际保存的文件名
     */
    private String readByDelimiter1(byte[] delimiter, String fileName) {
        // Compares the delimiter from its first byte at each position. pointer marks the first
        // byte of readBuffer not yet written, and nothing is written until a block ends or the
        // delimiter is found.
        if (delimiter == null || delimiter.length == 0) {
            return null;
        } // 传入参数为null
        int i = 0; // 标准数组下标
        int delimiterLen = delimiter.length;
        byte[] remainByte = new byte[delimiterLen + 1]; // 存储上次未匹配为分隔符的字节
        int remainLen = 0; // 剩余字节个数

        // 输出文件
        int pointer = head; // 逻辑主要使用用于跟踪head
        FileOutputStream baos = null;
        try {
            fileName = getUniqueFileName(path, fileName);
            File file = new File(path + fileName);
            baos = new FileOutputStream(file);

            while (true) {
                if (eof) {
                    break;
                }

                // 定位行开始结束标志
                for (i = 0; i < delimiterLen; i++) {
                    // At a block end the bytes before the possible delimiter go to the file; the
                    // last i + 2 bytes, or i + 1 when fewer lie after pointer, go to remainByte
                    // and hold the matched part of the delimiter and the bytes before it.
                    if (head == tail) { // 重新读取字节数组块
                        if (pointer != tail) {
                            // 将未处理记录保存至，以便下次处理时使用
                            if (remainLen > 0) {
                                baos.write(remainByte, 0, remainLen);
                                remainLen = 0;
                            }
                            if ( (head - pointer - i - 2) > 0) {
                                baos.write(readBuffer, pointer,
                                           (head - pointer - i - 2));
                            }
                            if (head - i - 2 >= pointer) {
                                System.arraycopy(readBuffer, head - i - 2,
                                                 remainByte, 0,
                                                 i + 2);
                                remainLen = i + 2; // 有可能会重复记录一个字节,以便判断以其为标准结束的分隔符
                            }
                            else {
                                System.arraycopy(readBuffer, head - i - 1,
                                                 remainByte, 0,
                                                 i + 1);
                                remainLen = i + 1; // 有可能会重复记录一个字节,以便判断以其为标准结束的分隔符
                            }

                        }
                        head = pointer = 0;
                        tail = mailInput.read(readBuffer);
                        if (tail == -1) {
                            eof = true;
                            break;
                        }
                    }
                    if (readBuffer[head++] != delimiter[i]) { // 不是分隔串，结束探索
                        break;
                    }
                }

                if (i >= delimiterLen) { // 找到串的结尾
                    i = delimiterLen;
                    if (remainLen > 0) {
                        // head <= i means the delimiter began in the carried bytes: a 10-byte
                        // delimiter with 6 bytes matched before a refill carries 8 bytes, and when
                        // the match ends at head 4, 8 - (10 - 4 + 2) = 0 carried bytes are
                        // written.
                        if (i >= head) {
                            remainLen -= (i - head) + 2;
                        }
                        else if (i + 1 == head) {
                            remainLen -= 1;
                        }
                        if (remainLen > 0) {
                            baos.write(remainByte, 0, remainLen);
                        }
                    }
                    // The bytes from pointer up to the two before the delimiter are written after
                    // the carried bytes, because the carried bytes come earlier in the stream.
                    if ( (head - pointer - i - 2) > 0) {
                        baos.write(readBuffer, pointer,
                                   (head - pointer - i - 2));
                        remainLen = 0; // 已经首先读取了数据
                    }
                    // 检测到流的结束,流可能只提供delimiter--,delimiter前和末尾不在同一块
                    if (head + 1 < tail &&
                        readBuffer[head] == '-' && readBuffer[head + 1] == '-') {
                        eof = true;
                    }
                    break;
                } // end if
            } // end while

            fileSize = file.length();
            if (baos != null) {
                baos.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            eof = true;
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
        } // end try

        return fileName;
    }

    /**
     * 返回流可读字节数
     */
    public int available() {
        // -1 shows that the stream's available() threw, which differs from 0 bytes being ready.
        try {
            return mailInput.available();
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * 在当前位置开始丢弃，直至找到指定的字节内容
     * @param delimiter 需要查找的字节参数
     * @param startPos 起始位置
     * @param length 长度
     */
    public void discardToDelimiter(byte[] delimiter, int startPos, int length) {
        // length is clamped to the bytes after startPos, so a 10-byte delimiter with startPos 6
        // and length 8 searches for bytes 6 to 9; a startPos past the last index does nothing.
        byte[] temp = null;
        int delimiterLength = 0;
        int realLength = length;
        if (delimiter == null) {
            return;
        }
        else {
            delimiterLength = delimiter.length;
        }
        if (startPos > delimiterLength - 1) {
            return;
        }
        if (length > delimiterLength - startPos) {
            realLength = delimiterLength - startPos;
        }
        temp = new byte[realLength];
        System.arraycopy(delimiter, startPos, temp, 0, realLength);
        discardToDelimiter(temp);
    }

    /**
     * 在当前位置开始丢弃，直至找到指定的字节内容
     * @param delimiter 需要查找的字节参数
     */
    public void discardToDelimiter(byte[] delimiter) {
        // Consumes bytes up to and including the first occurrence of delimiter, which for CRLF is
        // the rest of the current line. A mismatch consumes that byte and restarts at
        // delimiter[0]; end of stream or a read error only sets eof.
        if (delimiter == null || delimiter.length == 0) {
            return;
        }
        int i = 0;
        int delimiterLen = delimiter.length;
        try {
            while (true) {
                if (eof) {
                    break;
                }
                for (i = 0; i < delimiterLen; i++) {
                    if (head == tail) { // 重新读取字节数组块
                        head = 0;
                        tail = mailInput.read(readBuffer);
                        if (tail == -1) {
                            eof = true;
                            break;
                        }
                    }
                    if (readBuffer[head++] != delimiter[i]) { // 不是分隔串，结束探索
                        break;
                    }
                }

                // 已找到分隔串时，退出探索
                if (i == delimiterLen) {
                    break;
                }
            } // end while
        } catch (Exception ex) {
            eof = true;
        } // end try
    }

    /**
     * 去除文件名中的目录部分，仅保留最后一段名称
     * @param fileName String
     * @return String
     */
    private static String baseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int pos = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return pos >= 0 ? fileName.substring(pos + 1) : fileName;
    }

    /**
     * 获取唯一的文件名称
     * @param path String
     * @param fileName String
     * @return String
     */
    private static String getUniqueFileName(String path, String fileName) {
        // The full name is checked for existence before it is split. A taken name gets _1 added,
        // or has its numeric suffix raised by one, and the result is checked again by recursion:
        // a.txt becomes a_1.txt, then a_2.txt. A suffix that StringTools.isInteger rejects, as in
        // my_file.txt, gets _1 appended to give my_file_1.txt.
        File file = new File(path + fileName);
        int pos0 = fileName.lastIndexOf(".");
        String ext = "";
        if (pos0 != -1) { // 拆分出扩展名
            ext = fileName.substring(pos0);
            fileName = fileName.substring(0, pos0);
        }

        int pos = fileName.lastIndexOf("_");
        if (file.exists()) {
            if (pos == -1) { // 添加一个增1编号
                return getUniqueFileName(path, fileName + "_" + "1" + ext);
            }

            String _index = fileName.substring(pos + 1);
            if (StringTools.isInteger(_index)) {
                return getUniqueFileName(path, fileName.substring(0, pos) +
                                         "_" +
                                         (Integer.parseInt(_index) + 1) + ext);
            }
            else {
                return getUniqueFileName(path, fileName + "_1" + ext);
            }
        }

        return fileName + ext;
    }
}
